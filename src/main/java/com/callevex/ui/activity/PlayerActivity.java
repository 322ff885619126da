/*
 * Plays one video URI from the launching intent at full screen, wiring an IjkVideoView to a
 * control panel, touch gestures, subtitles, ads, casting and a hand-off to a floating player.
 * onCreate reads the intent and counts player openings, then either waits on a player interstitial
 * that ends in loadVideo or goes straight to startPlayback. Both paths reach playUri, which may
 * ask whether to resume before it builds the control panel and starts the view. Control panel
 * visibility drives the system bar flags, subtitle padding and swipe panel margins, all sized by
 * computeVideoPadding and by insets captured once per activity instance. Progress is stored
 * through VideoManager on back, before a settings restart and on completion, and the position goes
 * back to the caller in the result intent.
 */
package com.callevex.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mad.video.R;
import com.callevex.component.casting.CastVideoController;
import com.callevex.component.casting.CastVideoItem;
import com.callevex.component.float_player.FloatPlayerService;
import com.callevex.data.AnalyticsManager;
import com.callevex.data.RateManager;
import com.callevex.data.VideoManager;
import com.callevex.data.ads.Ad;
import com.callevex.data.ads.AdManager;
import com.callevex.data.entity.TrackInfoWrapper;
import com.callevex.data.entity.VideoItem;
import com.callevex.ui.dialog.SimpleAlertDialog;
import com.callevex.ui.dialog.XcastStreamHintDialog;
import com.callevex.ui.dialog.subtitles.SubtitleMainDialog;
import com.callevex.ui.view.InfoControl;
import com.callevex.ui.view.SeekInfoControl;
import com.callevex.ui.view.TouchAdjustControl;
import com.callevex.util.IoUtilsKt;
import com.callevex.util.MadLogger;
import com.callevex.util.Network;
import com.callevex.util.UiUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.IjkVideoView;
import tv.danmaku.ijk.Ijkcontroller.IjkPlayerControl;
import tv.danmaku.ijk.Settings;

public class PlayerActivity extends AppCompatActivity {

    /**
     * Window in milliseconds in which a second back press closes the player; it is also the delay
     * before the press-again toast appears.
     */
    private static int doubleBackInterval = 500;

    /**
     * True from the moment onCreate requests an interstitial until loadVideo or startPlayback
     * runs; onResume checks it so the orientation mode is not forced while the ad is up.
     */
    private boolean interstitialPending = false;
    /**
     * Posted 500 ms after each onResume; it calls showFloatPlayerPrompt again only when
     * floatPromptPending is set.
     */
    private Runnable floatPromptRunnable;
    /**
     * Set by showFloatPlayerPrompt while overlay permission is missing and cleared by Cancel or by
     * the runnable itself, so the prompt repeats once after returning from the system settings
     * screen.
     */
    private boolean floatPromptPending;
    /**
     * The control panel view, stored when it attaches to the window; updatePaddingForRotation pads
     * it so the controls stay clear of the system bars or cutout.
     */
    private View playerContentView;
    private View swipePanel;

    private RateManager rateManager;
    /**
     * Progress dialog shown while a stream redirect is resolved for onStartXCast; it is dismissed
     * and cleared on both success and failure.
     */
    private Dialog castingDialog;


    /**
     * Inset sizes in pixels, saved once by captureInsets on Android P and later;
     * computeVideoPadding uses them instead of the screen size difference.
     */
    int insetRight = 0;
    int insetLeft = 0;
    int insetBottom = 0;
    /**
     * Guards captureInsets so only the first non-zero inset set is kept; it is reset only in
     * onCreate, so a recreate captures again.
     */
    private boolean insetsCaptured = false;
    /**
     * Orientation constant from getSurfaceRotation at the moment the insets were captured;
     * computeVideoPadding uses it to choose between insetBottom and the side insets. Before any
     * capture it holds 0, the value of SCREEN_ORIENTATION_LANDSCAPE.
     */
    int cachedRotation;
    /**
     * Accumulated system UI visibility bits: the two layout flags stay set so content is laid out
     * behind the bars, while installSystemUiListener adds the hiding bits and showSystemUi removes
     * them.
     */
    private int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    private String title;
    private String sourceType;

    /**
     * Holds the redirect subscriptions made by resolveRedirect; onDestroy disposes it so no
     * callback reaches a destroyed activity.
     */
    private CompositeDisposable disposables;
    /**
     * Sets the flags cumulatively on the field. showSystemUi later clears only the fullscreen and
     * hide-navigation bits.
     */
    private void installSystemUiListener() {
        // Hide the status and navigation bars in sticky immersive mode.
        systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // Runs on every hide of the control panel; setting the listener again replaces the
        // previous one on the same decor view.
        final View decorView = getWindow().getDecorView();

        decorView.setSystemUiVisibility(systemUiFlags);

        // Show the control panel again once the system bars become visible.
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A visibility of 0 means no hiding flag is in effect, for example after
                        // the user swipes the bars in; showing the panel then reaches showSystemUi
                        // through its onShown callback.
                        if (visibility == 0 && !controlPanel.isShowing()) {
                            controlPanel.show();
                        }
                    }
                });
    }

    /**
     * On Android P and later, reads the root window insets and keeps the first non-zero set
     * together with the orientation at that moment. It is called from onViewAttachedToWindow, once
     * the window has insets to report. Below P nothing is stored and computeVideoPadding compares
     * screen sizes instead.
     */
    private void captureInsets() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // check insets
            int topInset = getWindow().getDecorView().getRootWindowInsets().getSystemWindowInsetTop();
            int bottomInset = getWindow().getDecorView().getRootWindowInsets().getSystemWindowInsetBottom();
            int leftInset = getWindow().getDecorView().getRootWindowInsets().getSystemWindowInsetLeft();
            int rightInset = getWindow().getDecorView().getRootWindowInsets().getSystemWindowInsetRight();

            // get once per (captureInsets)
            if (!insetsCaptured && (topInset != 0 || bottomInset != 0 || leftInset != 0 || rightInset != 0)) {
                // save cutout sizes
                insetBottom = bottomInset;
                insetLeft = leftInset;
                insetRight = rightInset;
                insetsCaptured = true;
                // The orientation is stored with the insets because computeVideoPadding reads the
                // bottom inset for portrait and the side insets for landscape.
                cachedRotation = getSurfaceRotation();
            }
        }
    }

    /**
     * Callback for resolveRedirect; it receives the resolved address, or the unchanged URI for
     * local files and on failure.
     */
    interface UriCallback {
        void onResolved(Uri finalUri);
    }

    /**
     * Local URIs go straight to the callback. Any other URI is resolved with the redirect lookup
     * on the io scheduler and the callback runs on the main thread with the string it emits,
     * parsed back into a Uri. On error the original URI is passed on, so casting can still try the
     * raw address.
     */
    private void resolveRedirect(Uri videoUri, final UriCallback cb) {
        if (IoUtilsKt.isLocalUri(videoUri)) { cb.onResolved(videoUri); return; }
        disposables.add(Network.Companion.handleRedirect(videoUri.toString())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        uriStr -> cb.onResolved(Uri.parse(uriStr)),
                        e -> cb.onResolved(videoUri)));
    }

    private void setPlaybackActive(boolean active) {}

    private VideoManager videoManager;
    private Handler handler;
    /**
     * Shows the press-again toast; onBackPressed posts it and removes it on the next press, and
     * onDestroy removes it as well.
     */
    private Runnable backToastRunnable;
    /**
     * Rebuilt by each playUri call that gets past the resume question and null until then, which
     * is why callbacks that can run earlier check it.
     */
    private IjkPlayerControl controlPanel;
    private TouchAdjustControl touchControl;
    private SeekInfoControl seekInfoControl;
    private Settings settings;
    private VideoItem currentVideo;
    private ViewGroup adRect;
    private ViewGroup adRectContainer;
    private TextView subtitleView;
    private IjkVideoView videoView;
    private View progressView;
    /**
     * Hides the unlock button; scheduled 3 seconds after showUnlockButton and removed by onPause
     * and by tapping unlock.
     */
    private Runnable hideUnlockRunnable;
    private InfoControl infoControl;
    /**
     * Orientation mode read just before opening settings; onResume compares it with the current
     * setting to decide whether to apply the mode again.
     */
    private int previousOrientationMode;
    /**
     * Set once the user toggles orientation from the control panel; from then on
     * setOrientationLock leaves the requested orientation alone.
     */
    private boolean userRotated = false;

    private Uri videoUri; // source video

    private CastVideoController castController;
    private Ad ad;
    /**
     * Subtitle id from the launching intent; passed to VideoManager with the URI and echoed back
     * in the result intent.
     */
    private String subtitleId;

    /**
     * Lower volume
     */
    private void lowerVolume() {
        // Steps the player volume down by one unit. At 0 the decremented value is -1, so nothing
        // changes and no message is shown.
        int volume = videoView.getVolume();
        volume--;
        if (volume >= 0) {
            videoView.setVolume(volume);
            infoControl.showMessage(volume + "", R.drawable.ic_sound_level);
        }
    }

    /**
     * Raise volume
     */
    private void raiseVolume() {
        // The upper bound is the view's getMaxVolume, the same maximum given to the right-hand
        // swipe gesture; a press at the maximum is ignored.
        int volume = videoView.getVolume();

        volume++;
        if (volume <= videoView.getMaxVolume()) {
            videoView.setVolume(volume);
            infoControl.showMessage(volume + "", R.drawable.ic_sound_level);
        }
    }

    /**
     * Sets the volume to zero without keeping the previous level, so the next raise goes from 0 to
     * 1.
     */
    private void muteVolume() {
        videoView.setVolume(0);
        infoControl.showMessage("0", R.drawable.ic_sound_level);
    }


    /**
     * Size the app may use, which excludes system decoration such as a navigation bar; compared
     * with getRealScreenSize to find how many pixels the bars take.
     */
    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Full physical display size. From API 17 getRealSize is used; on API 14 to 16 getRawWidth and
     * getRawHeight are called by reflection. On older versions, or if reflection fails, the point
     * stays at 0,0, so no padding is derived from it.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }

        return size;
    }

    /**
     * Storage write permission gates local playback and the subtitle dialog. Before Android M,
     * permissions are granted at install time, so true is returned.
     */
    public static boolean isPermissionsGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
        else
            return true;
    }

    /**
     * Starts the player with the URI as intent data. With newTask the activity runs in a fresh
     * task that replaces any existing one; FLAG_ACTIVITY_NEW_TASK is also what allows starting
     * from a non-activity context.
     */
    public static void playVideo(Context context, Uri path, boolean newTask) {
        Intent intent = new Intent(context, PlayerActivity.class);
        if (newTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.setData(path);
        context.startActivity(intent);
    }

    /**
     * An explicit source_type from the intent wins; otherwise the URI decides between local and
     * stream. The result goes into the page-opened analytics event, and sbr forces an interstitial
     * in onCreate.
     */
    private String getSourceType() {
        if (!TextUtils.isEmpty(sourceType)) {
            return sourceType;
        }
        if (IoUtilsKt.isLocalUri(videoUri)) {
            return "local";
        }
        return "stream";
    }



    /**
     * Handles the return from settings (request 75, started by onMenuSettings), and only acts when
     * the result carries need_restart. need_recreate saves progress and recreates the activity;
     * otherwise the player is released, detached and re-attached to its container, and reopened at
     * the same position. Any other result leaves playback untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 75 && resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("need_restart",
                false)) {
            if (data.getBooleanExtra("need_recreate", false)) {
                saveProgress();
                recreate();
            } else {
                showProgress();
                final int position = videoView.getCurrentPosition();
                videoView.stopPlayback();
                videoView.release(true);
                ((ViewGroup)findViewById(R.id.video_container)).removeView(videoView);
                ((ViewGroup)findViewById(R.id.video_container)).addView(videoView);
                // This prepared listener replaces the one set in playUri, so the intent start
                // position is not applied again; the saved position is sought after preparation as
                // well as right after start.
                videoView.setOnPreparedListener(iMediaPlayer -> {
                    try {
                        hideProgress();

                        if (position != -1) {
                            videoView.seekTo(position);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                });
                videoView.openVideo();
                videoView.seekTo(position);
                videoView.start();
            }
        }
    }


    // Start position passed in by the caller; applied once when the player is prepared.
    private int pendingSeekPosition = -1;

    /**
     * Time of the last back press that did not close the player; compared with doubleBackInterval.
     */
    private long lastBackPressTime;
    /**
     * Toast currently on screen; cancelled before a new one is shown and before the player closes.
     */
    private Toast backToast;

    /**
     * Double-press exit with doubleBack on: a press at t=1000 ms stores 1000 and posts the toast
     * for t=1500; a second press at t=1300 sees 300 < 500, cancels the pending toast at the top
     * and closes. A second press at t=1700 counts as a new first press instead. With doubleBack
     * off, every press closes.
     */
    @Override
    public void onBackPressed() {
        handler.removeCallbacks(backToastRunnable);
        if (backToast != null) {
            backToast.cancel();
            backToast = null;
        }

        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastBackPressTime) < doubleBackInterval || !settings.getDoubleBack()) {
            // Result and progress are written before pausing, while the view still reports the
            // current position; finish runs only when the rating check calls back.
            setResultPosition(false);
            saveProgress();

            if (videoView != null) {
                videoView.pause();
            }

            rateManager.check(settings, this, this::finish);
        } else {
            lastBackPressTime = currentTime;
            handler.postDelayed(backToastRunnable, doubleBackInterval);
        }
    }

    /**
     * Recomputes paddings from the raw Surface rotation, then reloads the pause banner for the new
     * orientation; a -1 from getSurfaceRotation counts as portrait here. A visible pause banner is
     * hidden and shown again so it is laid out for the new size, and an open hint dialog is
     * rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        updatePaddingForRotation(rotation);

        final int rotationPortrait = getSurfaceRotation();
        final boolean isPortrait = rotationPortrait != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                && rotationPortrait != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        ad.refreshPlayPauseBanner(isPortrait);
        if (adRectContainer.getVisibility() == View.VISIBLE) {
            adRectContainer.setVisibility(View.GONE);
            changeRectVisibility(true);
        }
        reopenXCastHint();
    }

    /**
     * Order matters here: settings must exist before the cutout and interstitial checks, the
     * layout must be set before any findViewById, and the ad object must exist before playback
     * starts, because the pause callback uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        insetsCaptured = false;
        interstitialPending = false;
        // Stops any running floating player before this one takes over.
        FloatPlayerService.stopFloatPlayer(this.getApplicationContext());

        settings = new Settings(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Notch mode 1 lets the window extend into the cutout on short edges; captureInsets
            // and computeVideoPadding then handle the resulting insets.
            if (settings.getNotchMode() == 1)
                getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        rateManager = new RateManager();
        rateManager.init();
        Intent intent = getIntent();
        // Start position: videoPosition takes precedence, position is the fallback, and -1 means
        // none. The prepared listener in playUri applies it once.
        pendingSeekPosition = -1;
        if (intent != null) {
            pendingSeekPosition = intent.getIntExtra("videoPosition", -1);
            if (pendingSeekPosition == -1) {
                pendingSeekPosition = intent.getIntExtra("position", -1);
            }
            sourceType = intent.getStringExtra("source_type");
            title = intent.getStringExtra("title");
            subtitleId = intent.getStringExtra("subtitle_id");
        }
        // ACTION_VIEW carries the URI as data and ACTION_SEND carries it as EXTRA_STREAM; an
        // intent without an action falls back to its data. Any other action leaves videoUri null,
        // which later ends in an error dialog or finish.
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (action.equals(Intent.ACTION_VIEW)) {
                videoUri = intent.getData();
            } else if (action.equals(Intent.ACTION_SEND)) {
                videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
        } else if (intent.getData() != null) {
            videoUri = intent.getData();
        }

        String sourceType = getSourceType();
        AnalyticsManager.Companion.trackEvent(AnalyticsManager.Companion.getACTION_VIDEO_PAGE_OPENED(), "sourceType", sourceType);

        // Counts player openings. Every third opening, or any sbr source, qualifies for an
        // interstitial; for example, a stored count of 5 becomes 6, and 6 % 3 == 0.
        int countShowAds = settings.getPlayerCount();
        settings.setPlayerCount(++countShowAds);
        setPlaybackActive(true);

        final boolean showInterstitial = sourceType.equals("sbr") || countShowAds % 3 == 0;
        // When an interstitial is coming, the orientation is left free here; onResume applies the
        // mode later, once interstitialPending is false and the mode differs from
        // previousOrientationMode.
        if (!showInterstitial) {
            applyOrientationMode();
        }

        setContentView(R.layout.act_videoplayer);

        // Cast state changes only update the casting button once a control panel exists; before
        // playUri builds one, they are ignored.
        castController = new CastVideoController(findViewById(R.id.root_container));
        castController.setCastStateListener(new CastVideoController.ICastStateListener() {
            @Override
            public void onStartCasting() {
                if (controlPanel != null) {
                    controlPanel.showCastingNowButton(castController.isCasting());
                }
            }

            @Override
            public void onStopCasting() {
                if (controlPanel != null) {
                    controlPanel.showCastingNowButton(false);
                }
            }
        });

        floatPromptRunnable = () -> {
            if (floatPromptPending) {
                floatPromptPending = false;
                showFloatPlayerPrompt();
            }
        };
        disposables = new CompositeDisposable();
        videoManager  = new VideoManager();
        handler = new Handler();
        backToastRunnable = () -> {
            if (backToast != null) {
                backToast.cancel();
                backToast = null;
            }

            backToast = Toast.makeText(this, R.string.back_toast, Toast.LENGTH_SHORT);
            backToast.show();

        };
        seekInfoControl = findViewById(R.id.seek_info);
        touchControl = findViewById(R.id.touch_control);
        swipePanel = findViewById(R.id.swipe_panel);

        adRect = findViewById(R.id.rect_ad);
        adRectContainer = findViewById(R.id.rect_ad_container);
        subtitleView = findViewById(R.id.subtitle);
        progressView = findViewById(com.kiwi.video.player.R.id.progress);
        infoControl = findViewById(R.id.infoContainer);
        videoView = findViewById(R.id.video_view);

        // The unlock button starts hidden. Tapping it releases the orientation lock, unlocks and
        // shows the controls, re-enables gestures and stops the pending auto-hide.
        hideUnlockRunnable = () -> findViewById(R.id.unlock).setVisibility(View.GONE);
        findViewById(R.id.unlock).setVisibility(View.GONE);
        findViewById(R.id.unlock).setOnClickListener(view -> {
            setOrientationLock(false);
            findViewById(R.id.unlock).setVisibility(View.GONE);
            controlPanel.lock(false);
            controlPanel.show();
            touchControl.enableTouch(true);
            handler.removeCallbacks(hideUnlockRunnable);
        });
        // Set up touch input
        touchControl.setEventListener(new TouchAdjustControl.EventListener() {
            @Override
            public int startValueLeft() {
                // screenBrightness is a 0..1 fraction, or negative when the window follows the
                // system setting. Scaled to 0..100 and clamped, a value of -1 becomes 0.
                int brightness = (int) (getWindow().getAttributes().screenBrightness * 100);
                if (brightness < 0) brightness = 0;
                if (brightness > 100) brightness = 100;
                return brightness;
            }

            @Override
            public void onChangedLeft(int value) {
            }

            @Override
            public int startValueMiddle() {
                return 0;
            }

            // A tap toggles the control panel; the swipe margins are refreshed here directly from
            // the new visibility.
            @Override
            public void onClick() {
                if (controlPanel != null) {
                    controlPanel.toggleVisibility();
                    updateSwipePanelMargins(controlPanel.isShowing());
                }
            }

            @Override
            public void onChangedMiddle(int value) {
            }

            // A right-side swipe sets the volume directly; its range is 0 to getMaxVolume, set
            // below through setMAX_PROGRESS_RIGHT.
            @Override
            public void onChangedRight(int value) {
                if (videoView != null && infoControl != null) {
                    videoView.setVolume(value);
                    infoControl.showMessage(value + "", R.drawable.ic_sound_level);
                }
            }

            @Override
            public int startValueRight() {
                return videoView.getVolume();
            }
        });
        touchControl.setMAX_PROGRESS_MIDDLE(10000);
        touchControl.setMAX_PROGRESS_RIGHT(videoView.getMaxVolume());

        // Initial orientation for the ad: an unknown rotation (-1) and reverse portrait both count
        // as portrait. The pause banner starts loading now so it can be ready when playback is
        // paused.
        ad = AdManager.INSTANCE.createPrimaryInstance(this);
        final int rotation = getSurfaceRotation();
        final boolean isPortrait = rotation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                && rotation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        ad.init(isPortrait);
        ad.loadPauseBanner(0);

        // Interstitials are suppressed for 24 hours after the first launch (1000*60*60*24 =
        // 86,400,000 ms). When one is shown, each outcome (dismissed, failed, timed out) continues
        // with loadVideo, which resumes from saved progress without asking.
        final long firstTimeLaunch = settings.getFirstTimeLaunch();
        if(showInterstitial && System.currentTimeMillis() - firstTimeLaunch > 1000 * 60 * 60 * 24) {
            interstitialPending = true;
            this.showProgress();
            ad.loadPlayerInterstitial(new Ad.AdInterstitialListener() {
                @Override
                public void onLoad() {
                }

                @Override
                public void onDismissed() {
                    loadVideo();
                }

                @Override
                public void onFail() {
                    loadVideo();
                }

                @Override
                public void onTimeOut() {
                    loadVideo();
                }
            }, true, 0);
        } else {
            interstitialPending = false;
            startPlayback(false);
        }

    }

    /**
     * The ad is destroyed only when the activity is finishing, not on a recreate. Pending
     * float-prompt and toast callbacks are removed, the cast listener is detached and redirect
     * subscriptions are disposed before the player is released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setPlaybackActive(false);
        if(isFinishing()) {
            ad.destroy();
        }

        handler.removeCallbacks(floatPromptRunnable);
        castController.setCastStateListener(null);

        disposables.dispose();
        handler.removeCallbacks(backToastRunnable);
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
            videoView.stopBackgroundPlay();
        }
    }

    /**
     * Set by onPause only when the video was playing; onResume then seeks to savedPosition and
     * restarts. A video that was already paused stays paused.
     */
    private boolean wasPlayingBeforePause;
    private long savedPosition;
    @Override
    protected void onPause() {
        super.onPause();
        saveBrightness();
        handler.removeCallbacks(hideUnlockRunnable);
        try {
            if (videoView != null) {
                if (videoView.isPlaying()) {
                    wasPlayingBeforePause = true;
                    savedPosition = videoView.getCurrentPosition();
                    videoView.pause();
                }
            }
            if(controlPanel != null && controlPanel.isLocked()){
                setOrientationLock(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 628 comes from onSubClicked and opens the subtitle dialog once granted. Code 625 comes
     * from loadVideo or startPlayback: a grant starts playback with the resume question, and a
     * denial shows a dialog that asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 628:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showSubtitleDialog();
                }
                break;
            case 625:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    playUri(videoUri, true, -1);
                } else {
                    showPermissionDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-apply the orientation mode if it changed in settings; not while an interstitial is pending.
        if (previousOrientationMode != settings.getOrientationMode() && !interstitialPending) {
            applyOrientationMode();
        }
        // A locked player keeps its controls hidden after resume and only offers the unlock
        // button.
        if (controlPanel != null && controlPanel.isLocked()) {
            controlPanel.hide();
            showUnlockButton();
        }

        // The subtitle size is read again because it may have changed in settings.
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getSubtitleSize());
        try {
            if (wasPlayingBeforePause && controlPanel!=null) {
                wasPlayingBeforePause = false;
                videoView.seekTo((int) savedPosition);
                videoView.start();
                controlPanel.show();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Rescheduled on each resume; it does nothing unless the overlay prompt was left pending.
        handler.removeCallbacks(floatPromptRunnable);
        handler.postDelayed(floatPromptRunnable, 500);
    }

    /**
     * Always asks for the storage write permission; requestCode tells onRequestPermissionsResult
     * which action to continue with.
     */
    public void requestPermission(int requestCode) {
        ActivityCompat.requestPermissions(PlayerActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    /**
     * Clears only the hiding bits and keeps the layout flags, so the content keeps its full-screen
     * layout while the bars show.
     */
    private void showSystemUi() {
        systemUiFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        systemUiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
    }

    /**
     * On M and later without overlay permission, it asks for it and leaves floatPromptPending set;
     * OK opens the overlay settings (request 1231) and the next onResume calls back here. With
     * permission, finishAffinity closes this activity and those below it that share its affinity,
     * and the float service starts with this single URI, its two numeric arguments passed as 0.
     */
    private void showFloatPlayerPrompt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(this)) {
            floatPromptPending = true;
            final SimpleAlertDialog dlg = new SimpleAlertDialog(this);
            dlg.setMessage(getString(R.string.alert_enable_float));
            dlg.setNegativeButton(R.string.cancel, (di, which) -> floatPromptPending = false);
            dlg.setPositiveButton(R.string.ok, (di, which) -> {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1231);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
            dlg.setCancelable(false);
            dlg.show();
        } else {
            finishAffinity();
            Uri videoUris[] = {videoUri};
            FloatPlayerService.startFloatPlayer(getApplication(), videoUris, 0, 0);
        }
    }

    /**
     * Swaps between portrait and landscape while keeping the reverse variants paired. An unknown
     * rotation leaves SCREEN_ORIENTATION_UNSPECIFIED, which releases the requested orientation.
     */
    private void toggleOrientation() {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        final int rotation = getSurfaceRotation();
        // The cases are orientation constants, because getSurfaceRotation has already translated
        // the Surface rotation; -1 matches no case.
        switch (rotation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
        }
        setRequestedOrientation(orientation);
    }

    /**
     * Casts one item built from getCastUri and named after the file name; once the cast controller
     * calls back, the casting button is shown and the cast activity opened.
     */
    private void castVideo() {
        Uri uri = getCastUri();
        List<CastVideoItem> items = new ArrayList<>();
        items.add(new CastVideoItem(uri, "", IoUtilsKt.extractFileName(uri)));
        castController.cast(items, 0, () -> {
            if (controlPanel !=null )
                controlPanel.showCastingNowButton(true);

            castController.openCastActivity();
        });
    }

    /**
     * Reopens the player at its current position after an embedded subtitle change or a restart.
     * After release, the view is removed from its container and added again, so it goes through a
     * fresh detach and attach. The position is sought right after start and again in the new
     * prepared listener, which replaces the one from playUri, so the intent start position is not
     * reused.
     */
    private void reloadVideo() {
        final int position = videoView.getCurrentPosition();
        videoView.stopPlayback();
        videoView.release(true);

        ((ViewGroup)findViewById(R.id.video_container)).removeView(videoView);
        ((ViewGroup)findViewById(R.id.video_container)).addView(videoView);

        videoView.setOnPreparedListener(iMediaPlayer -> {
            try {
                hideProgress();
                if (position != -1) {
                    videoView.seekTo(position);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        videoView.openVideo();
        videoView.seekTo(position);
        videoView.start();
    }

    /**
     * Maps the display rotation to ActivityInfo orientation constants, so the result can go
     * straight to setRequestedOrientation. For example, ROTATION_270 gives
     * SCREEN_ORIENTATION_REVERSE_LANDSCAPE, and an unexpected value gives -1, equal to
     * SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private int getSurfaceRotation() {
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return -1;
        }
    }

    /**
     * Returns how much space the system bars take along x or along y, never both; a narrower
     * usable width is checked first. Before P the size difference is used: real 2340x1080 against
     * usable 2214x1080 gives paddingX 126. From P on, the captured insets are used: insetBottom
     * for portrait or unknown rotation, otherwise insetRight, falling back to insetLeft.
     */
    private Point computeVideoPadding() {
        Point appRes = getAppUsableScreenSize(this);
        Point realRes = getRealScreenSize(this);

        int paddingX = 0;
        int paddingY = 0;
        if (appRes.x < realRes.x) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                if (cachedRotation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || cachedRotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || cachedRotation == -1) {
                    paddingX = insetBottom;
                } else {
                    paddingX = insetRight;
                    if (paddingX == 0) {
                        paddingX = insetLeft;
                    }
                }
            } else {
                paddingX = realRes.x - appRes.x;
            }

        } else if (appRes.y < realRes.y) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                if (cachedRotation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || cachedRotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || cachedRotation == -1) {
                    paddingY = insetBottom;
                } else {
                    paddingY = insetRight;
                    if (paddingY == 0) {
                        paddingY = insetLeft;
                    }
                    // On the y axis, a zero side inset also falls back to the size difference; the
                    // x branch has no such fallback and can return 0.
                    if (paddingY == 0) {
                        paddingY = realRes.y - appRes.y;
                    }
                }
            } else {
                paddingY = realRes.y - appRes.y;
            }

        }
        return new Point(paddingX, paddingY);
    }

    /**
     * The view's cast address, if it has one, takes priority over the source URI; an exception or
     * an empty result falls back to videoUri.
     */
    private Uri getCastUri() {
        String castUri = "";
        try {
            castUri = videoView.getCast();
        } catch (Throwable ignore) {
        }
        if (TextUtils.isEmpty(castUri)) {
            return videoUri;
        }

        return Uri.parse(castUri);
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Shown when handing the video to the external cast app fails; the positive button opens that
     * app's store page.
     */
    private void showCastAllHint() {
        final SimpleAlertDialog dialog = new SimpleAlertDialog(this);
        dialog.setMessage(getString(R.string.cast_all_gplay_hint));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.install_allcast, (di, which) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.koushikdutta.cast")));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Same as showCastAllHint, for the app used by onLocalCast.
     */
    private void showLocalCastHint() {
        final SimpleAlertDialog dialog = new SimpleAlertDialog(this);
        dialog.setMessage(getString(R.string.cast_local_gplay_hint));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.install_allcast, (di, which) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.stefanpledl.localcast")));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Same pattern, shown by onStartXCast when sharing the resolved URI throws.
     */
    private void showCastTvHint() {
        final SimpleAlertDialog dialog = new SimpleAlertDialog(this);
        dialog.setMessage(getString(R.string.cast_to_tv_gplay_hint));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.setPositiveButton(R.string.install_allcast, (di, which) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cast.video.screenmirroring.casttotv")));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The dialog's subtitle-active flag is true for an embedded index above 0 or a non-empty
     * subtitle path. If the track list cannot be read, an empty list lets the dialog still open.
     * Each selection is stored on currentVideo and saved at once.
     */
    private void showSubtitleDialog() {
        List<TrackInfoWrapper> subtitlesTracks;
        try {
            subtitlesTracks = videoView.getSubtitlesTracks();
        } catch (Throwable ignore) {
            subtitlesTracks = new ArrayList<>();
        }
        final SubtitleMainDialog subDlg = new SubtitleMainDialog(this, subtitlesTracks, (currentVideo.getSubtitle_index() != null && currentVideo.getSubtitle_index() > 0)
                || !TextUtils.isEmpty(currentVideo.getSubtitlePath()), new SubtitleMainDialog.SubtitleListener() {
                    @Override
                    public void onDismiss() {
                        if(controlPanel != null)
                        controlPanel.hideSubtitlePanel();
                    }

                    @Override
                    public void onSelectEmbedded(int index, String lang) {
                        // The language string goes into the subtitle path field next to the index.
                        // The file subtitle is cleared and the embedded id set before reloadVideo
                        // reopens playback at the current position.
                        currentVideo.setSubtitlePath(lang);
                        currentVideo.setSubtitle_index(index);
                        showProgress();
                        try {
                            videoView.setSubtitle(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        videoView.setSubtitleEmbedId(index);
                        if(controlPanel != null) {
                        controlPanel.hideSubtitlePanel();
                        controlPanel.refreshSubIcon(true);}
                        currentVideo.save();
                        reloadVideo();
                    }

                    @Override
                    public void onSelectSubtitle(String path) {
                        try {
                            if (controlPanel != null)
                            controlPanel.hideSubtitlePanel();
                            // Moving from an embedded track to a file clears the embedded id and
                            // reloads the player; with no embedded track active, the file is
                            // attached to the running player without a reload. Any exception shows
                            // the broken-subtitles dialog instead of the success toast.
                            if (videoView.getEmbeddedSubtitleIndex() != -1) {
                                videoView.setSubtitleEmbedId(-1);
                                currentVideo.setSubtitle_index(0);
                                videoView.setSubtitle(path);
                                currentVideo.setSubtitlePath(path);
                                currentVideo.save();
                                reloadVideo();
                            } else {
                                videoView.setSubtitle(path);
                                currentVideo.setSubtitlePath(path);
                                currentVideo.save();
                            }
                            AnalyticsManager.Companion.trackEvent(AnalyticsManager.Companion.getACTION_SUBTITLE_SEARCH_SELECTED());
                            Toast.makeText(PlayerActivity.this, R.string.alert_sub_download_success, Toast.LENGTH_SHORT).show();
                        } catch (Exception ignore) {
                            final SimpleAlertDialog dlg = new SimpleAlertDialog(PlayerActivity.this);
                            dlg.setMessage(getString(R.string.alert_broken_subtitles));
                            dlg.setPositiveButton(R.string.cancel, null);
                            dlg.setCancelable(false);
                            dlg.show();
                        }
                    }

                    @Override
                    public void onShiftChanged() {
                        // Applies the shift currently stored in settings.
                        videoView.setSubtitleShift(settings.getSubtitleShift());
                    }

                    @Override
                    public void onDisable() {
                        // Resets shift, text, file and embedded index; the player is reopened only
                        // when an embedded track was active.
                        try {
                            videoView.setSubtitleShift(0f);
                            controlPanel.refreshSubIcon(false);
                            controlPanel.hideSubtitlePanel();
                            int indexOfEmbeddedTrack = videoView.getEmbeddedSubtitleIndex();
                            subtitleView.setText("");
                            videoView.setSubtitle(null);
                            currentVideo.setSubtitlePath(null);
                            videoView.setSubtitleEmbedId(-1);
                            currentVideo.setSubtitle_index(0);
                            currentVideo.save();
                            if (indexOfEmbeddedTrack != -1) {
                                reloadVideo();
                            }
                        } catch (Exception e) {
                            MadLogger.Companion.log(e);
                        }
                    }
                });
        subDlg.show();
    }

    /**
     * Reached from the interstitial path. A local file needs permission first (request 625) and a
     * missing URI closes the activity; otherwise playback starts at the stored progress without
     * the resume question. If no video record is returned, it starts at 0.
     */
    private void loadVideo() {
        interstitialPending = false;
        if (IoUtilsKt.isLocalUri(videoUri) &&
                !isPermissionsGranted(this)) {
            requestPermission(625);
            return;
        }
        if(videoUri == null) {
            finish();
            return;
        }
        currentVideo = videoManager.getOrCreateVideo(videoUri, subtitleId);
        int restorePosition = 0;
        if (currentVideo != null) {
            restorePosition = currentVideo.getProgress();
        }
        playUri(videoUri, false, restorePosition);

    }

    /**
     * Shows the unlock button for 3 seconds; a repeated call restarts the timer.
     */
    private void showUnlockButton() {
        findViewById(R.id.unlock).setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideUnlockRunnable);
        handler.postDelayed(hideUnlockRunnable, 3000);
    }


    private XcastStreamHintDialog xcastHintDialog;

    /**
     * After a configuration change, a visible hint is dismissed and rebuilt with the same
     * listener.
     */
    private void reopenXCastHint() {
        if (xcastHintDialog != null && xcastHintDialog.isShowing()) {
            xcastHintDialog.dismiss();
            showXCastHint(xcastHintDialog.getEventListener());
        }
    }

    /**
     * The saved value stays in 1..100: a window that follows system brightness reports -1, which
     * becomes -100 and is raised to 1.
     */
    private void saveBrightness() {
        int brightness = (int) (getWindow().getAttributes().screenBrightness * 100);
        if (brightness <= 0) {
            brightness = 1;
        }
        if (brightness > 100) brightness = 100;
        settings.setBrightness(brightness);
    }

    /**
     * Takes the position from the view at call time; nothing is saved before playUri has set
     * currentVideo.
     */
    private void saveProgress() {
        if (videoView != null && currentVideo != null) {
            currentVideo.setProgress(videoView.getCurrentPosition());
            videoManager.saveVideoItem(currentVideo);
        }
    }

    /**
     * The dialog cannot be cancelled, and its single button repeats request 625, so a local file
     * waits until the permission is granted.
     */
    private void showPermissionDialog() {
        final SimpleAlertDialog dlg = new SimpleAlertDialog(this);
        dlg.setMessage(getString(R.string.permission_local_alert));
        dlg.setNegativeButton(R.string.grand_permission, (dialog, which) -> requestPermission(625));
        dlg.setCancelable(false);
        dlg.show();
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the result into the launching intent and returns it. For example, 30,000 ms played
     * out of 120,000 ms gives position 30000 and position_percents 25; a completed video reports 0
     * and 100.
     */
    private void setResultPosition(boolean completed) {
        Intent result = getIntent();
        if (completed) {
            result.putExtra("position", 0);
            result.putExtra("position_percents", 100);
        } else {
            int currentPosition = videoView.getCurrentPosition();
            result.putExtra("position", currentPosition);
            result.putExtra("position_percents", (int) (currentPosition / (float) videoView.getDuration() * 100));
        }

        result.putExtra("subtitle_id", subtitleId);

        setResult(Activity.RESULT_OK, result);
    }


    /**
     * The pause banner is shown only when the ad reports it ready and it is not already visible,
     * dimming the video to 40% opacity; hiding restores full opacity.
     */
    private void changeRectVisibility(final boolean show) {
        System.out.println("changeRectVisibility: " + show);
        if (show) {
            if (ad.isPlayerBannerReady() && adRectContainer.getVisibility() != View.VISIBLE) {

                System.out.println("changeRectVisibility: isPlayerBannerReady true");
                adRectContainer.setVisibility(View.VISIBLE);
                videoView.setAlpha(0.4f);
                ad.showPlayerPauseBanner(adRect);
            }
        } else {
            videoView.setAlpha(1f);
            adRectContainer.setVisibility(View.GONE);

        }
    }

    /**
     * Direct path from onCreate. The permission check matches loadVideo, but a missing URI shows
     * an error dialog whose OK closes the player, and playback goes through the resume question.
     */
    private void startPlayback(boolean fromOnCreate) {
        interstitialPending = false;
        if (IoUtilsKt.isLocalUri(videoUri) &&
                !isPermissionsGranted(this)) {
            requestPermission(625);
            return;
        }

        if (videoUri == null) {
            final SimpleAlertDialog dlg = new SimpleAlertDialog(this);
            dlg.setMessage(getString(R.string.error_playback));
            dlg.setPositiveButton(R.string.ok, (dialog, which) -> finish());
            dlg.setCancelable(false);
            dlg.show();
            return;
        }
        playUri(videoUri, true, -1);
    }

    /**
     * Acts only in orientation mode 0 and before any manual orientation toggle. Locking pins the
     * current orientation from getSurfaceRotation; unlocking returns to UNSPECIFIED.
     */
    private void setOrientationLock(boolean lock) {
        if (settings.getOrientationMode() == 0 && !userRotated) {
            if(lock)
            setRequestedOrientation(getSurfaceRotation());
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        }
    }

    /**
     * With the controls hidden, the bottom padding is a fixed dimension. With them visible, it is
     * the bar height (real minus usable height) plus another dimension; for example, 2400 real
     * against 2274 usable adds 126 px.
     */
    private void updateSubtitlePadding(boolean controlVisible) {

        Point appRes = getAppUsableScreenSize(this);
        Point realRes = getRealScreenSize(this);

        int paddingY = 0;
        if (appRes.y < realRes.y) {
            paddingY = realRes.y - appRes.y;
        }

        if (!controlVisible) {
            subtitleView.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.player_subtitle_height_2));
        } else {
            subtitleView.setPadding(0, 0, 0, paddingY + getResources().getDimensionPixelOffset(R.dimen.player_subtitle_height_1));
        }
    }

    /**
     * Mode 1 forces landscape and mode 2 forces portrait. Any other mode passes
     * SCREEN_ORIENTATION_UNSPECIFIED.
     */
    void applyOrientationMode() {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (settings.getOrientationMode() == 1) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (settings.getOrientationMode() == 2) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        setRequestedOrientation(orientation);
    }

    /**
     * While the controls show, the bottom margin is the computed y padding plus a dimension and
     * the top margin is a second dimension; when hidden, the bottom margin is the y padding alone
     * and the top margin is 0. The x padding is not used here.
     */
    private void updateSwipePanelMargins(boolean controlVisible) {

        Point paddings = computeVideoPadding();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) swipePanel.getLayoutParams();
        int margin = paddings.y + (controlVisible ? getResources().getDimensionPixelOffset(R.dimen.player_swipe_panel_height_1) : 0);
        lp.bottomMargin = margin;
        margin = controlVisible ? getResources().getDimensionPixelOffset(R.dimen.player_swipe_panel_height_2) : 0;
        lp.topMargin = margin;
        swipePanel.setLayoutParams(lp);
    }

    /**
     * The reference is cleared only after OK with a listener, so reopenXCastHint can still find a
     * dialog that is showing.
     */
    private void showXCastHint(final XcastStreamHintDialog.EventListener listener) {
        xcastHintDialog = new XcastStreamHintDialog(this, () -> {
            if (listener != null) {
                listener.onOk();
                xcastHintDialog = null;
            }
        });
        xcastHintDialog.show();
    }

    /**
     * Resume is asked only when askForPosition is true and saved progress exceeds 10,000 ms. Mode
     * 1 resumes, mode 2 restarts and any other value asks; each answer calls back here with
     * askForPosition false, so the second call sets up the player. For example, progress 45,000 in
     * mode 0 shows the dialog, and Yes plays from 45,000.
     */
    private void playUri(Uri uri, boolean askForPosition, final int restorePosition) {
        currentVideo = videoManager.getOrCreateVideo(uri, subtitleId);
        final int resumeMode = settings.getResumeMode();
        if (currentVideo.getProgress() != null && currentVideo.getProgress() > 10000 && askForPosition) {
            if (resumeMode == 1) {
                playUri(uri, false, currentVideo.getProgress());
            } else if (resumeMode == 2) {
                playUri(uri, false, -1);
            } else {
                SimpleAlertDialog dialog = new SimpleAlertDialog(this);
                dialog.setMessage(getString(R.string.playback_resume));
                dialog.requestPositiveFocus();
                dialog.setPositiveButton(R.string.yes, (di, which) -> playUri(uri, false, currentVideo.getProgress()));
                dialog.setNegativeButton(R.string.no, (di, which) -> playUri(uri, false, -1));
                dialog.setCancelable(false);
                dialog.show();
            }
            return;
        }

        controlPanel = new IjkPlayerControl(this);
        controlPanel.setIsLocalFile(IoUtilsKt.isLocalUri(videoUri));
        if (UiUtils.isTvBox(this)) {
            controlPanel.hideNotTVControls();
        }
        // Shown controls make the bars visible and lift the subtitles and swipe area; hidden
        // controls re-apply immersive mode and move both back down.
        controlPanel.setOnVisibilityChangedListener(new IjkPlayerControl.OnVisibilityChangedListener() {
            @Override
            public void onShown(IjkPlayerControl control) {
                showSystemUi();
                updateSubtitlePadding(true);
                updateSwipePanelMargins(true);
            }

            @Override
            public void onHidden(IjkPlayerControl control) {
                installSystemUiListener();
                updateSubtitlePadding(false);
                updateSwipePanelMargins(false);
            }
        });

        // Insets are read and padding applied once the panel is attached to the window; detaching
        // removes that padding again.
        controlPanel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                playerContentView = v;
                captureInsets();

                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                updatePaddingForRotation(rotation);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                installSystemUiListener();
                v.setPadding(0, 0, 0, 0);
                v.requestLayout();
            }
        });
        showProgress();
        // A stored audio track of null or -1 keeps the player's default track.
        if (currentVideo.getAudioTrack() != null && currentVideo.getAudioTrack() != -1) {
            videoView.setAudioTrack(currentVideo.getAudioTrack());
        }
        // An embedded subtitle index above 0 takes precedence over a subtitle file; otherwise a
        // stored file loads asynchronously and the icon shows whether a path exists.
        if (currentVideo.getSubtitle_index() != null && currentVideo.getSubtitle_index() > 0) {
            videoView.setSubtitleEmbedId(currentVideo.getSubtitle_index());
            controlPanel.refreshSubIcon(true);
        } else {

            if (!TextUtils.isEmpty(currentVideo.getSubtitlePath())) {

                try {
                    videoView.setSubtitleAsync(currentVideo.getSubtitlePath());
                } catch (Exception ignore) {
                }
            }
            controlPanel.refreshSubIcon(!TextUtils.isEmpty(currentVideo.getSubtitlePath()));
        }

        videoView.setSubtitleShift(settings.getSubtitleShift());
        videoView.setSubtitleTextView(subtitleView);
        videoView.setMediaController(controlPanel.getMediaControllerWrapper());

        videoView.setVideoURI(uri);


        // The intent title wins; otherwise the URI's file name is shown and kept in the field for
        // later calls.
        if (TextUtils.isEmpty(title))
            title = IoUtilsKt.extractFileName(uri);
        controlPanel.setFileName(title);
        controlPanel.showCastingNowButton(castController.isCasting());

        // Key events from the view: while locked, the key that would lower the volume moves focus
        // to the unlock button instead.
        videoView.setKeyDownListener(new IjkVideoView.IExtListener() {


            @Override
            public void onControlPanelToggle() {
                if (seekInfoControl != null)
                    seekInfoControl.cancel();
            }

            @Override
            public void onKeyDown() {
                try {
                    if (controlPanel.isLocked()) {
                        findViewById(R.id.unlock).requestFocus();
                        return;
                    }

                    lowerVolume();
                } catch (Throwable e) {
                    MadLogger.Companion.log(e);
                }
            }

            @Override
            public void onKeyUp() {
                raiseVolume();
            }

            @Override
            public void onVolumeDown() {
                lowerVolume();
            }
            public void onVolumeUp() {
                raiseVolume();
            }
            public void onVolumeMute(){muteVolume();}

            public void onSeekKeys(int newPosition, int duration) {
                if (seekInfoControl != null)
                    seekInfoControl.setProgress(newPosition, duration);
            }
        });

        // Start position priority: the intent's pendingSeekPosition is applied once and then
        // cleared, so later preparations use restorePosition; -1 in both means playback starts
        // from the beginning.
        videoView.setOnPreparedListener(mp -> {
            try {
                hideProgress();
                if (pendingSeekPosition != -1) {
                    videoView.seekTo(pendingSeekPosition);
                    pendingSeekPosition = -1;
                } else if (restorePosition != -1) {
                    videoView.seekTo(restorePosition);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });

        // Completion resets stored progress to 0 and returns a completed result before the rating
        // check closes the player.
        videoView.setOnCompletionListener(iMediaPlayer -> {
            currentVideo.setProgress(0);

            videoManager.saveVideoItem(currentVideo);
            setResultPosition(true);
            rateManager.check(settings, this, () -> finish());
        });

        // Any playback error shows a dialog, and dismissing it closes the activity. Returning true
        // reports the error to the player as handled.
        videoView.setOnErrorListener((iMediaPlayer, what, extra) -> {
            SimpleAlertDialog dlg = new SimpleAlertDialog(PlayerActivity.this);
            dlg.setMessage(getString(R.string.error_playback));
            dlg.setPositiveButton(R.string.ok, null);
            dlg.setCancelable(true);
            dlg.setOnDismissListener(dialog -> finish());
            dlg.show();
            return true;
        });

        // Playback starts before preparation finishes; the prepared listener repeats this seek.
        videoView.start();
        if (restorePosition != -1) {
            videoView.seekTo(restorePosition);
        }
        // Routes control panel menu and gesture actions back into this activity.
        controlPanel.setExtEventListener(new IjkPlayerControl.IMediaExtension() {

            @Override
            public void switchToFloatPlayer() {
                // Progress is saved first, because with overlay permission granted the
                // floating-player path finishes this activity.
                saveProgress();
                showFloatPlayerPrompt();
            }

            @Override
            public void changeOrientation() {
                // Marks a manual rotation, which disables setOrientationLock for the rest of this
                // activity's life.
                userRotated = true;
                toggleOrientation();
            }

            @Override
            public void onClickInLockMode() {
                showUnlockButton();
            }

            @Override
            public void onLock() {
                // Locking shows the unlock button briefly, pins the orientation and turns off
                // swipe gestures.
                showUnlockButton();
                infoControl.showMessage(getString(R.string.VideoView_player_locked));
                setOrientationLock(true);
                touchControl.enableTouch(false);
            }

            @Override
            public boolean isSeekable() {
                if (videoView != null) {
                    return videoView.isSeekable();
                }
                return true;
            }

            @Override
            public void onAspectRatioChanged() {
                // The returned id indexes the aspect_ratio string array for the message and is
                // saved in settings.
                int id = videoView.toggleAspectRatio(false, 0);
                infoControl.showMessage(getResources().getStringArray(R.array.aspect_ratio)[id]);
                settings.setAspectId(id);
            }

            @Override
            public void onSubClicked() {
                // Subtitle files need storage permission; on a grant, onRequestPermissionsResult
                // (628) opens the dialog.
                if (!isPermissionsGranted(PlayerActivity.this)) {
                    requestPermission(628);
                    return;
                }

                showSubtitleDialog();

            }

            @Override
            public String getSubtitle() {
                // Reports embed while an embedded track is active, and otherwise the file subtitle
                // the view holds.
                if (videoView.getEmbeddedSubtitleIndex() != -1) {
                    return "embed";
                }
                return videoView.getSubtitle();
            }

            @Override
            public void onVideoRestart() {
                showProgress();
                reloadVideo();
            }

            @Override
            public boolean isCasting() {
                return castController.isCasting();
            }

            @Override
            public void onStartChromeCast() {
                AnalyticsManager.Companion.trackEvent(AnalyticsManager.Companion.getACTION_VIDEO_START_CAST(), "type", "ChromeCast");
                castVideo();
            }

            @Override
            public void onMenuSettings() {
                // Stores the current orientation mode so onResume can detect a change, then opens
                // settings with request 75, handled by onActivityResult.
                previousOrientationMode = settings.getOrientationMode();
                final Intent intent = new Intent(PlayerActivity.this, MainSettingsActivity.class);
                startActivityForResult(intent, 75);
            }

            @Override
            public void closePlayer() {
                setResultPosition(false);
                finish();
            }

            private boolean isStream(Uri uri){
                return !IoUtilsKt.isLocalUri(uri);
            }

            @Override
            public void onStartXCast() {
                // The one-time hint is checked first, and for streams a preparing dialog covers
                // the redirect lookup. The resolved URI is shared with the external cast app; if
                // sharing throws, the dialog is closed and an install hint shown.
                final boolean isVideoStream = isStream(videoUri);
                checkXCastHint(isVideoStream, () -> {
                    if (isVideoStream) {
                        castingDialog = new AlertDialog.Builder(PlayerActivity.this).setMessage(R.string.preparing_message).show();
                    }
                    resolveRedirect(getCastUri(), uri -> {
                        try {
                            AnalyticsManager.Companion.trackEvent(AnalyticsManager.Companion.getACTION_VIDEO_START_CAST(), "type", "CastXCast");
                            UiUtils.shareXCast(PlayerActivity.this, uri);

                            if (castingDialog != null) {
                                castingDialog.dismiss();
                                castingDialog = null;
                            }

                        } catch (Throwable e) {
                            e.printStackTrace();
                            if (castingDialog != null) {
                                castingDialog.dismiss();
                                castingDialog = null;
                            }
                            showCastTvHint();
                        }
                    });
                });
            }

            @Override
            public void onPlayPause(boolean show) {
                changeRectVisibility(show);
            }

            @Override
            public void onChromeCastActivity() {
                castController.openCastActivity();
            }

            @Override
            public void onAllCast() {
                // Hands getCastUri to the external app; any failure shows the matching install
                // hint.
                try {
                    AnalyticsManager.Companion.trackEvent(AnalyticsManager.Companion.getACTION_VIDEO_START_CAST(), "type", "AllCast");
                    UiUtils.shareAllCast(PlayerActivity.this, getCastUri());
                } catch (Throwable e) {
                    e.printStackTrace();
                    showCastAllHint();
                }
            }

            @Override
            public void onLocalCast() {
                // Same flow as onAllCast, with its own app and hint.
                try {
                    AnalyticsManager.Companion.trackEvent(AnalyticsManager.Companion.getACTION_VIDEO_START_CAST(), "type", "LocalCast");
                    UiUtils.shareLocalCast(PlayerActivity.this, getCastUri());
                } catch (Throwable e) {
                    e.printStackTrace();
                    showLocalCastHint();
                }
            }

        });
    }

    /**
     * Applies computeVideoPadding to the control panel: with ROTATION_90 the side padding goes on
     * the right, with any other rotation on the left, and the y padding always goes at the bottom.
     * For example, paddingX 126 at ROTATION_270 gives a left padding of 126. Subtitle padding and
     * swipe margins follow the panel's visibility. Exceptions, including calls before the panel
     * exists, are printed and ignored.
     */
    private void updatePaddingForRotation(int rotation) {

        try {
            // add padding
            Point videoPadding = computeVideoPadding();

            int paddingX = videoPadding.x;
            int paddingY = videoPadding.y;
            if (rotation == Surface.ROTATION_90) {
                if (playerContentView != null) playerContentView.setPadding(0, 0, paddingX, paddingY);

            } else {
                if (playerContentView != null) playerContentView.setPadding(paddingX, 0, 0, paddingY);
            }

            if (playerContentView != null)  playerContentView.requestLayout();

            if (!controlPanel.isShowing()) {
                subtitleView.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.player_subtitle_height_2));
            } else {
                subtitleView.setPadding(0, 0, 0, paddingY + getResources().getDimensionPixelOffset(R.dimen.player_subtitle_height_1));
            }
            updateSwipePanelMargins(controlPanel.isShowing());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The hint appears only for streams and only while the stored flag is unset; the flag is saved
     * before the dialog shows. In every other case the action continues at once through
     * listener.onOk.
     */
    private void checkXCastHint(boolean isVideoStream, final XcastStreamHintDialog.EventListener listener) {
        if (!settings.getXCastHintShown() && isVideoStream) {
            settings.setXCastHintShown(true);
            showXCastHint(listener);
        } else {
            listener.onOk();
        }
    }
}
