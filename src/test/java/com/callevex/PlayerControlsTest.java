/*
 * Tests PlayerActivity's controls on a two-minute clip: play and pause, seek bar and D-pad
 * seeking, volume keys and a vertical swipe, and the info overlay that reports them. It also
 * covers screen lock, aspect cycling and its persistence, orientation, the decoder menu, the
 * settings request and the result left on close. play() builds the player from a VIEW intent, so
 * every test starts from a playing video. click and Host.idle advance the main looper, so posted
 * UI work and overlay timeouts run. info returns the overlay's text only while it is visible, so
 * null means it has hidden.
 */
package com.callevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callevex.ui.activity.MainSettingsActivity;
import com.callevex.ui.activity.PlayerActivity;
import com.callevex.ui.view.InfoControl;
import com.callevex.ui.view.SeekInfoControl;
import com.mad.video.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import tv.danmaku.ijk.IjkVideoView;
import tv.danmaku.ijk.Settings;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    PlayerActivity p;
    IjkVideoView video;

    @Before
    public void play() throws Exception {
        Host.grantStorage();
        // 120000 ms is two minutes, shown later as 2:00 total time.
        Uri uri = Uri.fromFile(Host.addVideo("Movies/clip.mp4", 120000));
        p = Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW, uri).setClass(Host.app(), PlayerActivity.class)).setup().get();
        Host.idle(500);
        video = p.findViewById(R.id.video_view);
        assertTrue(video.isPlaying());
    }

    void click(int id) {
        p.findViewById(id).performClick();
        Host.idle(200);
    }

    String info() {
        InfoControl control = p.findViewById(R.id.infoContainer);
        return control.getVisibility() == View.VISIBLE ? control.getTextView().getText().toString() : null;
    }

    /**
     * isShown is true only if the view and every ancestor are visible.
     */
    boolean shown(int id) {
        return p.findViewById(id).isShown();
    }

    void touch(View v, int action, float x, float y) {
        // Down time and event time are both the current uptime, and the event is recycled after
        // dispatch.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void playPauseSeekAndVolumeKeysAndSwipe() {
        assertTrue(shown(R.id.control_panel));
        click(R.id.control_play);
        assertFalse(video.isPlaying());
        assertEquals("Play", ((TextView) p.findViewById(R.id.control_play)).getText().toString());
        assertFalse(shown(R.id.rect_ad_container));
        click(R.id.control_play);
        assertTrue(video.isPlaying());
        assertEquals("Pause", ((TextView) p.findViewById(R.id.control_play)).getText().toString());

        SeekBar bar = p.findViewById(R.id.control_seek);
        // Progress 500 must land at 60 s, half of the 120 s clip, so the bar spans 0 to 1000 here;
        // the check allows 1 s of error.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        Host.idle(100);
        assertTrue(Math.abs(video.getCurrentPosition() - 60000) < 1000);
        // A D-pad right press moves 10 s forward, from 60000 to about 70000 ms.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.idle(100);
        assertTrue(Math.abs(video.getCurrentPosition() - 70000) < 1000);
        assertTrue(shown(R.id.seek_info));
        assertEquals("2:00", ((TextView) p.findViewById(R.id.total_time_text)).getText().toString());

        AudioManager audio = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // From one below maximum, volume up reaches the maximum, and the overlay shows the new
        // level.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(String.valueOf(max), info());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Volume down at zero stays at zero.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Host.idle(2000);
        // The overlay hides on its own within 2 s.
        assertNull(info());

        View swipe = p.findViewById(R.id.touch_control);
        float h = swipe.getHeight();
        touch(swipe, MotionEvent.ACTION_DOWN, 100, h * 0.9f);
        touch(swipe, MotionEvent.ACTION_MOVE, 100, h * 0.7f);
        // Dragging up from 90% to 30% of the control's height raises the volume from 0 to more
        // than 4.
        touch(swipe, MotionEvent.ACTION_MOVE, 100, h * 0.3f);
        touch(swipe, MotionEvent.ACTION_UP, 100, h * 0.3f);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue("volume " + volume, volume > 4);
        assertEquals(String.valueOf(volume), info());
        Host.idle(2000);
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.idle(2000);
        // After the overlays have shown several times, each animator must hold exactly one update
        // listener, read from ValueAnimator's private field, so showing again does not add
        // listeners.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(((InfoControl) p.findViewById(R.id.infoContainer)).getAnimator(), "mUpdateListeners")).size());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(((SeekInfoControl) p.findViewById(R.id.seek_info)).getAnimator(), "mUpdateListeners")).size());
    }

    @Test
    public void lockAspectOrientationMenuAndClose() {
        click(R.id.control_lock);
        assertFalse(shown(R.id.control_panel));
        assertTrue(shown(R.id.unlock));
        assertEquals("Screen locked", info());
        // 3.5 s after locking, the unlock button hides; a touch then brings back only the unlock
        // button, not the panel.
        Host.idle(3500);
        assertFalse(shown(R.id.unlock));
        touch(p.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 50, 50);
        assertTrue(shown(R.id.unlock));
        assertFalse(shown(R.id.control_panel));
        click(R.id.unlock);
        assertFalse(shown(R.id.unlock));
        assertTrue(shown(R.id.control_panel));

        click(R.id.control_aspect);
        assertEquals("Fill", info());
        click(R.id.control_aspect);
        assertEquals("Stretch", info());
        // Two presses go through Fill to Stretch, which is stored as aspect id 2.
        assertEquals(2, new Settings(p).getAspectId());

        click(R.id.control_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());

        click(R.id.control_menu);
        Host.click("Decoder");
        ListView list = null;
        for (View root : Host.windows()) if (root.findViewById(R.id.list) != null) list = root.findViewById(R.id.list);
        // Picks the second decoder entry; playback must continue past 1 s after the switch.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Host.idle(500);
        assertEquals(1, new Settings(p).getDecoder());
        assertTrue(video.isPlaying());
        assertTrue(video.getCurrentPosition() > 1000);

        click(R.id.control_menu);
        Host.click("Settings");
        ShadowActivity.IntentForResult settings = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(MainSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // The settings screen is started for a result, with request code 75.
        assertEquals(75, settings.requestCode);

        click(R.id.control_close);
        assertTrue(p.isFinishing());
        // Closing finishes the activity with the playback position in the result extra.
        assertTrue(shadowOf(p).getResultIntent().getIntExtra("position", -1) > 1000);

        p = Robolectric.buildActivity(PlayerActivity.class, p.getIntent()).setup().get();
        Host.idle(500);
        click(R.id.control_aspect);
        // A new player starts from the stored Stretch, so the next press gives 16:9.
        assertEquals("16:9", info());
    }
}
