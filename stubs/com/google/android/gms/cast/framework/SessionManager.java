// Stand-in for the Google Cast SDK (not served): the sessions of one stand-in device.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CastOptions castOptions;
    private CastSession currentSession;

    SessionManager(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        // Null listeners are skipped silently here; the Cast SDK rejects them and requires the
        // main thread.
        if (listener != null && sessionClass.isAssignableFrom(CastSession.class) && !listeners.contains(listener))
            listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** A route to the stand-in device was chosen: connect a session for the options' receiver, unless one is open. */
    void startSession() {
        if (currentSession != null) return;
        CastSession session = new CastSession(castOptions.getReceiverApplicationId());
        currentSession = session;
        String sessionId = UUID.randomUUID().toString();
        mainHandler.post(() -> {
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarting(session);
            session.connected = true;
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarted(session, sessionId);
        });
    }

    /**
     * stopCasting is ignored and the media client stops either way, while the Cast SDK stops the
     * receiver only when it is true.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) return;
        currentSession = null;
        mainHandler.post(() -> {
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnding(session);
            session.connected = false;
            session.getRemoteMediaClient().stop();
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnded(session, 0);
        });
    }
}
