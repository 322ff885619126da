// Stand-in for AppLovin's AppLovinSdk (SDK not served).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();
    private final AppLovinAdService adService = new AppLovinAdService();

    public static AppLovinSdk getInstance(Context context) { return INSTANCE; }

    /**
     * Its service never fills, unlike AppLovin's.
     */
    public AppLovinAdService getAdService() { return adService; }
}
