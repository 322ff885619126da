// Stand-in for Fyber's InneractiveAdManager (SDK not served): nothing to set up.
package com.fyber.inneractive.sdk.external;

import android.content.Context;

public class InneractiveAdManager {
    public static void initialize(Context context, String appId) {}
    public static void setGdprConsent(boolean wasConsentGiven) {}
}
