/*
 * Robolectric tests for app start-up and for the storage permission gate in front of the library.
 * The first test fills two metadata tables inside one ActiveAndroid transaction and runs
 * KiwiApp.onCreate again. It checks which table is wiped and that the first-launch time survives.
 * The second answers MainActivity's permission request through answer(), covering a cancelled
 * request, a denial, a later grant, and a launch with storage already granted.
 */
package com.callevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.callevex.data.VideoManager;
import com.callevex.data.entity.GalleryVideoItem;
import com.callevex.data.entity.VideoItem;
import com.callevex.ui.activity.MainActivity;
import com.callevex.ui.fragment.LibraryFragment;
import com.mad.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import tv.danmaku.ijk.Settings;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startKeepsFirstLaunchAndWipesOnlyOverfullMetaTables() {
        KiwiApp app = (KiwiApp) Host.app();
        assertSame(app.getApplicationContext(), KiwiApp.appContext);
        Settings settings = new Settings(app);
        long first = settings.getFirstTimeLaunch();
        assertTrue(first > 0 && first <= System.currentTimeMillis());
        ActiveAndroid.beginTransaction();
        // i runs 0 to 1000, so 1001 VideoItem rows are created. Only the 1000 GalleryVideoItem
        // rows with i below 1000 are saved.
        for (int i = 0; i <= 1000; i++) {
            new VideoManager().getOrCreateVideo(Uri.parse("file:///v" + i + ".mp4"), null);
            GalleryVideoItem item = new GalleryVideoItem();
            item.setUri("/g" + i + ".mp4");
            if (i < 1000) item.save();
        }
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();

        // After a second onCreate, the 1001-row video table is empty and the 1000-row gallery
        // table is intact. This fits a table being wiped once it holds more than 1000 rows.
        app.onCreate();
        assertEquals(0, new Select().from(VideoItem.class).execute().size());
        assertEquals(1000, new Select().from(GalleryVideoItem.class).execute().size());
        assertEquals(first, settings.getFirstTimeLaunch());
    }

    /**
     * Checks that the request asks only for WRITE_EXTERNAL_STORAGE under code 625, then replies.
     * Null sends no data, as with a cancelled request; otherwise the grant or denial goes back in
     * the same extras the request used.
     */
    static void answer(MainActivity activity, Integer result) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no permission request", started);
        Intent request = started.intent;
        assertEquals(625, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        Intent data = result == null ? null : new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        Host.idle(300);
    }

    @Test
    public void storagePermissionDeniedShowsStickyAlertGrantedShowsLibrary() {
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(denied.getSupportFragmentManager().findFragmentById(R.id.frgmContainer));
        // With no reply data the alert appears and ignores back; only Cancel closes the activity.
        answer(denied, null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(Host.findText("The app needs storage access to find your videos."));
        alert.onBackPressed();
        assertTrue(alert.isShowing());
        Host.click("Cancel");
        assertTrue(denied.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(main, PackageManager.PERMISSION_DENIED);
        // Grant permission is expected to start a new request, which answer() then finds and
        // grants.
        Host.click("Grant permission");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Host.grantStorage();
        answer(main, PackageManager.PERMISSION_GRANTED);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frgmContainer) instanceof LibraryFragment);

        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With storage already granted, no request starts and the library shows at once.
        assertNull(shadowOf(granted).getNextStartedActivityForResult());
        assertTrue(granted.getSupportFragmentManager().findFragmentById(R.id.frgmContainer) instanceof LibraryFragment);
    }
}
