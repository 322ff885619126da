/*
 * Helpers shared by the UI tests, plus tests of the library scan. The tests check which folders on
 * primary and removable storage are listed, with what counts and in what order. They also check
 * how a refresh drops removed folders, how list mode survives a restart, and how gallery settings
 * hide folders and clear cached data. start builds MainActivity and waits in scanned for its
 * progress view to go away. open follows the intent the last activity fired, and back hands a
 * finished child's result to its parent before waiting for the rescan.
 */
package com.callevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.callevex.data.VideoManager;
import com.callevex.ui.activity.MainActivity;
import com.callevex.ui.activity.MainSettingsActivity;
import com.callevex.ui.activity.SettingsGalleryActivity;
import com.mad.video.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Walks only shown, non-empty TextViews of the activity's own window, depth first, so dialogs
     * and popups are left out, unlike Host.shownTexts. One text per line lets tests match a label
     * followed by its count.
     */
    static String texts(Activity a) {
        List<TextView> views = new ArrayList<>();
        Host.collect(a.getWindow().getDecorView(), views);
        StringBuilder sb = new StringBuilder();
        for (TextView v : views) sb.append(v.getText()).append('\n');
        return sb.toString();
    }

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        scanned(main);
        return main;
    }

    /**
     * The first 300 ms lets the scan start and show progress. After that it waits up to 500 steps
     * of 100 ms while progress stays visible, and a layout without a progress view gets only the
     * first wait.
     */
    static void scanned(Activity a) {
        Host.idle(300);
        View progress = a.findViewById(R.id.progress);
        for (int i = 0; i < 500 && progress != null && progress.getVisibility() == View.VISIBLE; i++) Host.idle(100);
    }

    static boolean grid(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.galleryView)).getLayoutManager() instanceof GridLayoutManager;
    }

    /**
     * Takes the next started intent from the shadow, checks that it targets the expected class,
     * and builds that activity from the same intent so its extras reach it.
     */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The shadows do not pass the child's result on by themselves, so its result code and intent
     * are fed to the parent by hand; then the parent gets time to rescan.
     */
    static void back(Activity child, Activity parent) {
        child.onBackPressed();
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        scanned(parent);
    }

    /**
     * No public call starts a refresh, so the private listener field is read by reflection and
     * called as a swipe would. This depends on that field name inside SwipeRefreshLayout.
     */
    static void swipe(View layout) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    @Test
    public void scanListsVideoFoldersParentsFirstDropsGoneOnesAndKeepsListMode() throws Exception {
        Host.grantStorage();
        Host.addVideo("Movies/a.mp4", 1000);
        // The upper-case extension must still count, so Movies shows 2.
        Host.addVideo("Movies/b.MKV", 1000);
        File trip = Host.addVideo("Movies/Trip/c.avi", 1000).getParentFile();
        new File(Environment.getExternalStorageDirectory(), "Docs").mkdirs();
        new File(Environment.getExternalStorageDirectory(), "Docs/readme.txt").createNewFile();
        File card = new File(Host.app().getCacheDir(), "card");
        new File(card, "Clips").mkdirs();
        // The card is a removable volume inside the cache dir; d.webm is empty and unregistered,
        // yet it is still counted under Clips.
        new File(card, "Clips/d.webm").createNewFile();
        shadowOf(Host.app().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("card", card, "SD", UserHandle.getUserHandleForUid(0), "mounted").setIsRemovable(true).build());

        MainActivity main = start();
        String shown = texts(main);
        assertTrue(shown, shown.contains("Local files\n"));
        assertTrue(shown, shown.contains("Movies\n2\n"));
        assertTrue(shown, shown.contains("Trip\n1\n"));
        assertTrue(shown, shown.contains("Clips\n1\n"));
        // Trip sits inside Movies and must be listed after its parent.
        assertTrue(shown, shown.indexOf("Movies") < shown.indexOf("Trip"));
        // Docs holds only a text file, so it is not listed.
        assertFalse(shown, shown.contains("Docs"));
        assertTrue(grid(main));

        new File(trip, "c.avi").delete();
        trip.delete();
        // Trip's files are deleted before the refresh, so the rescan must drop it.
        swipe(main.findViewById(R.id.swipeLayout));
        scanned(main);
        shown = texts(main);
        assertTrue(shown, shown.contains("Movies\n2\n"));
        assertFalse(shown, shown.contains("Trip"));

        main.findViewById(R.id.grid_list).performClick();
        Host.idle(500);
        assertFalse(grid(main));
        assertTrue(texts(main), texts(main).contains("Movies\n2 videos\n"));

        MainActivity again = start();
        assertFalse(grid(again));
        // A new activity starts in list mode, so the choice was stored, and a count of one reads
        // as 1 video.
        assertTrue(texts(again), texts(again).contains("Clips\n1 video\n"));
    }

    @Test
    public void gallerySettingsSkipNomediaIgnoreFoldersAndClearCache() throws Exception {
        Host.grantStorage();
        File a = Host.addVideo("Movies/a.mp4", 1000);
        Host.addVideo("Movies/Trip/c.mov", 1000);
        Host.addVideo("Hidden/h.mp4", 1000);
        // A mixed-case .NoMedia marker; Hidden stays listed until the setting below is toggled.
        new File(a.getParentFile().getParentFile(), "Hidden/.NoMedia").createNewFile();
        Uri uri = Uri.fromFile(a);
        // Caches an entry for a.mp4 and writes a subtitle file, so clearing the media cache has
        // something to remove.
        new VideoManager().getOrCreateVideo(uri, null);
        File subs = new File(Host.app().getExternalFilesDir(null), "subtitles/x");
        subs.mkdirs();
        new File(subs, "x.srt").createNewFile();

        MainActivity main = start();
        String shown = texts(main);
        assertTrue(shown, shown.contains("Hidden\n1\n") && shown.contains("Trip\n1\n"));

        main.findViewById(R.id.menu).performClick();
        Host.idle(300);
        Host.click("Settings");
        MainSettingsActivity settings = open(main, MainSettingsActivity.class);
        settings.findViewById(R.id.gallery_container).performClick();
        SettingsGalleryActivity gallery = open(settings, SettingsGalleryActivity.class);

        gallery.findViewById(R.id.clear_media_cache_container).performClick();
        assertEquals("Media cache cleared", ShadowToast.getTextOfLatestToast());
        assertNull(new VideoManager().getVideoItem(uri));
        assertFalse(subs.getParentFile().exists());

        gallery.findViewById(R.id.ignore_no_media_check).performClick();
        gallery.findViewById(R.id.ignore_container).performClick();
        Host.idle(300);
        Host.click("Trip");
        Host.click("OK");
        TextView ignored = gallery.findViewById(R.id.ignored_folders_value);
        for (int i = 0; i < 500 && ignored.length() == 0; i++) Host.idle(100);
        // Ignored folders are shown as names, each followed by a semicolon and a space.
        assertEquals("Trip; ", ((TextView) gallery.findViewById(R.id.ignored_folders_value)).getText().toString());

        back(gallery, settings);
        back(settings, main);
        shown = texts(main);
        assertTrue(shown, shown.contains("Movies\n1\n"));
        assertFalse(shown, shown.contains("Trip"));
        // Back on the main list after the rescan, both the ignored folder and the marked one are
        // gone.
        assertFalse(shown, shown.contains("Hidden"));

        gallery = Robolectric.buildActivity(SettingsGalleryActivity.class).setup().get();
        // A fresh settings screen reads the same ignored list, so it was persisted.
        assertEquals("Trip; ", ((TextView) gallery.findViewById(R.id.ignored_folders_value)).getText().toString());
    }
}
