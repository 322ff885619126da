// Stand-in for Google Mobile Ads' InterstitialAd (SDK not served): never loaded, every load is "no fill".
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {}

    public String getAdUnitId() { return adUnitId; }
    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public AdListener getAdListener() { return adListener; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) { AdListener.noFill(adListener); }
    public boolean isLoaded() { return false; }
    public void show() {}
}
