package com.callevex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's part for tests and the start: permissions, media on storage, the main looper, windows. */
public class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Registers a video's duration with the MediaPlayer and MediaMetadataRetriever shadows. */
    public static void registerMedia(String source, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    /** Writes a video file under external storage (e.g. "Movies/a.mp4") and registers it by path and file uri. */
    public static File addVideo(String relativePath, int durationMs) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        registerMedia(file.getAbsolutePath(), durationMs);
        registerMedia(Uri.fromFile(file).toString(), durationMs);
        return file;
    }

    /** Runs the main looper in steps of 100 ms while background threads get real time. */
    public static void idle(long virtualMs) {
        for (long t = 0; t < virtualMs; t += 100) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The root views of every window shown: activities, dialogs and popups, oldest first. */
    public static List<View> windows() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            roots.add(global.getRootView(name));
        }
        return roots;
    }

    static void collect(View view, List<TextView> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The texts shown in every window, one per line. */
    public static String shownTexts() {
        StringBuilder sb = new StringBuilder();
        for (View root : windows()) {
            List<TextView> views = new ArrayList<>();
            collect(root, views);
            for (TextView v : views) sb.append(v.getText()).append('\n');
        }
        return sb.toString();
    }

    /** The shown view with exactly this text, in the newest window that has one; null when none. */
    public static TextView findText(String text) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<TextView> views = new ArrayList<>();
            collect(roots.get(i), views);
            for (TextView v : views) if (v.getText().toString().equals(text)) return v;
        }
        return null;
    }

    /** Clicks the shown view with this text (or its clickable parent) and lets the looper run. */
    public static void click(String text) {
        View view = findText(text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\" in:\n" + shownTexts());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(300);
    }
}
