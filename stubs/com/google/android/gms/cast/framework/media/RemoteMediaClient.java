// Stand-in for the Google Cast SDK (not served): the media player of the stand-in device.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaQueueItem;

import org.json.JSONObject;

public class RemoteMediaClient {
    private MediaQueueItem[] queue;
    private int currentIndex;
    private boolean paused;

    /**
     * Takes effect at once and ignores repeatMode and customData; the Cast SDK's version sends a
     * request to the receiver and returns a PendingResult.
     */
    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        queue = items.clone();
        currentIndex = startIndex;
        paused = false;
    }

    public MediaQueueItem getCurrentItem() {
        return queue == null ? null : queue[currentIndex];
    }

    public boolean isPlaying() {
        return queue != null && !paused;
    }

    /**
     * Always false here, since no media ever loads over a network.
     */
    public boolean isBuffering() {
        return false;
    }

    public boolean isPaused() {
        return queue != null && paused;
    }

    public void play() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void stop() {
        queue = null;
        paused = false;
    }
}
