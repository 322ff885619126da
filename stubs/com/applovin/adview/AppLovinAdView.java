// Stand-in for AppLovin's AppLovinAdView (SDK not served): an empty view; every load is "no fill".
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;

public class AppLovinAdView extends FrameLayout {
    private AppLovinAdLoadListener loadListener;

    public AppLovinAdView(AppLovinAdSize size, String zoneId, Context context) { super(context); }

    public void setAutoDestroy(boolean autoDestroy) {}
    public void setAdLoadListener(AppLovinAdLoadListener listener) { loadListener = listener; }
    public void loadNextAd() { AppLovinAdService.noFill(loadListener); }
    public void destroy() { loadListener = null; }
}
