// Stand-in for Google Mobile Ads' AdLoader (SDK not served): no native ad ever arrives.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    /** No fill: the native-ad callback is never called (the caller gave no AdListener to tell). */
    public void loadAd(AdRequest request) {}

    public static class Builder {
        public Builder(Context context, String adUnitId) {}
        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) { return this; }
        public AdLoader build() { return new AdLoader(); }
    }
}
