/*
 * Shows a hidden cast route button and sends a list of videos to a Cast receiver, serving local
 * files through a local HTTP service first. cast() records the items and start position, starts
 * CastServer, and either binds at once when a Cast session exists or clicks the route button and
 * defers until onConnected. Once bound, subscribeAndStartServer subscribes to the server's
 * publisher and starts it with the local file paths; an emission triggers playItems, which builds
 * the queue and plays from startPosition, then unbinds. queuedItems, pendingCast, serviceBound and
 * the listeners are shared state across these callbacks.
 */
package com.callevex.component.casting;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.ViewGroup;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.callevex.KiwiApp;
import com.callevex.component.casting.casty.Casty;
import com.callevex.component.casting.casty.MediaData;
import com.callevex.util.IoUtilsKt;
import com.callevex.util.MadLogger;
import com.callevex.util.UiUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CastVideoController {


    /**
     * Set only when the service connection delivers the binder; null before the first bind.
     */
    private CastServer castServer;
    private Context context;
    private Casty casty;
    private MediaRouteButton routeButton;
    private Disposable subscription;
    private ICastStateListener castStateListener;
    private ICastTopListener castTopListener;
    /**
     * True while cast() waits for the user to pick a device; onConnected consumes it once and
     * onDisconnected clears it.
     */
    private boolean pendingCast = false;
    private List<CastVideoItem> queuedItems;
    /**
     * Index into the queue where playback begins, passed straight to playQueue.
     */
    private int startPosition;
    /**
     * Lets bindAndCast reuse an existing binding and makes disconnectService unbind at most once.
     */
    private boolean serviceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Assumes CastServer's onBind returns its own HttpServerBinder; any other binder
            // throws here.
            CastServer.HttpServerBinder binder = (CastServer.HttpServerBinder) service;
            castServer = binder.getService();
            serviceBound = true;
            // Starts serving as soon as binding completes, using the queuedItems stored before
            // bindService.
            subscribeAndStartServer();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            disconnectService();
            serviceBound = false;
        }
    };

    /**
     * When Cast is unavailable the constructor returns early, leaving casty and routeButton null;
     * cast() re-checks availability, and isCasting and openCastActivity catch any Throwable.
     */
    public CastVideoController(ViewGroup routeBarView) {
        context = routeBarView.getContext();

        if (!UiUtils.isCastAvailable(context)) {
            MadLogger.Companion.log("CastVideoController isGooglePlayServicesAvailable = false");
            return;
        } else {
            MadLogger.Companion.log("CastVideoController isGooglePlayServicesAvailable = true");
        }

        routeButton = new MediaRouteButton(context);
        // Added with zero width and height so the button is invisible; cast() opens its device
        // chooser through performClick.
        routeBarView.addView(routeButton, 0, 0);
        // The view's context must be an Activity or this cast throws.
        casty = Casty.create((Activity) context);

        casty.setOnConnectChangeListener(new Casty.OnConnectChangeListener() {
            @Override
            public void onConnected() {
                MadLogger.Companion.log("CastVideoController onConnected");
                // A start is reported on connect only when the player already has media playing,
                // buffering or paused.
                if (castStateListener != null) {
                    if (isCasting()) {
                        castStateListener.onStartCasting();
                    }
                }
                // Resumes a cast that was deferred because no session existed when cast() was
                // called.
                if (pendingCast && queuedItems != null) {
                    pendingCast = false;
                    bindAndCast(queuedItems);
                }
            }

            @Override
            public void onDisconnected() {
                if (castStateListener != null) {

                    castStateListener.onStopCasting();
                }
                MadLogger.Companion.log("CastVideoController onDisconnected");
                // Dropping the pending flag and callback means a later reconnect will not start
                // the queued playback on its own.
                pendingCast = false;
                castTopListener = null;
                // Stops the local streaming service once the receiver session is gone.
                CastServer.Companion.stopStreaming(context);

            }
        });
        casty.setUpMediaRouteButton(routeButton);
    }

    /**
     * Cast the video items in the List
     *
     * @param items         video items to cast
     * @param startPosition start position in casting.
     */
    public void cast(List<CastVideoItem> items, int startPosition, ICastTopListener listener) {
        // Returns with nothing queued when Cast is unavailable, so the listener is never called.
        if (!UiUtils.isCastAvailable(context)) return;
        this.startPosition = startPosition;
        Intent serviceIntent = new Intent(context.getApplicationContext(), CastServer.class);
        // The service is started here and bound later in bindAndCast.
        context.getApplicationContext().startService(serviceIntent);
        this.castTopListener = listener;
        pendingCast = false;
        this.queuedItems = items;
        if (casty.isConnected()) {
            bindAndCast(queuedItems);
        } else {
            pendingCast = true;
            // Opens the device chooser; the cast continues in onConnected after a device connects.
            routeButton.performClick();
        }
    }

    public boolean isCasting() {
        try {
            // Any failure, such as a missing player or session, is reported as not casting.
            return casty.getPlayer().isPlaying() || casty.getPlayer().isBuffering() || casty.getPlayer().isPaused();
        } catch (Throwable e) {
        }
        return false;
    }

    public void openCastActivity() {
        try {
            casty.startExpandedControlsActivity();
        } catch (Throwable e) {
            MadLogger.Companion.log(e);
        }
    }

    public void setCastStateListener(ICastStateListener castStateListener) {
        this.castStateListener = castStateListener;
    }

    private void bindAndCast(List<CastVideoItem> items) {
        this.queuedItems = items;
        // An existing binding goes straight to resubscribing; otherwise onServiceConnected does it
        // once the bind completes.
        if (serviceBound) {
            subscribeAndStartServer();

        } else {
            Intent intent = new Intent(context, CastServer.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    private void playItems(List<CastVideoItem> items) {
        if (!UiUtils.isCastAvailable(context)) {
            return;
        }
        MediaQueueItem[] mediaQueueItems = new MediaQueueItem[items.size()];
        for (int i = 0; i < items.size(); i++) {
            CastVideoItem item = items.get(i);
            // Remote URIs are sent to the receiver unchanged.
            String uri = item.getVideoUri().toString();
            if (IoUtilsKt.isLocalUri(item.getVideoUri())) {
                String path;
                try {
                    // file: URIs convert through java.net.URI; if that throws, the raw URI string
                    // is used as the path.
                    File file = new File(new URI(item.getVideoUri().toString()));
                    path = file.getAbsolutePath();
                } catch (Throwable e) {
                    e.printStackTrace();
                    File file = new File(item.getVideoUri().toString());
                    path = file.getAbsolutePath();

                }
                // The receiver fetches a local file from the server by the hashCode of its
                // absolute path, so the server must be given the same paths that
                // subscribeAndStartServer computes with this same conversion.
                uri = CastServer.Companion.getBaseVideoUrl(context) + "?hash=" + path.hashCode();
            }


            // Every item is declared as a buffered mp4 movie whatever its actual format.
            MediaData mediaData = new MediaData.Builder(uri)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("video/mp4")
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MOVIE)
                    .setTitle(item.getTitle())
                    .addPhotoUrl(item.getImage())
                    .build();
            mediaQueueItems[i] = new MediaQueueItem.Builder(mediaData.createMediaInfo()).build();
        }
        casty.getPlayer().playQueue(mediaQueueItems, startPosition);
        // The listener fires once per cast() call and is then cleared so later plays do not repeat
        // it.
        if (castTopListener != null) {
            castTopListener.onCastStarted();
            castTopListener = null;
        }


    }


    /**
     * Each step checks its own state first, so a second call after the first does nothing.
     */
    private void disconnectService() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        if (serviceBound) {
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
        castTopListener = null;
    }

    /**
     * Any earlier subscription is disposed so only one emission handler is live.
     */
    private void subscribeAndStartServer() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        subscription = castServer.getPublisher()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((result) -> {
                    // disconnectService disposes this subscription, so only the first emission
                    // plays the queue.
                    playItems(queuedItems);
                    disconnectService();
                }, (e) -> {
                    MadLogger.Companion.log(e);
                    disconnectService();
                });
        try {
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < queuedItems.size(); i++) {
                CastVideoItem videoItem = queuedItems.get(i);
                // Only local items need serving; remote ones are skipped with the same check
                // playItems uses.
                if (IoUtilsKt.isLocalUri(videoItem.getVideoUri())) {
                    try {
                        File file = new File(new URI(videoItem.getVideoUri().toString()));
                        paths.add(file.getAbsolutePath());
                    } catch (Throwable e) {
                        File file = new File(videoItem.getVideoUri().toString());
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
            // The global cast listener is added only when the context is an Activity; an
            // Application that is not KiwiApp throws here and is caught below.
            if (context instanceof Activity)
                ((KiwiApp) (((Activity) context).getApplication())).addGlobalCastListener();
            // An empty array is passed when every queued item is remote.
            castServer.startServer(paths.toArray(new String[]{}));
        } catch (Throwable e) {
            // Failures here are only logged; the subscription stays live.
            MadLogger.Companion.log(e);
        }
    }

    public interface ICastStateListener {
        void onStartCasting();

        void onStopCasting();
    }

    public interface ICastTopListener {
        void onCastStarted();
    }

}
