// Stand-in for Google Mobile Ads' AdSize (SDK not served).
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
