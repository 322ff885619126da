package com.callevex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.callevex.ui.activity.MainActivity;
import com.callevex.ui.activity.PlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tv.danmaku.ijk.Settings;

/**
 * The app's start in its host, Robolectric (see README): KiwiApp from the manifest, then MainActivity,
 * or PlayerActivity for -Dapp.play=FILE|URL. It does the host's part only: storage permission
 * granted, the videos of -Dapp.videos=DIR copied to external storage, each video's duration
 * (-Dapp.duration=MS, default 60000) registered with the MediaPlayer and MediaMetadataRetriever
 * shadows, and -Dapp.opensubtitles=URL set as the subtitle server. It lets the main looper run for
 * -Dapp.seconds (default 3), prints the texts shown in the app's windows and writes
 * target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static void registerMedia(String source, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    static void copyVideos(File from, File to, int durationMs) throws Exception {
        to.mkdirs();
        File[] files = from.listFiles();
        if (files == null) return;
        for (File f : files) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                copyVideos(f, target, durationMs);
            } else {
                Files.copy(f.toPath(), target.toPath());
                registerMedia(target.getAbsolutePath(), durationMs);
                registerMedia(Uri.fromFile(target).toString(), durationMs);
            }
        }
    }

    /** Runs the main looper in steps of 100 ms while background threads get real time. */
    static void idle(long virtualMs) throws InterruptedException {
        for (long t = 0; t < virtualMs; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void printTexts(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        int duration = Integer.getInteger("app.duration", 60000);
        String videos = System.getProperty("app.videos");
        if (videos != null) {
            copyVideos(new File(videos), new File(Environment.getExternalStorageDirectory(), new File(videos).getName()), duration);
        }
        String server = System.getProperty("app.opensubtitles");
        if (server != null) {
            new Settings(app).setOpenSubtitlesUrl(server);
        }
        String play = System.getProperty("app.play");
        Activity activity;
        if (play != null) {
            Uri uri = new File(play).exists() ? Uri.fromFile(new File(play)) : Uri.parse(play);
            registerMedia(uri.toString(), duration);
            if (new File(play).exists()) registerMedia(new File(play).getAbsolutePath(), duration);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).setClass(app, PlayerActivity.class);
            activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        } else {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        idle(Long.getLong("app.seconds", 3L) * 1000);

        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            System.out.println("== window " + name);
            printTexts(windows.getRootView(name), "  ");
        }
        View decor = activity.getWindow().getDecorView();
        try {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start-screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("no screenshot: " + e);
        }
    }
}
