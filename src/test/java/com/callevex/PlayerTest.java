/*
 * Robolectric tests that drive the video player through its ways in: a file picked in the library,
 * a network stream URL, a VIEW intent and a SEND intent. They check playback, saved positions,
 * resume modes, the rating prompt and error dialogs. open() starts PlayerActivity from any intent.
 * VideoManager reads back the stored progress, and Settings changes preferences between launches.
 * Launch order within a test matters, because each later launch sees what the earlier one stored.
 */
package com.callevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.callevex.data.VideoManager;
import com.callevex.data.entity.VideoItem;
import com.callevex.ui.activity.MainActivity;
import com.callevex.ui.activity.PlayerActivity;
import com.mad.video.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import tv.danmaku.ijk.IjkVideoView;
import tv.danmaku.ijk.Settings;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Prompt text; tests assert it is absent in resume modes that skip the prompt.
     */
    static final String RESUME = "Resume from where you stopped?";
    static final String ERROR = "This video cannot be played.";

    /**
     * setClass changes the caller's intent in place. This lets an intent recorded from the
     * library, or a bare VIEW or SEND intent, reach the player. The activity is then set up and
     * idled 500 ms before the controller is returned.
     */
    static ActivityController<PlayerActivity> open(Intent intent) {
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent.setClass(Host.app(), PlayerActivity.class)).setup();
        Host.idle(500);
        return c;
    }

    /**
     * Player widget of a PlayerActivity; tests query its playing state and position directly.
     */
    static IjkVideoView video(Activity a) {
        return a.findViewById(R.id.video_view);
    }

    static int progress(Uri uri) {
        return new VideoManager().getVideoItem(uri).getProgress();
    }

    /**
     * Round trip for a local file: pick it in the library, play it, exit with double back so the
     * position is saved, then relaunch under each resume mode.
     */
    @Test
    public void folderVideoPlaysBackSavesPositionAndResumeModesApply() throws Exception {
        Host.grantStorage();
        Uri uri = Uri.fromFile(Host.addVideo("Movies/clip.mp4", 120000));
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle(2000);
        Host.click("Movies");
        Host.click("clip.mp4");
        // Robolectric only records the started intent; open() has to launch it by hand below.
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(uri, intent.getData());

        ActivityController<PlayerActivity> c = open(intent);
        PlayerActivity p = c.get();
        assertTrue(video(p).isPlaying());
        assertNotNull(Host.findText("clip.mp4"));
        // Seek to 30 s. The saved position is then expected between 30000 and 32000 ms, which
        // allows for the time played during the idles before exit.
        video(p).seekTo(30000);
        Host.idle(200);
        // Per the assertions, one press only shows the toast, and a press 600 ms later still does
        // not exit. A press right after the second one does exit.
        p.onBackPressed();
        Host.idle(600);
        assertFalse(p.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        p.onBackPressed();
        assertFalse(p.isFinishing());
        p.onBackPressed();
        assertTrue(p.isFinishing());
        assertFalse(video(p).isPlaying());
        // Exit is expected to store the same position in the database and in the result's
        // "position" extra.
        int saved = progress(uri);
        assertTrue("saved " + saved, saved >= 30000 && saved < 32000);
        assertEquals(saved, shadowOf(p).getResultIntent().getIntExtra("position", -1));
        c.pause().stop().destroy();

        // No resume mode is set yet, so the player waits paused on the prompt until Yes is
        // clicked.
        c = open(new Intent(Intent.ACTION_VIEW, uri));
        assertFalse(video(c.get()).isPlaying());
        Host.click("Yes");
        Host.idle(300);
        assertTrue(video(c.get()).isPlaying());
        assertTrue(video(c.get()).getCurrentPosition() >= saved);
        c.pause().stop().destroy();

        new Settings(Host.app()).setResumeMode(1);
        c = open(new Intent(Intent.ACTION_VIEW, uri));
        assertNull(Host.findText(RESUME));
        assertTrue(video(c.get()).isPlaying());
        assertTrue(video(c.get()).getCurrentPosition() >= saved);
        c.pause().stop().destroy();

        // Mode 2 is expected to start over with no prompt. Under 5000 ms, far below the saved
        // 30000+, shows it did not resume.
        new Settings(Host.app()).setResumeMode(2);
        c = open(new Intent(Intent.ACTION_VIEW, uri));
        assertNull(Host.findText(RESUME));
        assertTrue(video(c.get()).isPlaying());
        assertTrue(video(c.get()).getCurrentPosition() < 5000);
    }

    /**
     * Clicking Open before any URL is typed keeps the dialog up and starts nothing. A registered
     * URL closes it and launches the player.
     */
    @Test
    public void streamUrlFromOpenStreamDialogPlays() {
        Host.grantStorage();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle(1000);
        Host.click("Menu");
        Host.click("Open network stream");
        Host.click("Open");
        assertNotNull(Host.findText("Open network stream"));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        String url = "http://localhost:8554/live/stream.mp4";
        Host.registerMedia(url, 60000);
        EditText field = null;
        // The dialog is not in the activity's layout, so every window root is searched. If no
        // window holds the field, it stays null and setText throws.
        for (View root : Host.windows()) if (root.findViewById(R.id.streamUrl) != null) field = root.findViewById(R.id.streamUrl);
        field.setText(url);
        Host.click("Open");
        assertNull(Host.findText("Open network stream"));
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Uri.parse(url), intent.getData());

        PlayerActivity p = open(intent).get();
        assertTrue(video(p).isPlaying());
        assertNotNull(Host.findText("stream.mp4"));
    }

    @Test
    public void completionResetsProgressAndRateDialogAfterTenMinutes() throws Exception {
        Host.grantStorage();
        Settings settings = new Settings(Host.app());
        settings.setResumeMode(1);
        // Progress 15000 in a 20000 ms clip, with resume mode 1, leaves about 5000 ms to play.
        Uri uri = Uri.fromFile(Host.addVideo("Movies/short.mp4", 20000));
        VideoItem item = new VideoManager().getOrCreateVideo(uri, null);
        item.setProgress(15000);
        item.save();

        ActivityController<PlayerActivity> c = open(new Intent(Intent.ACTION_VIEW, uri));
        assertTrue(video(c.get()).getCurrentPosition() >= 15000);
        // 6000 ms outruns the remaining 5000, so the clip completes. Completion should reset
        // progress to 0, report 100 percent and finish the activity.
        Host.idle(6000);
        assertEquals(0, progress(uri));
        assertEquals(100, shadowOf(c.get()).getResultIntent().getIntExtra("position_percents", -1));
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();

        // Double back is off so that a single press reaches the exit path.
        settings.setDoubleBack(false);
        c = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(Host.addVideo("Movies/long.mp4", 20 * 60000))));
        // Advances the main looper 630 s, past ten minutes, on a 20-minute clip that is still
        // playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(630));
        c.get().onBackPressed();
        Host.idle(300);
        assertFalse(c.get().isFinishing());
        Host.click("Later");
        assertTrue(c.get().isFinishing());
        assertTrue(settings.getRateLaterTime() > 0);
        c.pause().stop().destroy();

        // Right after Later, and after only a short session, back exits with no rating prompt.
        c = open(new Intent(Intent.ACTION_VIEW, uri));
        c.get().onBackPressed();
        Host.idle(300);
        assertNull(Host.findText("Later"));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void playerErrorAndMissingSourceShowErrorDialogThatClosesPlayer() throws Exception {
        Host.grantStorage();
        File file = Host.addVideo("Movies/broken.mp4", 60000);
        // Media info for the file: 60000 ms long with no preparation delay, and an error (what 1,
        // extra 0) scheduled at 2000 ms.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        info.scheduleErrorAtOffset(2000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()), info);

        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        PlayerActivity p = open(send).get();
        assertTrue(video(p).isPlaying());
        assertNull(Host.findText(ERROR));
        Host.idle(2000);
        assertFalse(p.isFinishing());
        Host.click("OK");
        assertTrue(p.isFinishing());

        // SEND with no EXTRA_STREAM shows the error dialog at once.
        p = open(new Intent(Intent.ACTION_SEND)).get();
        assertNotNull(Host.findText(ERROR));
        Host.click("OK");
        assertTrue(p.isFinishing());

        Settings settings = new Settings(Host.app());
        // Moves the first-launch time back two days (2 * 86400000 ms). With source_type sbr, the
        // player is then expected to be finishing right after open().
        settings.setFirstTimeLaunch(settings.getFirstTimeLaunch() - 2 * 86400000L);
        assertTrue(open(new Intent(Intent.ACTION_SEND).putExtra("source_type", "sbr")).get().isFinishing());
    }
}
