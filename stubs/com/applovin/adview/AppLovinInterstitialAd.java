// Stand-in for AppLovin's AppLovinInterstitialAd (SDK not served): showing does nothing.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

/**
 * Shows nothing and calls no listener, unlike AppLovin.
 */
public class AppLovinInterstitialAd {
    public static AppLovinInterstitialAd create(AppLovinSdk sdk, Context context) { return new AppLovinInterstitialAd(); }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {}
    public void showAndRender(AppLovinAd ad) {}
}
