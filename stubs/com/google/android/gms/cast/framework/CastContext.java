// Stand-in for the Google Cast SDK (not served): the shared instance takes its options from the app's
// OptionsProvider, named by the application's meta-data.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

public class CastContext {
    private static final String OPTIONS_PROVIDER_CLASS_NAME = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext sharedInstance;

    private final SessionManager sessionManager;

    private CastContext(CastOptions castOptions) {
        sessionManager = new SessionManager(castOptions);
    }

    /**
     * Any thread works here; the Cast SDK requires the main thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            try {
                String provider = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData.getString(OPTIONS_PROVIDER_CLASS_NAME);
                OptionsProvider options = (OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance();
                // Additional session providers are never asked for, unlike the Cast SDK.
                sharedInstance = new CastContext(options.getCastOptions(context));
            } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
                throw new IllegalStateException("No options provider", e);
            }
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
