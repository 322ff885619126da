package tv.danmaku.ijk.Ijkcontroller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mad.video.R;
import com.callevex.ui.dialog.CastDialog;
import com.callevex.ui.view.DecoderPopupView;
import com.callevex.ui.view.SettingsPopupView;

import tv.danmaku.ijk.Settings;

/**
 * The player's control panel: a top bar (close, title, cast, popup, rotate, menu) and a bottom bar
 * (times, seek bar, lock, restart, play/pause, aspect, subtitles) laid over the activity's
 * content. It follows the player it gets through getMediaControllerWrapper, and hands every
 * other action to the IMediaExtension.
 */
public class IjkPlayerControl extends FrameLayout {

    public interface OnVisibilityChangedListener {
        void onShown(IjkPlayerControl control);

        void onHidden(IjkPlayerControl control);
    }

    public interface IMediaExtension {
        void switchToFloatPlayer();

        void changeOrientation();

        void onClickInLockMode();

        void onLock();

        boolean isSeekable();

        void onAspectRatioChanged();

        void onSubClicked();

        String getSubtitle();

        void onVideoRestart();

        boolean isCasting();

        void onStartChromeCast();

        void onMenuSettings();

        void closePlayer();

        void onStartXCast();

        void onPlayPause(boolean show);

        void onChromeCastActivity();

        void onAllCast();

        void onLocalCast();
    }

    private static final int HIDE_DELAY = 3000;
    private static final int UPDATE_INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Settings settings;
    private final View panel;
    private final TextView titleView;
    private final TextView currentView;
    private final TextView totalView;
    private final TextView playButton;
    private final TextView subButton;
    private final View castingNowButton;
    private final SeekBar seekBar;

    private MediaController.MediaPlayerControl player;
    private IMediaExtension extListener;
    private OnVisibilityChangedListener visibilityListener;
    private boolean showing;
    private boolean locked;
    private boolean enabled;
    private boolean dragging;
    private boolean isLocalFile;

    private final Runnable hideTask = this::hide;

    // Refreshes the times, the seek bar and the play/pause label while the panel shows.
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            update();
            if (showing) handler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    /**
     * The video view drives the panel through this object (show once prepared, enabled while it
     * has a player). It is a separate object because View already has a setEnabled of its own.
     */
    private final IMediaController controllerWrapper = new IMediaController() {
        @Override
        public void setMediaPlayer(MediaController.MediaPlayerControl mediaPlayer) {
            player = mediaPlayer;
        }

        @Override
        public void show() {
            IjkPlayerControl.this.show();
        }

        @Override
        public void hide() {
            IjkPlayerControl.this.hide();
        }

        @Override
        public boolean isShowing() {
            return showing;
        }

        @Override
        public void setEnabled(boolean enable) {
            enabled = enable;
            update();
        }
    };

    public IjkPlayerControl(Context context) {
        super(context);
        settings = new Settings(context);
        inflate(context, R.layout.view_player_control, this);
        panel = findViewById(R.id.control_panel);
        titleView = findViewById(R.id.control_title);
        currentView = findViewById(R.id.control_current);
        totalView = findViewById(R.id.control_total);
        playButton = findViewById(R.id.control_play);
        subButton = findViewById(R.id.control_subtitles);
        castingNowButton = findViewById(R.id.control_casting_now);
        seekBar = findViewById(R.id.control_seek);

        playButton.setOnClickListener(v -> togglePlayPause());
        findViewById(R.id.control_close).setOnClickListener(v -> extListener.closePlayer());
        findViewById(R.id.control_restart).setOnClickListener(v -> extListener.onVideoRestart());
        findViewById(R.id.control_orientation).setOnClickListener(v -> extListener.changeOrientation());
        findViewById(R.id.control_float).setOnClickListener(v -> extListener.switchToFloatPlayer());
        findViewById(R.id.control_aspect).setOnClickListener(v -> {
            extListener.onAspectRatioChanged();
            show();
        });
        findViewById(R.id.control_lock).setOnClickListener(v -> {
            lock(true);
            extListener.onLock();
        });
        // The panel stays up while the subtitle dialog is open; hideSubtitlePanel lets it hide.
        subButton.setOnClickListener(v -> {
            handler.removeCallbacks(hideTask);
            extListener.onSubClicked();
        });
        findViewById(R.id.control_menu).setOnClickListener(this::showMenu);
        findViewById(R.id.control_cast).setOnClickListener(v -> {
            if (extListener.isCasting()) {
                extListener.onChromeCastActivity();
            } else {
                showCastDialog();
            }
        });
        castingNowButton.setOnClickListener(v -> extListener.onChromeCastActivity());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser || player == null) return;
                // Progress is in thousandths of the duration: 250 of 120000 ms is 30000 ms.
                int position = (int) (player.getDuration() * (long) progress / 1000L);
                player.seekTo(position);
                currentView.setText(Util.formatTime(position));
                show();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
                handler.removeCallbacks(hideTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                show();
            }
        });

        // Added to the activity's content once the caller has had the chance to register its
        // attach listener (or at the first show, whichever is first).
        handler.post(this::attach);
    }

    private void attach() {
        if (getParent() == null && getContext() instanceof Activity) {
            ViewGroup content = ((Activity) getContext()).findViewById(android.R.id.content);
            content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public IMediaController getMediaControllerWrapper() {
        return controllerWrapper;
    }

    public void setExtEventListener(IMediaExtension listener) {
        extListener = listener;
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        visibilityListener = listener;
    }

    /**
     * Shows the panel; while playing it hides again after 3 s without use. Does nothing while
     * locked.
     */
    public void show() {
        if (locked) return;
        attach();
        if (!showing) {
            showing = true;
            panel.setVisibility(VISIBLE);
            if (visibilityListener != null) visibilityListener.onShown(this);
        }
        handler.removeCallbacks(updateTask);
        handler.post(updateTask);
        handler.removeCallbacks(hideTask);
        if (player != null && player.isPlaying() && !dragging) handler.postDelayed(hideTask, HIDE_DELAY);
    }

    public void hide() {
        handler.removeCallbacks(hideTask);
        handler.removeCallbacks(updateTask);
        if (!showing) return;
        showing = false;
        panel.setVisibility(GONE);
        if (visibilityListener != null) visibilityListener.onHidden(this);
    }

    public void toggleVisibility() {
        if (showing) hide();
        else show();
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Locking hides the panel; until unlocked, a tap anywhere on it goes to onClickInLockMode.
     */
    public void lock(boolean lock) {
        locked = lock;
        if (lock) hide();
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * While locked the touch is reported and then passed on, so the views below (the unlock
     * button) still get it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!locked) return super.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && extListener != null) {
            extListener.onClickInLockMode();
        }
        return false;
    }

    /**
     * On a TV there is no popup window, no rotation and no touch to lock.
     */
    public void hideNotTVControls() {
        findViewById(R.id.control_float).setVisibility(GONE);
        findViewById(R.id.control_orientation).setVisibility(GONE);
        findViewById(R.id.control_lock).setVisibility(GONE);
    }

    /**
     * A local file counts as fully buffered on the seek bar.
     */
    public void setIsLocalFile(boolean localFile) {
        isLocalFile = localFile;
    }

    public void setFileName(String name) {
        titleView.setText(name);
    }

    public void showCastingNowButton(boolean show) {
        castingNowButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void refreshSubIcon(boolean active) {
        subButton.setTextColor(ContextCompat.getColor(getContext(), active ? R.color.player_control_active : R.color.player_control_text));
    }

    /**
     * The subtitle dialog has closed: the panel may hide again.
     */
    public void hideSubtitlePanel() {
        if (showing) show();
    }

    private void update() {
        boolean seekable = extListener != null && extListener.isSeekable();
        seekBar.setEnabled(enabled && seekable);
        playButton.setEnabled(enabled);
        if (player == null) return;
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (!dragging && duration > 0) seekBar.setProgress((int) (1000L * position / duration));
        seekBar.setSecondaryProgress(isLocalFile ? 1000 : player.getBufferPercentage() * 10);
        currentView.setText(Util.formatTime(position));
        totalView.setText(Util.formatTime(duration));
        playButton.setText(player.isPlaying() ? R.string.player_control_pause : R.string.player_control_play);
    }

    /**
     * Pausing reports onPlayPause(true) (the pause banner may show), playing onPlayPause(false).
     */
    private void togglePlayPause() {
        if (player == null) return;
        boolean pause = player.isPlaying();
        if (pause) player.pause();
        else player.start();
        extListener.onPlayPause(pause);
        show();
    }

    private void showMenu(View anchor) {
        handler.removeCallbacks(hideTask);
        final SettingsPopupView menu = new SettingsPopupView(getContext());
        menu.show(anchor, new SettingsPopupView.SettingsListener() {
            @Override
            public void onDismiss() {
                show();
            }

            @Override
            public void onSettings() {
                menu.dismiss();
                extListener.onMenuSettings();
            }

            @Override
            public void onPopupPlay() {
                menu.dismiss();
                extListener.switchToFloatPlayer();
            }

            @Override
            public void onDecoder(View view) {
                // A changed decoder is kept and the video reopened with it.
                new DecoderPopupView(getContext()).show(view, settings.getDecoder(), index -> {
                    menu.dismiss();
                    if (index != -1) {
                        settings.setDecoder(index);
                        extListener.onVideoRestart();
                    }
                });
            }
        });
    }

    /**
     * The dialog keeps the chosen mode in Settings; the cast starts in that mode.
     */
    private void showCastDialog() {
        CastDialog dialog = new CastDialog(getContext());
        dialog.setCastListener(mode -> {
            switch (mode) {
                case 0:
                    extListener.onStartChromeCast();
                    break;
                case 1:
                    extListener.onAllCast();
                    break;
                case 2:
                    extListener.onLocalCast();
                    break;
                case 3:
                    extListener.onStartXCast();
                    break;
            }
        });
        dialog.show();
    }
}
