/*
 * Runs a floating video player as a foreground service that draws its own overlay window above
 * other apps and plays a list of URIs one after another. Callers send it intents through the
 * static helpers carrying a "cmd" extra: "play" builds or reuses the window and starts the item at
 * the given index, "stop" tears everything down, and "upd" reapplies the keep-screen-on setting.
 * The video view, index, current VideoItem and the handler-driven controller timers are shared
 * state. startPlaying, playNext, playPrevious and recreateVideoView swap or reopen the stream
 * while saving progress through VideoManager. Touches on the window either drag it, resize it from
 * its bottom-left corner, or toggle the controller.
 */
package com.callevex.component.float_player;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.core.app.NotificationCompat;

import com.mad.video.R;
import com.callevex.data.VideoManager;
import com.callevex.data.entity.VideoItem;
import com.callevex.ui.activity.PlayerActivity;
import com.callevex.ui.view.FloatRelativeLayout;
import com.callevex.ui.view.PlayPauseControl;
import com.callevex.util.IoUtilsKt;
import com.callevex.util.MadLogger;
import com.callevex.util.UiUtils;

import tv.danmaku.ijk.IjkVideoView;
import tv.danmaku.ijk.Settings;

public class FloatPlayerService extends Service implements OnTouchListener, OnClickListener {

    /**
     * Values for the "gravity" extra; they pick the window's anchor and also change how dragWindow
     * turns finger movement into offsets.
     */
    public final static int POSITION_TOP = 0;
    public final static int POSITION_BOTTOM_RIGHT = 1;

    /**
     * A single id shared by the foreground call and the direct notify, so each new title replaces
     * the previous notification.
     */
    private static final int NOTIFID = 9876;

    private WindowManager windowManager;
    private ViewGroup floatRoot;
    private int gravity;
    /**
     * Window offsets captured on ACTION_DOWN; drags are computed from these plus the finger delta,
     * not added up move by move.
     */
    private int startX;
    private int startY;
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN, used by dragging, resizing and tap
     * detection.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Once set, ACTION_UP returns early and skips the tap-to-toggle-controller check.
     */
    private boolean moved;
    private ImageView soundButton;
    private View closeButton;
    private IjkVideoView videoView;
    private View progressView;
    /**
     * The playlist and the position in it; playNext and playPrevious move the index and close the
     * window when it runs off either end.
     */
    private Uri[] uris;
    private int index;
    private View controllerView;
    private PlayPauseControl playPauseControl;
    private View fastContainer;
    private VideoItem currentVideo;
    private VideoManager videoManager;
    private FloatRelativeLayout rootLayout;
    /**
     * Lower limits for a resize, read from dimension resources in onCreate.
     */
    private int minWidth;
    private int minHeight;
    /**
     * True while the current gesture began on the bottom-left corner, which turns ACTION_MOVE into
     * resizing instead of dragging.
     */
    private boolean cornerTouched;
    /**
     * Half-size of the corner hit area, 20dp in pixels.
     */
    private int cornerSize;
    /**
     * Size of the window when a corner gesture began; resizeWindow adds the finger delta to these.
     */
    private int startWidth;
    private int startHeight;
    /**
     * Display size in pixels, refreshed on create and on each configuration change; bounds both
     * dragging and resizing.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * The seek bar and skip buttons are shown only while the window is strictly larger than both
     * of these.
     */
    private int minSeekWidth;
    private int minSeekHeight;
    private SeekBar seekBar;
    private Handler handler;
    /**
     * Both run on the handler; showController schedules them, and the seek bar listener cancels
     * them while the user drags the thumb.
     */
    private Runnable hideControllerTask;
    private Runnable progressTask;

    /**
     * Builds the ongoing, silent notification on the "float_player" channel; showNotification
     * creates that channel before it is posted on Android O and later.
     */
    public static Notification createNotification(Context context, String title) {
        return new NotificationCompat.Builder(context, "float_player")
                .setSmallIcon(R.drawable.ic_app_notification)
                .setContentText(title)
                .setSound(null)
                .setOngoing(true)
                .setGroup("float_player")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL).build();
    }

    private Settings settings;
    /**
     * Syncs the play/pause icon with the player's real state; called on every progress tick and
     * whenever the controller is shown or hidden.
     */
    private void updatePlayPauseImage() {
        playPauseControl.forceToggleImage(videoView.isPlaying());
    }

    /**
     * Reopens the current stream in place: the position is saved into currentVideo, the player is
     * released, and the same view is detached and re-added before reopening. The sound button
     * calls this right after toggling audio. The prepared listener set here replaces the one from
     * startPlaying and always seeks back to the saved position.
     */
    private void recreateVideoView() {
        setBuffering(true);
        if (currentVideo != null) {
            currentVideo.setProgress(videoView.getCurrentPosition());
        }
        videoView.stopPlayback();
        videoView.release(true);
        ((ViewGroup) floatRoot.findViewById(R.id.video_root)).removeView(videoView);
        {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ((ViewGroup) floatRoot.findViewById(R.id.video_root)).addView(videoView, p);
        }

        // Buffering stays visible from the top of this method until the reopened stream is
        // prepared.
        videoView.setOnPreparedListener(mp -> {
            try {
                setBuffering(false);
                if (currentVideo != null) {
                    if (videoView != null) {
                        videoView.seekTo(currentVideo.getProgress());
                    }
                }
            } catch (Throwable e) {
                MadLogger.Companion.log(e);
            }
        });
        videoView.openVideo();
        videoView.start();
    }

    /**
     * Removes the overlay and stops playback; floatRoot is cleared first so closeFloatWindow and
     * later calls treat the window as gone. Any exception is logged instead of thrown.
     */
    private void removeFloatView() {
        if (floatRoot != null) {
            try {
                windowManager.removeView(floatRoot);
                floatRoot = null;
                closeButton = null;
                handler.removeCallbacks(progressTask);
                videoView.stopPlayback();
                videoView.release(true);
                videoView.stopBackgroundPlay();
            } catch (Throwable e) {
                MadLogger.Companion.log(e);
            }
        }
    }

    /**
     * Maps playback and buffering onto the 0..1000 seek bar scale. For example, position 30000 ms
     * of duration 120000 ms gives 1000*30000/120000 = 250. An int product would overflow once the
     * position passes about 2,147,483 ms. Duration 0 or less leaves the primary progress
     * unchanged.
     */
    private int updateProgress() {
        updatePlayPauseImage();
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        if (duration > 0) {
            // use long to avoid overflow
            long pos = 1000L * position / duration;
            seekBar.setProgress((int) pos);
        }
        // Buffer percentage is 0..100, so multiplying by 10 puts it on the same 0..1000 scale as
        // the progress.
        int percent = videoView.getBufferPercentage();
        seekBar.setSecondaryProgress(percent * 10);
        return videoView.getCurrentPosition();
    }

    /**
     * The position argument is sent as the "gravity" extra and should be POSITION_TOP or
     * POSITION_BOTTOM_RIGHT.
     */
    public static void startFloatPlayer(Context context, Uri[] uris, int startIndex, int position) {
        Intent intent = new Intent(context, FloatPlayerService.class);
        intent.putExtra("uris", uris);
        intent.putExtra("index", startIndex);
        intent.putExtra("cmd", "play");
        intent.putExtra("gravity", position);
        context.startService(intent);
    }

    /**
     * Delivered through startService like the other commands, so it reaches onStartCommand even
     * when the service is already running.
     */
    public static void stopFloatPlayer(Context context) {
        Intent intent = new Intent(context, FloatPlayerService.class);
        intent.putExtra("cmd", "stop");
        context.startService(intent);
    }

    /**
     * Asks the running service to reread the keep-screen-on setting and apply it to the current
     * window.
     */
    public static void updateKeepSettings(Context context) {
        Intent intent = new Intent(context, FloatPlayerService.class);
        intent.putExtra("cmd", "upd");
        context.startService(intent);
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The close button is the only view given this service as its click listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close) {
            closeFloatWindow();
        }
    }

    /**
     * Screen bounds change on rotation, and dragWindow and resizeWindow depend on them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenSize();
    }


    /**
     * Caches the window manager, screen size, size limits and settings. It also creates the
     * handler and both timer tasks, which later calls expect to exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        updateScreenSize();
        // Converts 20dp to pixels for the current screen density.
        cornerSize = UiUtils.dipToPx(this, 20);

        minWidth = getResources().getDimensionPixelOffset(R.dimen.float_player_min_w);
        minHeight = getResources().getDimensionPixelOffset(R.dimen.float_player_min_h);
        minSeekWidth = getResources().getDimensionPixelOffset(R.dimen.float_player_min_seek_w);
        minSeekHeight = getResources().getDimensionPixelOffset(R.dimen.float_player_min_seek_h);
        videoManager = new VideoManager();
        settings = new Settings(this);
        // Created on the thread running onCreate, the main thread, so posted tasks can touch the
        // views.
        handler = new Handler();
        hideControllerTask = () -> showController(false);
        // Progress loop: updates once, then reposts itself every 500 ms only while the controller
        // is visible, so hiding the controller ends the loop.
        progressTask = () -> {
            try {
                updateProgress();
                if (isControllerVisible() && videoView != null) {
                    handler.postDelayed(progressTask, 500);
                }
            } catch (Throwable e) {
                MadLogger.Companion.log(e);
            }
        };
    }

    /**
     * Closes the overlay if it is still showing; closeFloatWindow does nothing when floatRoot is
     * already null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeFloatWindow();
    }

    /**
     * A null intent, a missing command or an unknown command does nothing. "play" replaces the
     * playlist and index before starting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String command = intent.getStringExtra("cmd");
            if (!TextUtils.isEmpty(command) && command.equals("play")) {
                int gravity = intent.getIntExtra("gravity", Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                Parcelable[] parcelables = intent.getParcelableArrayExtra("uris");
                index = intent.getIntExtra("index", 0);
                // The Parcelable array extra is copied element by element into a Uri array,
                // casting each element.
                uris = new Uri[parcelables.length];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = (Uri) parcelables[i];
                }
                startPlaying(gravity, true);
            } else if (!TextUtils.isEmpty(command) && command.equals("stop")) {
                closeFloatWindow();
            } else if (!TextUtils.isEmpty(command) && command.equals("upd")) {
                try {
                    if (floatRoot != null) {
                        floatRoot.setKeepScreenOn(settings.getKeepScreenInFloat());
                    }
                } catch (Throwable e) {
                    MadLogger.Companion.log(e);
                }
            }
        }
        // Returns the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removing the app's task also closes the floating window and stops the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        closeFloatWindow();
    }

    /**
     * Passed to resizeWindow to choose the width formula; each ACTION_DOWN resets it to false.
     */
    boolean leftAnchored;
    /**
     * Counts resize moves across gestures; it is never reset.
     */
    int moveCounter;

    /**
     * Handles drag, corner resize and tap on the overlay root. Returning false lets the event
     * continue to the window's children except after a move. Any exception is logged and the event
     * is reported as unhandled.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                cornerTouched = false;
                leftAnchored = false;
                // The window's current x/y are the starting offsets for a drag.
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) floatRoot.getLayoutParams();
                startX = p.x;
                startY = p.y;
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                int[] pos = new int[2];
                floatRoot.getLocationOnScreen(pos);

                // The hit test is for the bottom-left corner. The finger must be within cornerSize
                // of the bottom edge (top + measured height) and of the left edge. With cornerSize
                // 50 px, a window at x=100 and a touch at rawX=130 is within range on that axis.
                if (Math.abs(touchDownY - pos[1] - floatRoot.getMeasuredHeight()) < cornerSize) {
                    if (Math.abs(touchDownX - pos[0]) < cornerSize) {
                        cornerTouched = true;
                        startHeight = floatRoot.getMeasuredHeight();
                        startWidth = floatRoot.getMeasuredWidth();
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // A corner gesture never drags the window, and a drag never resizes it.
                if (!cornerTouched) {
                    if (dragWindow((int) event.getRawX(), (int) event.getRawY())) {
                        moved = true;
                        return true;
                    }
                } else {
                    // Resizing on only every third move event cuts the number of layout passes
                    // during a corner drag.
                    moveCounter++;
                    if (moveCounter % 3 == 0)
                        resizeWindow((int) event.getRawX(), (int) event.getRawY(), leftAnchored);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A movement under 10 px on both axes counts as a tap and toggles the controller.
                cornerTouched = false;
                if (moved) {
                    return true;
                }
                if ((Math.abs(event.getRawX() - touchDownX) < 10) && (Math.abs(event.getRawY() - touchDownY) < 10)) {
                    showController(!isControllerVisible());
                }
            }
        } catch (Throwable e) {
            MadLogger.Companion.log(e);
        }
        return false;
    }

    /**
     * The icon follows the current audio flag and is refreshed after every audio change.
     */
    public void refreshSoundOfButton() {
        try {
            soundButton.setImageResource(videoView.isAudioEnabled() ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);
        } catch (Throwable e) {
            MadLogger.Companion.log(e);
        }
    }

    /**
     * Builds the overlay on the first call. Later calls keep the window but swap in a fresh video
     * view that carries over the audio flag, so the gravity argument only matters on the first
     * call. Both paths then load the VideoItem, set listeners and start the current URI. When
     * savePos is true, playback resumes from the stored progress.
     */
    private void startPlaying(int gravity, boolean savePos) {
        showNotification(IoUtilsKt.extractFileName(uris[index]));
        // Removes any leftover overlay before inflating a new one, then wires every control.
        if (floatRoot == null) {
            this.gravity = gravity;
            removeFloatView();
            floatRoot = (ViewGroup) LinearLayout.inflate(this, R.layout.view_float_player, null);
            soundButton = floatRoot.findViewById(R.id.sound);
            progressView = floatRoot.findViewById(com.kiwi.video.player.R.id.progress);
            fastContainer = floatRoot.findViewById(R.id.fast_container);
            seekBar = floatRoot.findViewById(R.id.seek_bar);
            // 1000 steps let updateProgress and the seek handler use per-mille of the duration.
            seekBar.setMax(1000);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                }

                // Stops the hide timer and the progress loop so neither moves the thumb or hides
                // the controller while the user drags.
                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                    handler.removeCallbacks(hideControllerTask);
                    handler.removeCallbacks(progressTask);
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                    if (videoView == null) return;
                    if (videoView.isSeekable()) {
                        long duration = videoView.getDuration();
                        // Converts the per-mille thumb position back to milliseconds, for example
                        // 250 of 1000 on a 120000 ms stream gives 30000 ms. The long arithmetic
                        // avoids int overflow.
                        long newposition = (duration * bar.getProgress()) / 1000L;
                        videoView.seekTo((int) newposition);
                        showController(true);
                        handler.post(progressTask);
                    }
                }

            });
            controllerView = floatRoot.findViewById(R.id.controller_view);
            floatRoot.setKeepScreenOn(settings.getKeepScreenInFloat());
            rootLayout = floatRoot.findViewById(R.id.root);
            videoView = floatRoot.findViewById(R.id.video_view);
            closeButton = floatRoot.findViewById(R.id.close);
            playPauseControl = floatRoot.findViewById(R.id.pause_play);
            View maximize = floatRoot.findViewById(R.id.fullscreen);
            // Saves the current position, closes the overlay and opens the same URI in the
            // full-screen activity.
            maximize.setOnClickListener(v -> {
                if (videoView == null) return;
                if (currentVideo != null) {
                    currentVideo.setProgress(videoView.getCurrentPosition());
                    videoManager.saveVideoItem(currentVideo);
                }
                closeFloatWindow();
                PlayerActivity.playVideo(FloatPlayerService.this, uris[index], true);
            });
            View forward = floatRoot.findViewById(R.id.fast_forward);
            // Ignored on the last item, so this button never reaches the close-on-end branch of
            // playNext.
            forward.setOnClickListener(v -> {
                if (uris.length > 1 && index < uris.length - 1) {
                    videoView.stopPlaybackClear();
                    playNext(true);
                }
            });
            View backward = floatRoot.findViewById(R.id.fast_rewind);
            // Ignored on the first item, so playPrevious is only called with an index that stays
            // in range.
            backward.setOnClickListener(v -> {
                if (index > 0) {
                    videoView.stopPlaybackClear();
                    playPrevious(true);
                }
            });
            // The audio flag is flipped, the icon refreshed, and then the stream is reopened at
            // the saved position.
            soundButton.setOnClickListener((v) -> {
                videoView.enableAudio(!videoView.isAudioEnabled());
                refreshSoundOfButton();
                recreateVideoView();
            });
            playPauseControl.setOnClickListener((v) -> {
                if (videoView.isPlaying())
                    videoView.pause();
                else videoView.start();
                showController(true);
            });

            floatRoot.setOnTouchListener(this);
            floatRoot.setAlpha(1);
            closeButton.setOnClickListener(this);
            // WRAP_CONTENT lets the window follow rootLayout's size. The overlay type is chosen by
            // API level. NOT_TOUCH_MODAL passes touches outside the window to what is underneath,
            // and NOT_FOCUSABLE keeps key input away from the window.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // Gravity values other than the two constants leave the layout gravity unset.
            if (gravity == POSITION_TOP)
                p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            else if (gravity == POSITION_BOTTOM_RIGHT)
                p.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            windowManager.addView(floatRoot, p);

        } else {
            // The audio flag is read before the old view is cleared and removed so the new view
            // can inherit it.
            boolean oldAudio = videoView.isAudioEnabled();
            videoView.stopPlaybackClear();
            ((ViewGroup) floatRoot.findViewById(R.id.video_root)).removeView(videoView);
            videoView = new IjkVideoView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            ((ViewGroup) floatRoot.findViewById(R.id.video_root)).addView(videoView, params);

            videoView.enableAudio(oldAudio);
            refreshSoundOfButton();
        }
        // Skip buttons appear only for playlists with more than one item. INVISIBLE keeps their
        // layout space.
        if (uris.length > 1) {
            floatRoot.findViewById(R.id.fast_rewind).setVisibility(View.VISIBLE);
            floatRoot.findViewById(R.id.fast_forward).setVisibility(View.VISIBLE);
        } else {
            floatRoot.findViewById(R.id.fast_rewind).setVisibility(View.INVISIBLE);
            floatRoot.findViewById(R.id.fast_forward).setVisibility(View.INVISIBLE);
        }

        // Loads or creates the stored record for this URI, which carries the saved progress and
        // audio track choice.
        currentVideo = videoManager.getOrCreateVideo(uris[index], null);
        // A null or -1 track keeps the player's default audio track.
        if (currentVideo.getAudioTrack() != null && currentVideo.getAudioTrack() != -1) {
            videoView.setAudioTrack(currentVideo.getAudioTrack());
        }
        videoView.setOnPreparedListener(mp -> {
            try {
                setBuffering(false);
                if (currentVideo != null) {
                    // savePos is false when skipping or advancing between items, so those start
                    // from the beginning.
                    if (savePos) videoView.seekTo(currentVideo.getProgress());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        // A finished item gets its progress reset to 0 and saved, so it starts over next time.
        // Playback then moves on, and after the last item the window closes.
        videoView.setOnCompletionListener(mp -> {
            try {
                currentVideo.setProgress(0);
                videoManager.saveVideoItem(currentVideo);
            } catch (Throwable e) {
                MadLogger.Companion.log(e);
            }
            playNext(true);
        });
        setBuffering(true);
        videoView.setVideoURI(uris[index]);
        videoView.start();
        // When the root layout reports false through its listener, playing video is paused and the
        // icon synced.
        rootLayout.setExtListener(touched -> {
            if (videoView == null) return;
            if (!touched) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    updatePlayPauseImage();
                }
            }
        });
        // Shows the controls at start, which also arms the 5 s hide timer and the progress loop.
        showController(true);
    }

    /**
     * Steps back one item. At index 0 the index becomes -1 and the window closes. The fast path
     * rebuilds through startPlaying without restoring progress; the other path just switches the
     * URI.
     */
    private void playPrevious(boolean fastPlay) {
        index--;
        if (index >= 0) {
            setBuffering(true);
            if (fastPlay) {
                startPlaying(Gravity.NO_GRAVITY, false);
            } else {
                videoView.setVideoURI(uris[index]);
                videoView.start();
            }
        } else {
            closeFloatWindow();
        }
    }

    /**
     * Showing the controller restarts the 5000 ms auto-hide and the progress loop, while hiding it
     * only stops the loop. Errors, such as calls before the window exists, are logged.
     */
    private void showController(boolean visible) {
        try {
            controllerView.setVisibility(visible ? View.VISIBLE : View.GONE);
            updatePlayPauseImage();
            handler.removeCallbacks(progressTask);
            if (visible) {
                handler.removeCallbacks(hideControllerTask);
                handler.postDelayed(hideControllerTask, 5000);
                handler.post(progressTask);
            }
        } catch (Throwable e) {
            MadLogger.Companion.log(e);
        }
    }

    /**
     * Swaps the play/pause control for the spinner. INVISIBLE keeps the control's space so the
     * layout does not shift.
     */
    private void setBuffering(boolean buffering) {
        progressView.setVisibility(buffering ? View.VISIBLE : View.GONE);
        playPauseControl.setVisibility(buffering ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Reports false if the controller view cannot be read.
     */
    private boolean isControllerVisible() {
        boolean visible = false;
        try {
            visible = controllerView.getVisibility() == View.VISIBLE;
        } catch (Throwable e) {
            MadLogger.Companion.log(e);
        }
        return visible;
    }

    /**
     * Uses the deprecated Display.getSize, which gives the usable display area in pixels.
     */
    private void updateScreenSize() {
        //noinspection deprecation
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        screenHeight = size.y;
        screenWidth = size.x;
    }

    /**
     * Does nothing when no window is showing, so repeated close paths act once. Timers and the
     * window go first, then the service stops and its foreground notification is removed.
     */
    private void closeFloatWindow() {
        try {
            if (floatRoot != null) {
                handler.removeCallbacks(hideControllerTask);
                removeFloatView();
                stopSelf();
                stopForeground(true);
            }
        } catch (Throwable e) {
            MadLogger.Companion.log(e);
        }
    }

    /**
     * Advances one item. Past the last item the window closes. All callers pass fastPlay true,
     * which rebuilds the view through startPlaying without restoring saved progress.
     */
    private void playNext(boolean fastPlay) {
        index++;
        if (index < uris.length) {
            setBuffering(true);
            if (fastPlay) {
                startPlaying(Gravity.NO_GRAVITY, false);
            } else {
                videoView.setVideoURI(uris[index]);
                videoView.start();
            }
        } else {
            closeFloatWindow();
        }
    }

    /**
     * Computes the new rootLayout size from the size at touch-down plus the finger delta, then
     * hides or shows the seek bar and skip buttons. It always returns false.
     */
    private boolean resizeWindow(int rawX, int rawY, boolean anchoredInLeft) {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
        // Without left anchoring, moving left grows the width: startWidth 600 and a move of -100
        // px gives 700.
        int newWidth = anchoredInLeft ? (int) (startWidth + (rawX - touchDownX)) : (int) (startWidth - (rawX - touchDownX));
        int newHeight = (int) (startHeight + (rawY - touchDownY));

        // A size beyond the screen keeps the current layout size rather than clamping to the
        // screen. A size below the minimum is raised to the minimum.
        if (newWidth > screenWidth) newWidth = p.width;
        if (newHeight > screenHeight) newHeight = p.height;
        if (newWidth < minWidth) newWidth = minWidth;
        if (newHeight < minHeight) newHeight = minHeight;

        p.width = newWidth;
        p.height = newHeight;
        rootLayout.setLayoutParams(p);

        // For example, with minSeekWidth 300, a width of 300 hides the controls, because the test
        // is strictly greater.
        if (newWidth > minSeekWidth && newHeight > minSeekHeight) {
            fastContainer.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
        } else {
            fastContainer.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
        }

        return false;

    }

    /**
     * Moves the overlay by the finger delta from ACTION_DOWN, checking each axis separately. A
     * value out of range keeps that axis where it was, so the window stops at the edge instead of
     * snapping to it. It always returns false.
     */
    private boolean dragWindow(int rawX, int rawY) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatRoot.getLayoutParams();

        int x = params.x;
        int y = params.y;
        // With BOTTOM|RIGHT gravity the offsets are measured from the right and bottom edges, so
        // the delta is subtracted. Moving the finger 100 px right lowers x by 100 and moves the
        // window right.
        int newX = gravity == POSITION_TOP ? (startX + (int) (rawX - touchDownX)) : (startX - (int) (rawX - touchDownX));
        int newY = gravity == POSITION_TOP ? (startY + (int) (rawY - touchDownY)) : (startY - (int) (rawY - touchDownY));
        if (gravity == POSITION_TOP) {
            // The horizontal offset is from the centre, so the limit is half the free width
            // stretched by 1.3. A 1080 px screen with a 600 px window gives 240 * 1.3 = 312, so x
            // may range from -312 to 312.
            double maxX = (screenWidth - floatRoot.getMeasuredWidth()) / 2;
            maxX *= 1.3;
            double maxY = screenHeight - floatRoot.getMeasuredHeight();
            if (!(newX + maxX < 0)) {
                if (!(maxX - newX < 0)) x = newX;
            }
            if (!(newY > maxY + 50D)) {
                if (newY >= -50) y = newY;
            }
        } else {
            // Offsets from the right edge may range from 0 to 1.2 times the free width, for
            // example 480 * 1.2 = 576 for a 600 px window on a 1080 px screen. Vertically, both
            // anchors allow 50 px past either end.
            double maxX = screenWidth - floatRoot.getMeasuredWidth();
            double maxY = screenHeight - floatRoot.getMeasuredHeight();
            if (newX >= 0) {
                if (!(newX > maxX * 1.2)) x = newX;
            }
            if (!(newY > maxY + 50D)) {
                if (newY >= -50) y = newY;
            }
        }
        // Writing back into the window's own params and calling updateViewLayout applies the move
        // at once.
        params.x = x;
        params.y = y;
        windowManager.updateViewLayout(floatRoot, params);
        return false;
    }


    /**
     * Titles the notification with the current file name and promotes the service to the
     * foreground, which keeps it running while the overlay plays.
     */
    private void showNotification(String message) {
        Notification notification = createNotification(this, message);
        // On Android O and later, the earlier notification is cancelled and the channel is deleted
        // and recreated silent, without a badge and at default importance. Any settings left on an
        // older channel do not carry over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNM = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            mNM.cancel(NOTIFID);
            NotificationChannel old = mNM.getNotificationChannel(notification.getChannelId());
            if (old != null) {
                mNM.deleteNotificationChannel(notification.getChannelId());
            }
            CharSequence chan = "float_player";
            NotificationChannel ch = new NotificationChannel(notification.getChannelId(), chan, NotificationManager.IMPORTANCE_DEFAULT);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            mNM.createNotificationChannel(ch);
            mNM.notify(NOTIFID, notification);
        }
        // Runs on every API level; below O the notification is shown only through this foreground
        // call.
        startForeground(NOTIFID, notification);
    }
}
