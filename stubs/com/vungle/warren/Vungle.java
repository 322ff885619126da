// Stand-in for Vungle's Vungle entry point (SDK not served): init succeeds, every load is "no fill",
// nothing can play.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Vungle {
    private static boolean initialized;

    public static void init(String appId, Context context, final InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            callback.onSuccess();
        });
    }

    public static boolean isInitialized() { return initialized; }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(placementId, new Exception("No fill for " + placementId)));
    }

    public static boolean canPlayAd(String placementId) { return false; }

    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {}

    /** No ad is ever cached, so there is no native ad to hand out. */
    public static VungleNativeAd getNativeAd(String placementId, AdConfig config, PlayAdCallback callback) { return null; }
}
