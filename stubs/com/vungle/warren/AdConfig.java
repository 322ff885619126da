// Stand-in for Vungle's AdConfig (SDK not served).
package com.vungle.warren;

public class AdConfig {
    public enum AdSize { VUNGLE_DEFAULT }

    private AdSize adSize = AdSize.VUNGLE_DEFAULT;

    public AdSize getAdSize() { return adSize; }
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
}
