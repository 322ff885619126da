/*
 * Robolectric tests for the settings screens and for how their results travel back to the library
 * and the player. These screens are started for result. next() checks the recorded start and its
 * request code, open() builds the child from that same intent, and handBack() passes the child's
 * result code and intent to the parent. One test walks MainActivity through MainSettingsActivity
 * and its sub-screens to see when the library is rebuilt. Another checks each screen's stored
 * values and flags, and the third checks how PlayerActivity reacts to need_restart and
 * need_recreate.
 */
package com.callevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.callevex.data.VideoManager;
import com.callevex.data.entity.VideoItem;
import com.callevex.ui.activity.MainActivity;
import com.callevex.ui.activity.MainSettingsActivity;
import com.callevex.ui.activity.PlayerActivity;
import com.callevex.ui.activity.SettingsCastActivity;
import com.callevex.ui.activity.SettingsGalleryActivity;
import com.callevex.ui.activity.SettingsPlayerActivity;
import com.callevex.ui.activity.SettingsSubtitleActivity;
import com.mad.video.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import tv.danmaku.ijk.IjkVideoView;
import tv.danmaku.ijk.Settings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Consumes the next start-for-result recorded on from, so each start can be fetched only once.
     * If nothing was started, the null record fails with a NullPointerException.
     */
    static IntentForResult next(Activity from, Class<?> to, int requestCode) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(to.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /**
     * Built from the recorded intent, so the child sees exactly the extras its parent sent.
     */
    static <T extends Activity> T open(Class<T> type, IntentForResult started) {
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /**
     * Delivers from's result code and intent to to under the original request, then idles 1500 ms
     * so work the result triggers can run before assertions.
     */
    static void handBack(Activity from, Activity to, IntentForResult started) {
        shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Host.idle(1500);
    }

    /**
     * The library is rebuilt only when the settings chain reports a gallery change. A pass that
     * changes nothing leaves the new Clips folder hidden. A pass through Gallery shows it and
     * applies the ignored folder.
     */
    @Test
    public void settingsResultRescansLibraryOnlyWhenGalleryChanged() throws Exception {
        Host.grantStorage();
        Host.addVideo("Movies/a.mp4", 60000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(1500);
        assertNotNull(Host.findText("Movies"));
        // Added after the first scan, so Clips can only appear after a rescan.
        Host.addVideo("Clips/b.mp4", 60000);

        Host.click("Menu");
        Host.click("Settings");
        // Request code 33 is expected for every settings screen started from MainActivity or
        // MainSettingsActivity.
        IntentForResult toSettings = next(main, MainSettingsActivity.class, 33);
        MainSettingsActivity settingsScreen = open(MainSettingsActivity.class, toSettings);
        Host.click("Player");
        SettingsPlayerActivity player = open(SettingsPlayerActivity.class, next(settingsScreen, SettingsPlayerActivity.class, 33));
        // An unchanged player screen gives RESULT_CANCELED. The main screen then reports
        // need_restart false; the default of true makes a missing extra fail.
        player.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        settingsScreen.onBackPressed();
        assertFalse(shadowOf(settingsScreen).getResultIntent().getBooleanExtra("need_restart", true));
        handBack(settingsScreen, main, toSettings);
        // No rescan, so the folder added after launch is still absent.
        assertNull(Host.findText("Clips"));

        Host.click("Menu");
        Host.click("Settings");
        toSettings = next(main, MainSettingsActivity.class, 33);
        settingsScreen = open(MainSettingsActivity.class, toSettings);
        Host.click("Player");
        IntentForResult toPlayer = next(settingsScreen, SettingsPlayerActivity.class, 33);
        player = open(SettingsPlayerActivity.class, toPlayer);
        // A notch change is a player change, not a gallery one. Its result reaches settingsScreen
        // before Gallery is opened.
        Host.click("Notch area");
        Host.click("Draw into cutout");
        player.onBackPressed();
        handBack(player, settingsScreen, toPlayer);
        Host.click("Gallery");
        IntentForResult toGallery = next(settingsScreen, SettingsGalleryActivity.class, 33);
        SettingsGalleryActivity gallery = open(SettingsGalleryActivity.class, toGallery);
        Host.click("Ignore .nomedia files");
        assertTrue(new Settings(main).getIgnoreNoMedia());
        // A cached video row and a subtitles folder are created here. This lets Clear media cache
        // be seen removing every VideoItem row and that folder. mkdirs returns true only if the
        // folder did not exist yet.
        new VideoManager().getOrCreateVideo(Uri.parse("file:///x.mp4"), null);
        File subtitles = new File(main.getExternalFilesDir(null), "subtitles");
        assertTrue(subtitles.mkdirs());
        Host.click("Clear media cache");
        assertTrue(new Select().from(VideoItem.class).execute().isEmpty());
        assertFalse(subtitles.exists());
        // The first pick is cancelled. Only the second pick, confirmed with OK, is expected to
        // store Movies, shown as "Movies; " with a trailing separator.
        Host.click("Ignored folders");
        Host.click("Movies");
        Host.click("Cancel");
        Host.click("Ignored folders");
        Host.click("Movies");
        Host.click("OK");
        Host.idle(500);
        assertEquals("Movies; ", text(gallery, R.id.ignored_folders_value));
        gallery.onBackPressed();
        handBack(gallery, settingsScreen, toGallery);
        settingsScreen.onBackPressed();
        // After the gallery change, the main screen is expected to return RESULT_OK with
        // need_recreate true.
        assertEquals(Activity.RESULT_OK, shadowOf(settingsScreen).getResultCode());
        assertTrue(shadowOf(settingsScreen).getResultIntent().getBooleanExtra("need_recreate", false));
        handBack(settingsScreen, main, toSettings);
        // Handing that back to MainActivity rescans: Clips now shows, and the ignored Movies is
        // gone.
        assertNotNull(Host.findText("Clips"));
        assertNull(Host.findText("Movies"));
    }

    /**
     * A ClassCastException if the view is not a TextView; a NullPointerException if the id is
     * absent.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Resource id of the drawable the ImageView shows, read through its shadow, so a test can tell
     * which check icon is displayed.
     */
    static int mark(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Each screen writes its choice to Settings and updates its own label. The player screen
     * reports both flags after a notch change, and the subtitle screen stores its size only on
     * pause.
     */
    @Test
    public void screensKeepTheirValuesAndReportNotchChange() {
        Settings settings = new Settings(Host.app());
        SettingsPlayerActivity player = Robolectric.buildActivity(SettingsPlayerActivity.class).setup().get();
        // Ask is the label expected when no resume mode is stored.
        assertEquals("Ask", text(player, R.id.resume_value));
        Host.click("Resume playback");
        Host.click("Always resume");
        // Always resume is mode 1; Portrait below is orientation mode 2.
        assertEquals(1, settings.getResumeMode());
        assertEquals("Always resume", text(player, R.id.resume_value));
        Host.click("Orientation");
        Host.click("Portrait");
        assertEquals(2, settings.getOrientationMode());
        Host.click("Press back twice to exit");
        assertFalse(settings.getDoubleBack());
        Host.click("Notch area");
        Host.click("Draw into cutout");
        assertEquals(1, settings.getNotchMode());
        player.onBackPressed();
        Intent result = shadowOf(player).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(result.getBooleanExtra("need_restart", false) && result.getBooleanExtra("need_recreate", false));

        // From size 2, two decreases leave the label at "1". Settings keeps 2 until pause() stores
        // the shown value.
        settings.setSubtitleSize(2);
        ActivityController<SettingsSubtitleActivity> subtitles = Robolectric.buildActivity(SettingsSubtitleActivity.class).setup();
        subtitles.get().findViewById(R.id.sub_dec).performClick();
        subtitles.get().findViewById(R.id.sub_dec).performClick();
        assertEquals("1", text(subtitles.get(), R.id.subtitle_size_val));
        assertEquals(2, settings.getSubtitleSize());
        subtitles.pause();
        assertEquals(1, settings.getSubtitleSize());

        SettingsCastActivity cast = Robolectric.buildActivity(SettingsCastActivity.class).setup().get();
        // Chromecast is checked before any choice is made.
        assertEquals(R.drawable.ic_cast_check_on, mark(cast, R.id.check_chromecast));
        // The local casting app is cast mode 2, and the check icon moves from the Chromecast row
        // to the local row.
        Host.click("Share to a local casting app");
        assertEquals(2, settings.getCastMode());
        assertEquals(R.drawable.ic_cast_check_off, mark(cast, R.id.check_chromecast));
        assertEquals(R.drawable.ic_cast_check_on, mark(cast, R.id.check_localcast));
    }

    /**
     * A settings result with need_restart alone is handled in place. Adding need_recreate replaces
     * the activity.
     */
    @Test
    public void playerSettingsResultReloadsOrRecreatesPlayer() throws Exception {
        Host.grantStorage();
        Uri uri = Uri.fromFile(Host.addVideo("Movies/a.mp4", 60000));
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, uri).setClass(Host.app(), PlayerActivity.class)).setup();
        PlayerActivity player = controller.get();
        // 2500 ms of playback, so the checks below can require at least 2000 ms.
        Host.idle(2500);
        Host.click("Menu");
        Host.click("Settings");
        // From the player, settings is started with request code 75, not 33.
        IntentForResult toSettings = next(player, MainSettingsActivity.class, 75);

        // need_restart alone keeps the same instance and its position. The stored progress is
        // expected to be -1 afterwards, so nothing is saved on this path.
        shadowOf(player).receiveResult(toSettings.intent, Activity.RESULT_OK, new Intent().putExtra("need_restart", true));
        Host.idle(500);
        assertSame(player, controller.get());
        assertTrue(((IjkVideoView) player.findViewById(R.id.video_view)).getCurrentPosition() >= 2000);
        assertEquals(-1, (int) new VideoManager().getVideoItem(uri).getProgress());

        // With need_recreate the controller holds a new instance. The progress of at least 2000 ms
        // is expected in the database by then.
        shadowOf(player).receiveResult(toSettings.intent, Activity.RESULT_OK, new Intent().putExtra("need_restart", true).putExtra("need_recreate", true));
        Host.idle(1000);
        assertNotSame(player, controller.get());
        assertTrue(new VideoManager().getVideoItem(uri).getProgress() >= 2000);
    }
}
