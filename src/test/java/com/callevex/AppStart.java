package com.callevex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.callevex.ui.activity.MainActivity;
import com.callevex.ui.activity.PlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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
                Host.registerMedia(target.getAbsolutePath(), durationMs);
                Host.registerMedia(Uri.fromFile(target).toString(), durationMs);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.grantStorage();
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
            Host.registerMedia(uri.toString(), duration);
            if (new File(play).exists()) Host.registerMedia(new File(play).getAbsolutePath(), duration);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).setClass(app, PlayerActivity.class);
            activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        } else {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        Host.idle(Long.getLong("app.seconds", 3L) * 1000);

        System.out.print(Host.shownTexts());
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
