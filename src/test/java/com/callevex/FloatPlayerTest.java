/*
 * Robolectric tests for the popup player service. One path starts in the full-screen player,
 * passes the overlay-permission prompt, and hands playback to the popup at the saved position. It
 * then drives play, pause and seek from the popup window and returns to full screen. The other
 * path starts the service directly with three items and checks skipping, moving on when an item
 * completes, muting, keep-screen-on updates and closing. Commands reach FloatPlayerService as
 * started-service intents with a cmd extra; the helpers take these from the shadow queue and
 * deliver them by hand.
 */
package com.callevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.callevex.component.float_player.FloatPlayerService;
import com.callevex.data.VideoManager;
import com.callevex.ui.activity.PlayerActivity;
import com.mad.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import tv.danmaku.ijk.IjkVideoView;

@RunWith(RobolectricTestRunner.class)
public class FloatPlayerTest {

    /**
     * Finds the popup's window by a view only it holds, the fullscreen button; null means the
     * popup is gone.
     */
    static View floatRoot() {
        for (View root : Host.windows()) if (root.findViewById(R.id.fullscreen) != null) return root;
        return null;
    }

    /**
     * Takes the video view as video_root's first child each time it is called, instead of keeping
     * one reference.
     */
    static IjkVideoView video(View root) {
        return (IjkVideoView) ((ViewGroup) root.findViewById(R.id.video_root)).getChildAt(0);
    }

    /**
     * Takes the next queued service start and asserts that it targets the popup service with the
     * given cmd, so a command sent out of order fails here.
     */
    static Intent nextService(String cmd) {
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        assertEquals(FloatPlayerService.class.getName(), intent.getComponent().getClassName());
        assertEquals(cmd, intent.getStringExtra("cmd"));
        return intent;
    }

    /**
     * Builds a real service from the intent, runs one start command, and idles so the popup window
     * and playback can start.
     */
    static FloatPlayerService start(Intent intent) {
        FloatPlayerService service = Robolectric.buildService(FloatPlayerService.class, intent).create().startCommand(0, 1).get();
        Host.idle(500);
        return service;
    }

    /**
     * The foreground notification's text carries the current item's name, which the tests use to
     * tell which item is playing.
     */
    static String title(FloatPlayerService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void popupTakesOverAtPositionPlaysPausesSeeksAndReturnsToFullScreen() throws Exception {
        Host.grantStorage();
        Uri uri = Uri.fromFile(Host.addVideo("Movies/a.mp4", 60000));
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        // Opening the full-screen player first sends a stop command to any running popup.
        nextService("stop");
        // Five seconds of playback should leave a saved position of at least 4000 ms.
        Host.idle(5000);
        player.get().findViewById(R.id.control_menu).performClick();
        Host.idle(300);
        Host.click("Popup player");
        // Without overlay permission, choosing the popup asks for it and opens the system overlay
        // settings instead of starting the service.
        assertNotNull(Host.findText(Host.app().getString(R.string.alert_enable_float)));
        Host.click(Host.app().getString(R.string.ok));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(Host.app()).getNextStartedActivity().getAction());
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // Once permission is granted, the pause and resume round trip, as on return from settings,
        // hands over to the popup: the activity finishes and saves its progress.
        ShadowSettings.setCanDrawOverlays(true);
        player.pause().resume();
        Host.idle(600);
        assertTrue(player.get().isFinishing());
        int saved = new VideoManager().getOrCreateVideo(uri, "").getProgress();
        assertTrue("saved " + saved, saved >= 4000);
        player.pause().stop().destroy();
        FloatPlayerService service = start(nextService("play"));

        View root = floatRoot();
        IjkVideoView video = video(root);
        assertEquals("a.mp4", title(service));
        // Without an explicit position the popup sits at the top centre.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((WindowManager.LayoutParams) root.getLayoutParams()).gravity);
        // With a single item the skip-forward button is hidden.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.fast_forward).getVisibility());
        assertTrue(video.isPlaying());
        assertTrue(video.getCurrentPosition() >= saved);

        root.findViewById(R.id.pause_play).performClick();
        assertFalse(video.isPlaying());
        root.findViewById(R.id.pause_play).performClick();
        assertTrue(video.isPlaying());

        SeekBar bar = root.findViewById(R.id.seek_bar);
        // As the assertion below shows, 500 on the bar seeks to 30000 of the 60000 ms, half way;
        // the upper bound allows the clock up to a second of play.
        bar.setProgress(500);
        // The seek happens in the stop-tracking callback, which setProgress alone does not fire,
        // so it is called directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Host.idle(100);
        assertTrue(video.getCurrentPosition() >= 30000 && video.getCurrentPosition() < 31000);

        // Going back to full screen removes the window, stops the service, saves the progress and
        // launches the player for the same URI.
        root.findViewById(R.id.fullscreen).performClick();
        Host.idle(100);
        assertNull(floatRoot());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent full = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(uri, full.getData());
        int kept = new VideoManager().getOrCreateVideo(uri, "").getProgress();
        assertTrue("kept " + kept, kept >= 30000);

        PlayerActivity back = Robolectric.buildActivity(PlayerActivity.class, full).setup().get();
        Host.idle(300);
        // The reopened player asks whether to resume, and answering yes continues from the kept
        // position.
        Host.click(Host.app().getString(R.string.yes));
        Host.idle(300);
        assertTrue(((IjkVideoView) back.findViewById(R.id.video_view)).getCurrentPosition() >= kept);
    }

    @Test
    public void itemsSkipCompleteSoundKeepScreenAndClose() throws Exception {
        Host.grantStorage();
        Uri[] uris = {Uri.fromFile(Host.addVideo("Movies/a.mp4", 3000)), Uri.fromFile(Host.addVideo("Movies/b.mp4", 4000)),
                Uri.fromFile(Host.addVideo("Movies/c.mp4", 5000))};
        ShadowSettings.setCanDrawOverlays(true);
        // Starting at index 1 plays b.mp4 in the bottom-right corner; since an item comes before
        // it, the rewind button is visible.
        FloatPlayerService.startFloatPlayer(Host.app(), uris, 1, FloatPlayerService.POSITION_BOTTOM_RIGHT);
        FloatPlayerService service = start(nextService("play"));
        View root = floatRoot();
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((WindowManager.LayoutParams) root.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, root.findViewById(R.id.fast_rewind).getVisibility());
        assertEquals("b.mp4", title(service));
        // Keep-screen-on is off because it defaults to false in Settings.
        assertFalse(root.getKeepScreenOn());

        // Muting keeps playback going, and the steps below show it carries over to the next item.
        root.findViewById(R.id.sound).performClick();
        Host.idle(300);
        assertFalse(video(root).isAudioEnabled());
        assertTrue(video(root).isPlaying());

        root.findViewById(R.id.fast_rewind).performClick();
        Host.idle(300);
        assertEquals("a.mp4", title(service));
        assertFalse(video(root).isAudioEnabled());
        // A second rewind on the first item restarts it instead of wrapping, so the title stays
        // a.mp4 and the position is near 0.
        root.findViewById(R.id.fast_rewind).performClick();
        Host.idle(300);
        assertEquals("a.mp4", title(service));
        assertTrue(video(root).getCurrentPosition() < 1000);
        // Once a.mp4's 3000 ms run out, b.mp4 of 4000 ms starts playing on its own.
        Host.idle(3200);
        assertEquals(4000, video(root).getDuration());
        assertTrue(video(root).isPlaying());

        root.findViewById(R.id.fast_forward).performClick();
        Host.idle(300);
        assertEquals("c.mp4", title(service));
        // Skipping forward on the last item stays on c.mp4, whose duration is 5000.
        root.findViewById(R.id.fast_forward).performClick();
        Host.idle(300);
        assertEquals(5000, video(root).getDuration());

        new tv.danmaku.ijk.Settings(Host.app()).setKeepScreenInFloat(true);
        // updateKeepSettings only queues an upd command; delivering it applies the new keep-screen
        // flag to the open window.
        FloatPlayerService.updateKeepSettings(Host.app());
        service.onStartCommand(nextService("upd"), 0, 2);
        assertTrue(root.getKeepScreenOn());

        // Close removes the window, stops the service and drops its foreground notification.
        root.findViewById(R.id.close).performClick();
        Host.idle(100);
        assertNull(floatRoot());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());

        FloatPlayerService.startFloatPlayer(Host.app(), uris, 0, FloatPlayerService.POSITION_TOP);
        service = start(nextService("play"));
        // Starting at index 0 at the top, four seconds outlast a.mp4's 3000 ms, so b.mp4 is
        // playing when full screen is chosen. Its progress is saved, while the finished a.mp4 is
        // stored at 0.
        Host.idle(4000);
        assertEquals("b.mp4", title(service));
        floatRoot().findViewById(R.id.fullscreen).performClick();
        assertEquals(uris[1], shadowOf(Host.app()).getNextStartedActivity().getData());
        assertTrue(new VideoManager().getVideoItem(uris[1]).getProgress() >= 500);
        assertEquals(0, (int) new VideoManager().getVideoItem(uris[0]).getProgress());
    }
}
