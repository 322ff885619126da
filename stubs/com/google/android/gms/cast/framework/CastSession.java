// Stand-in for the Google Cast SDK (not served).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
    /** The receiver application the session was started for (the options' receiver application id). */
    final String applicationId;

    CastSession(String applicationId) {
        this.applicationId = applicationId;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
