package tv.danmaku.ijk;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.callevex.data.entity.TrackInfoWrapper;
import com.callevex.data.subtitles.SubtitleManager;
import com.callevex.data.subtitles.text.Subtitle;
import com.callevex.util.IoUtilsKt;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.Ijkcontroller.IMediaController;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * The player's video view: a SurfaceView inside a FrameLayout, played by android.media.MediaPlayer.
 * Calls made before the player is prepared (start, seekTo, track choices) are remembered and
 * applied once it is.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {

    public interface IExtListener {
        void onControlPanelToggle();

        void onKeyDown();

        void onKeyUp();

        void onVolumeDown();

        void onVolumeUp();

        void onVolumeMute();

        void onSeekKeys(int newPosition, int duration);
    }

    private static final int ASPECT_COUNT = 5; // fit, fill, stretch, 16:9, 4:3 (R.array.aspect_ratio)
    private static final int SEEK_STEP = 10000;

    // The listeners get this object as their IMediaPlayer argument.
    private final IMediaPlayer iMediaPlayer = new IMediaPlayer() {
    };
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    private final SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    private Uri uri;
    private MediaPlayer player;
    private boolean prepared;
    private boolean targetPlaying;
    private int seekWhenPrepared = -1;
    private int bufferPercent;
    private int videoWidth;
    private int videoHeight;
    private int aspectId;
    private boolean audioEnabled = true;
    private int audioTrack = -1;
    private int subtitleEmbedId = -1;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaController mediaController;
    private IExtListener keyDownListener;

    private Subtitle subtitle;
    private String subtitlePath;
    private String pendingSubtitlePath;
    private float subtitleShift;
    private TextView subtitleView;

    /**
     * Shows the cue of the current position every 200 ms while playing; it stops by itself when
     * playback stops, and start() posts it again.
     */
    private final Runnable subtitleTask = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) return;
            if (subtitle != null && subtitleView != null) {
                subtitleView.setText(subtitle.getText(getCurrentPosition() - (long) (subtitleShift * 1000)));
            }
            handler.postDelayed(this, 200);
        }
    };

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        aspectId = Math.max(0, new Settings(context).getAspectId()) % ASPECT_COUNT;
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (player != null) player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                if (player != null) player.setDisplay(null);
            }
        });
        // Focusable so that D-pad and volume keys reach onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        seekWhenPrepared = -1;
        openVideo();
    }

    /**
     * Releases any old player and prepares a new one for the current uri. A source that cannot be
     * opened is reported to the error listener from the main looper, as a player error would be.
     */
    public void openVideo() {
        if (uri == null) return;
        release(false);
        bufferPercent = 0;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(p -> {
            if (p != player) return;
            prepared = true;
            if (audioTrack != -1) selectTrack(audioTrack);
            if (subtitleEmbedId != -1) selectTrack(subtitleEmbedId);
            if (mediaController != null) mediaController.setEnabled(true);
            if (onPreparedListener != null) onPreparedListener.onPrepared(iMediaPlayer);
            if (seekWhenPrepared != -1) {
                p.seekTo(seekWhenPrepared);
                seekWhenPrepared = -1;
            }
            if (targetPlaying) start();
            if (mediaController != null) mediaController.show();
        });
        mp.setOnCompletionListener(p -> {
            targetPlaying = false;
            if (onCompletionListener != null) onCompletionListener.onCompletion(iMediaPlayer);
        });
        mp.setOnErrorListener((p, what, extra) -> reportError(what, extra));
        mp.setOnBufferingUpdateListener((p, percent) -> bufferPercent = percent);
        mp.setOnVideoSizeChangedListener((p, width, height) -> {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        });
        // Cues of a selected embedded track; an external subtitle file takes precedence.
        mp.setOnTimedTextListener((p, text) -> {
            if (subtitle == null && subtitleView != null) subtitleView.setText(text == null ? "" : text.getText());
        });
        try {
            mp.setDataSource(getContext(), uri);
            if (surfaceHolder != null) mp.setDisplay(surfaceHolder);
            if (!audioEnabled) mp.setVolume(0f, 0f);
            mp.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(() -> reportError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        }
    }

    private boolean reportError(int what, int extra) {
        targetPlaying = false;
        return onErrorListener == null || onErrorListener.onError(iMediaPlayer, what, extra);
    }

    private void selectTrack(int index) {
        try {
            player.selectTrack(index);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        targetPlaying = true;
        if (prepared) {
            player.start();
            handler.removeCallbacks(subtitleTask);
            handler.post(subtitleTask);
        }
    }

    @Override
    public void pause() {
        targetPlaying = false;
        if (prepared && player.isPlaying()) player.pause();
    }

    @Override
    public void seekTo(int msec) {
        if (prepared) player.seekTo(msec);
        else seekWhenPrepared = msec;
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    /**
     * -1 until prepared.
     */
    @Override
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Before the player is prepared this is the position it will start from.
     */
    @Override
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : Math.max(seekWhenPrepared, 0);
    }

    @Override
    public int getBufferPercentage() {
        return player != null ? bufferPercent : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return isSeekable();
    }

    @Override
    public boolean canSeekForward() {
        return isSeekable();
    }

    @Override
    public int getAudioSessionId() {
        return player != null ? player.getAudioSessionId() : 0;
    }

    /**
     * A prepared local file, or a stream whose duration is known (a live stream has none).
     */
    public boolean isSeekable() {
        return prepared && (IoUtilsKt.isLocalUri(uri) || player.getDuration() > 0);
    }

    /**
     * Keeps the uri, so openVideo can reopen it.
     */
    public void stopPlayback() {
        if (prepared) player.stop();
        release(true);
    }

    public void stopPlaybackClear() {
        stopPlayback();
        uri = null;
    }

    public void release(boolean clearTargetState) {
        handler.removeCallbacks(subtitleTask);
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        prepared = false;
        if (mediaController != null) mediaController.setEnabled(false);
        if (clearTargetState) targetPlaying = false;
    }

    /**
     * Nothing plays in the background here, so this only releases the player.
     */
    public void stopBackgroundPlay() {
        release(true);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /**
     * Mutes or unmutes this player only; the stream volume stays as it is.
     */
    public void enableAudio(boolean enable) {
        audioEnabled = enable;
        if (player != null) player.setVolume(enable ? 1f : 0f, enable ? 1f : 0f);
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioTrack(int index) {
        audioTrack = index;
        if (prepared && index != -1) selectTrack(index);
    }

    /**
     * The subtitle and timed-text tracks of the prepared player, indexed as MediaPlayer numbers
     * them; the one chosen with setSubtitleEmbedId is marked selected.
     */
    public List<TrackInfoWrapper> getSubtitlesTracks() {
        List<TrackInfoWrapper> result = new ArrayList<>();
        if (!prepared) return result;
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        for (int i = 0; tracks != null && i < tracks.length; i++) {
            int type = tracks[i].getTrackType();
            if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                ITrackInfo info = tracks[i]::getLanguage;
                result.add(new TrackInfoWrapper(info, i, i == subtitleEmbedId));
            }
        }
        return result;
    }

    /**
     * -1 for none. Takes effect at once when prepared, otherwise when the player is prepared.
     */
    public void setSubtitleEmbedId(int index) {
        subtitleEmbedId = index;
        if (prepared && index != -1) selectTrack(index);
    }

    public int getEmbeddedSubtitleIndex() {
        return subtitleEmbedId;
    }

    /**
     * Parses the file at once; a broken file throws and leaves the current subtitle. Null clears it.
     */
    public void setSubtitle(String path) throws Exception {
        applySubtitle(path, path == null ? null : new SubtitleManager().parse(path));
    }

    private void applySubtitle(String path, Subtitle parsed) {
        pendingSubtitlePath = null;
        subtitle = parsed;
        subtitlePath = path;
        if (parsed == null && subtitleView != null) subtitleView.setText("");
    }

    /**
     * Parses on a background thread and applies the result on the main looper, unless another
     * subtitle was set in the meantime.
     */
    public void setSubtitleAsync(final String path) {
        pendingSubtitlePath = path;
        new Thread(() -> {
            try {
                final Subtitle parsed = new SubtitleManager().parse(path);
                handler.post(() -> {
                    if (path.equals(pendingSubtitlePath)) applySubtitle(path, parsed);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * The path of the external subtitle shown, or null.
     */
    public String getSubtitle() {
        return subtitlePath;
    }

    /**
     * In seconds; a positive shift shows the cues later.
     */
    public void setSubtitleShift(float seconds) {
        subtitleShift = seconds;
    }

    public void setSubtitleTextView(TextView textView) {
        subtitleView = textView;
    }

    /**
     * Steps to the next of the five ratios of R.array.aspect_ratio, or with direct set goes to
     * the given one, and returns the new index.
     */
    public int toggleAspectRatio(boolean direct, int id) {
        aspectId = (direct ? id : aspectId + 1) % ASPECT_COUNT;
        requestLayout();
        return aspectId;
    }

    /**
     * Sizes the surface for the current ratio before the children are measured: fit keeps the
     * video inside the view, fill covers the view (the rest is cropped), stretch fills it, and
     * 16:9 and 4:3 fit those shapes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        float ratio = aspectId == 3 ? 16f / 9 : aspectId == 4 ? 4f / 3
                : videoHeight > 0 ? (float) videoWidth / videoHeight : 0;
        if (aspectId != 2 && ratio > 0 && width > 0 && height > 0) {
            boolean wider = ratio > (float) width / height;
            if (wider == (aspectId != 1)) {
                lp.width = width;
                lp.height = (int) (width / ratio);
            } else {
                lp.width = (int) (height * ratio);
                lp.height = height;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * What a cast device should fetch: "" for a local file (the caller serves its uri itself),
     * otherwise the stream's address.
     */
    public String getCast() {
        return uri == null || IoUtilsKt.isLocalUri(uri) ? "" : uri.toString();
    }

    public void setKeyDownListener(IExtListener listener) {
        keyDownListener = listener;
    }

    public void setMediaController(IMediaController controller) {
        mediaController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
            controller.setEnabled(prepared);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        IExtListener l = keyDownListener;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (l != null) l.onKeyUp();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (l != null) l.onKeyDown();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (l != null) l.onVolumeUp();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (l != null) l.onVolumeDown();
                return true;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (l != null) l.onVolumeMute();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isSeekable()) {
                    int step = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -SEEK_STEP : SEEK_STEP;
                    int position = Math.max(0, Math.min(getCurrentPosition() + step, getDuration()));
                    seekTo(position);
                    if (l != null) l.onSeekKeys(position, getDuration());
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mediaController != null) {
                    if (mediaController.isShowing()) mediaController.hide();
                    else mediaController.show();
                }
                if (l != null) l.onControlPanelToggle();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
