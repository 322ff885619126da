// Stand-in for AppLovin's AppLovinAdSize (SDK not served).
package com.applovin.sdk;

public class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize();
}
