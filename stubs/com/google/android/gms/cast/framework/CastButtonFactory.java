// Stand-in for the Google Cast SDK (not served): the route button offers the stand-in device.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        button.setOnClickListener(v -> sessionManager.startSession());
    }
}
