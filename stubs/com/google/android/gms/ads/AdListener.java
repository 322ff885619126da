// Stand-in for Google Mobile Ads' AdListener (SDK not served).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdClosed() {}

    /** Answers "no fill" (error code 3) on the main looper, as a load with no ad behind it does. */
    static void noFill(final AdListener listener) {
        if (listener == null) return;
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(3));
    }
}
