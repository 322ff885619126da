// Stand-in for AppLovin's AppLovinAd (SDK not served).
package com.applovin.sdk;

public interface AppLovinAd {}
