/*
 * Tracks the Cast session for one activity and reports connects and disconnects to a single
 * listener. The constructor, reached only through create, registers a session listener on the
 * shared CastContext's SessionManager and an application lifecycle callback. That callback removes
 * both when this same activity is destroyed. Started, resumed, ended and suspended events go
 * through connected, which drops them while no listener is set. CastyPlayer keeps no session of
 * its own: each call looks up the current session's RemoteMediaClient, so it follows whatever
 * session is live at that moment.
 */
package com.callevex.component.casting.casty;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * One activity's view of the cast session: connection callbacks, the route button and the remote
 * player. The session listener is removed when the activity is destroyed.
 */
public class Casty {
    /** Read by CastOptionsProvider; when set it replaces the default options. */
    public static CastOptions customCastOptions;
    /** The default media receiver application. */
    public static String receiverId = "CC1AD845";

    /**
     * Compared by identity in the lifecycle callbacks, so only this activity's resume and destroy
     * are acted on.
     */
    private final Activity activity;
    private final SessionManager sessionManager;
    /**
     * Created once per Casty; because it reads the session on each call, it stays usable across
     * sessions.
     */
    private final CastyPlayer player = new CastyPlayer();
    /**
     * Null until set, and events that arrive before then are lost, though a resume while connected
     * reports onConnected again.
     */
    private OnConnectChangeListener onConnectChangeListener;

    /**
     * Only completed state changes are forwarded, and starting, ending, resuming and failed
     * callbacks are ignored; a suspension counts as a disconnect, so a later resume fires
     * onConnected again.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override public void onSessionStarting(CastSession session) { }
        @Override public void onSessionStarted(CastSession session, String sessionId) { connected(true); }
        @Override public void onSessionStartFailed(CastSession session, int error) { }
        @Override public void onSessionEnding(CastSession session) { }
        @Override public void onSessionEnded(CastSession session, int error) { connected(false); }
        @Override public void onSessionResuming(CastSession session, String sessionId) { }
        @Override public void onSessionResumed(CastSession session, boolean wasSuspended) { connected(true); }
        @Override public void onSessionResumeFailed(CastSession session, int error) { }
        @Override public void onSessionSuspended(CastSession session, int reason) { connected(false); }
    };

    private Casty(Activity activity) {
        this.activity = activity;
        sessionManager = CastContext.getSharedInstance(activity).getSessionManager();
        // Registered at construction, before any listener can be set, so a session that started
        // earlier is seen only through isConnected or the resume callback.
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        // Registered on the application, so every activity's events arrive here and are filtered
        // by identity.
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle state) { }
            @Override public void onActivityStarted(Activity a) { }
            // A screen that returns while a session is connected learns of it (its casting-now button).
            @Override public void onActivityResumed(Activity a) { if (a == Casty.this.activity && isConnected()) connected(true); }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) { }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a != Casty.this.activity) return;
                // Without this the SessionManager would keep calling the listener of a destroyed
                // activity.
                sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
                // The callback unregisters itself, so each Casty's registration lasts one activity
                // lifetime.
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        });
    }

    /**
     * Each call registers a new pair of listeners; calling it twice for one activity delivers
     * every event twice until destroy.
     */
    public static Casty create(Activity activity) {
        return new Casty(activity);
    }

    private void connected(boolean connected) {
        if (onConnectChangeListener == null) return;
        if (connected) onConnectChangeListener.onConnected();
        else onConnectChangeListener.onDisconnected();
    }

    public void setOnConnectChangeListener(OnConnectChangeListener listener) {
        onConnectChangeListener = listener;
    }

    public void setUpMediaRouteButton(MediaRouteButton button) {
        CastButtonFactory.setUpMediaRouteButton(activity, button);
    }

    /**
     * False both with no session and with a session that reports itself not connected.
     */
    public boolean isConnected() {
        CastSession session = sessionManager.getCurrentCastSession();
        return session != null && session.isConnected();
    }

    public CastyPlayer getPlayer() {
        return player;
    }

    public void startExpandedControlsActivity() {
        activity.startActivity(new Intent(activity, ExpandedControlsActivity.class));
    }

    public interface OnConnectChangeListener {
        void onConnected();

        void onDisconnected();
    }

    /** The media player of the current session; with no session it is idle and ignores loads. */
    public class CastyPlayer {
        private RemoteMediaClient client() {
            CastSession session = sessionManager.getCurrentCastSession();
            return session == null ? null : session.getRemoteMediaClient();
        }

        public boolean isPlaying() {
            RemoteMediaClient client = client();
            return client != null && client.isPlaying();
        }

        public boolean isBuffering() {
            RemoteMediaClient client = client();
            return client != null && client.isBuffering();
        }

        public boolean isPaused() {
            RemoteMediaClient client = client();
            return client != null && client.isPaused();
        }

        /**
         * Does nothing without a session; startIndex picks which of items is played first.
         */
        public void playQueue(MediaQueueItem[] items, int startIndex) {
            RemoteMediaClient client = client();
            // Repeat mode 0: play the queue once.
            if (client != null) client.queueLoad(items, startIndex, 0, null);
        }
    }
}
