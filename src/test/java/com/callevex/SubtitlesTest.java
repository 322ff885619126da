/*
 * Robolectric tests for subtitles in the player: files found by a folder scan, the timing shift,
 * the choice kept across a relaunch, disabling, and the embedded-track popup. setUp writes
 * subtitle files in several formats and encodings across external storage, plus one in the app's
 * own subtitles folder. pick() opens the folder browser, enters a folder and chooses a file. at()
 * seeks and returns the text on screen, so each check is one seek and one read. The folder counts
 * asserted depend on exactly the files setUp writes.
 */
package com.callevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.callevex.data.entity.TrackInfoWrapper;
import com.callevex.ui.activity.PlayerActivity;
import com.callevex.ui.view.EmbeddedSubPopupView;
import com.mad.video.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tv.danmaku.ijk.IjkVideoView;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {

    private static final String BROKEN = "The subtitle file could not be read.";
    private File video;
    /**
     * Set by open(); after a relaunch it points at the newest player.
     */
    private PlayerActivity player;

    /**
     * Creates dir if needed and writes text as UTF-8, replacing any file of that name.
     */
    static void write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
    }

    @Before
    public void setUp() throws Exception {
        Host.grantStorage();
        video = Host.addVideo("Movies/clip.mp4", 60000);
        File root = Environment.getExternalStorageDirectory(), subs = new File(root, "Subs");
        // Cues at 1000–2500 and 3200–4000 ms. The second start uses a dot instead of a comma, and
        // the italic tags are expected to be stripped.
        write(subs, "a.srt", "1\n00:00:01,000 --> 00:00:02,500\n<i>Café</i> déjà vu\n\n"
                + "2\n00:00:03.200 --> 00:00:04,000\nLine one\nLine two\n");
        // Begins with a byte order mark and has a two-line NOTE block and a cue id. The first cue,
        // 1000–2500 ms, carries cue settings, entities and bold tags; the second runs 3000–4000
        // ms.
        write(subs, "b.vtt", "\uFEFFWEBVTT\n\nNOTE not shown\nstill a note\n\nid-1\n"
                + "00:01.000 --> 00:02.500 align:start position:10%\nTom &amp; Jerry <b>&lt;3</b>\n\n"
                + "00:00:03.000 --> 00:00:04.000\nsecond\n");
        // The Comment line spans 0–9000 ms but is expected never to show. The Dialogue line,
        // 1000–2500 ms, holds override tags and a \N break.
        write(subs, "c.ass", "[Script Info]\nScriptType: v4.00+\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Comment: 0,0:00:00.00,0:00:09.00,Default,,0,0,0,,hidden\n"
                + "Dialogue: 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,{\\i1}Hi{\\i0}, there\\Nnext\n");
        // The Text field itself contains a comma; it is expected back whole as "a, b" at 3000–4000
        // ms.
        write(subs, "d.ssa", "[Events]\nFormat: Start, End, Style, Text\nDialogue: 0:00:03.00,0:00:04.00,Default,a, b\n");
        // The first line sets 25 fps, so frames 25–50 run 1000–2000 ms, and | splits the lines.
        write(subs, "e.sub", "{1}{1}25\n{25}{50}{y:i}First|second\n");
        // No rate line. Text absent at 9700 ms and shown at 10600 ms fits a 24 fps default, where
        // frame 240 is 10000 ms.
        write(subs, "f.sub", "{240}{264}Default rate\n");
        // Stored as windows-1251 bytes rather than UTF-8; the text is still expected to display
        // correctly.
        Files.write(new File(subs, "g.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nЮля, открой дверь.\n".getBytes("windows-1251"));
        // Valid SRT content under a .txt name, left out of the count of 7 for Subs.
        write(subs, "notes.txt", "1\n00:00:01,000 --> 00:00:02,500\nx\n");
        File deep = new File(root, "Other/Deep");
        write(deep, "broken.srt", "no timing here\n");
        write(deep, "nohead.vtt", "00:01.000 --> 00:02.000\nx\n");
        // Upper-case extension, still counted among Deep's 3 files.
        write(deep, "x.SRT", "1\n00:00:01,000 --> 00:00:02,000\nx\n");
        // Under Android/data; the folder list must not show pkg.
        write(new File(root, "Android/data/pkg"), "y.srt", "1\n00:00:01,000 --> 00:00:02,000\nx\n");
        // Reached through Previously downloaded, not through the folder scan.
        write(new File(Host.app().getExternalFilesDir(null), "subtitles"), "recent.srt", "1\n00:00:05,000 --> 00:00:06,000\nRecent\n");
    }

    ActivityController<PlayerActivity> open() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(video)).setClass(Host.app(), PlayerActivity.class);
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = c.get();
        Host.idle(500);
        return c;
    }

    void subtitles() {
        player.findViewById(R.id.control_subtitles).performClick();
        Host.idle(300);
    }

    /**
     * Clicks through the ListView, because a click on the row view alone would not reach the item
     * listener. Assumes the row's direct parent is the ListView.
     */
    void pickRow(String text) {
        TextView row = Host.findText(text);
        assertNotNull(text + " in:\n" + Host.shownTexts(), row);
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        Host.idle(300);
    }

    void folders() {
        subtitles();
        Host.click("Open from a folder");
        // Polls up to 50 times 100 ms for both folders to be listed. It does not fail if they
        // never appear.
        for (int i = 0; i < 50 && (Host.findText("Deep") == null || Host.findText("Subs") == null); i++) Host.idle(100);
    }

    void pick(String folder, String file) {
        folders();
        Host.click(folder);
        pickRow(file);
    }

    String at(int ms) {
        ((IjkVideoView) player.findViewById(R.id.video_view)).seekTo(ms);
        Host.idle(300);
        return ((TextView) player.findViewById(R.id.subtitle)).getText().toString();
    }

    @Test
    public void folderScanPickShiftKeepAndDisable() {
        ActivityController<PlayerActivity> c = open();
        folders();
        String shown = Host.shownTexts();
        // Each folder is listed as its name then its subtitle count: 7 in Subs and 3 in Deep.
        assertTrue(shown, shown.contains("Subs\n7\n") && shown.contains("Deep\n3\n"));
        assertFalse(shown, shown.contains("pkg") || shown.contains("Movies"));
        Host.click("Subs");
        pickRow("a.srt");

        // a.srt's cues run 1000–2500 and 3200–4000 ms, so 500 and 2600 fall in gaps.
        assertEquals("", at(500));
        assertEquals("Café déjà vu", at(1100));
        assertEquals("", at(2600));
        assertEquals("Line one\nLine two", at(3300));

        subtitles();
        Host.click("Timing");
        // +1 s delays every cue by 1000 ms. The first cue then runs 2000–3500, so 1100 is blank
        // and 2600 shows it.
        Host.click("+1 s");
        ShadowDialog.getLatestDialog().onBackPressed();
        Host.idle(300);
        assertEquals("", at(1100));
        assertEquals("Café déjà vu", at(2600));

        at(500);
        c.pause().stop().destroy();
        c = open();
        IjkVideoView view = player.findViewById(R.id.video_view);
        // Waits up to about 5 s for the subtitle to reload. Text at 2600 shows both the file and
        // the +1 s offset were kept.
        for (int i = 0; i < 50 && view.getSubtitle() == null; i++) Host.idle(100);
        assertEquals("Café déjà vu", at(2600));

        // A file without timing shows the error, and Cancel keeps the previous subtitles and
        // offset.
        pick("Deep", "broken.srt");
        assertNotNull(Host.findText(BROKEN));
        Host.click("Cancel");
        assertEquals("Café déjà vu", at(2600));

        at(2000);
        subtitles();
        // Disabling clears the cue on screen at once, and nothing shows at either cue time
        // afterwards.
        Host.click("Disable subtitles");
        assertEquals("", ((TextView) player.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("", at(2600));
        assertEquals("", at(1100));

        subtitles();
        Host.click("Search online (OpenSubtitles)");
        Host.click("Previously downloaded");
        pickRow("recent.srt");
        // recent.srt's cue runs 5000–6000 ms and shows at 5100, so the earlier +1 s offset no
        // longer applies.
        assertEquals("Recent", at(5100));
    }

    @Test
    public void formatRulesThroughThePlayer() {
        open();
        pick("Subs", "b.vtt");
        // Entities decoded and tags dropped; 2600 is past the cue's end at 2500.
        assertEquals("Tom & Jerry <3", at(1100));
        assertEquals("", at(2600));
        assertEquals("second", at(3100));

        pick("Subs", "c.ass");
        assertEquals("Hi, there\nnext", at(1100));
        // At 5000 ms only the Comment line would cover, and nothing shows.
        assertEquals("", at(5000));
        pick("Subs", "d.ssa");
        assertEquals("a, b", at(3100));

        pick("Subs", "g.srt");
        assertEquals("Юля, открой дверь.", at(1100));

        pick("Subs", "e.sub");
        // At 25 fps, frames 25–50 span 1000–2000 ms.
        assertEquals("First\nsecond", at(1100));
        assertEquals("", at(2100));
        pick("Subs", "f.sub");
        assertEquals("", at(9700));
        assertEquals("Default rate", at(10600));

        // A VTT without its WEBVTT header counts as unreadable.
        pick("Deep", "nohead.vtt");
        assertNotNull(Host.findText(BROKEN));
    }

    @Test
    public void embeddedTrackPopupShownAgainWithFewerTracks() {
        open();
        EmbeddedSubPopupView popup = new EmbeddedSubPopupView(player);
        List<Integer> picked = new ArrayList<>();
        EmbeddedSubPopupView.ItemSelectionListener listener = (selected, title) -> picked.add(selected);
        View anchor = player.findViewById(R.id.control_subtitles);
        // Rows are labelled by list position and language. The listener gets the number given to
        // the wrapper (5 here), not the row position 1.
        popup.show(anchor, List.of(new TrackInfoWrapper(() -> "eng", 3, false), new TrackInfoWrapper(() -> "fre", 5, false)), listener);
        Host.idle(100);
        pickRow("Subtitle 1 - fre");
        popup.show(anchor, List.of(new TrackInfoWrapper(() -> "ger", 4, false)), listener);
        Host.idle(100);
        // One row after the second show; entries left over from the first call would make it two.
        assertEquals(1, ((ListView) popup.findViewById(R.id.list)).getCount());
        assertNotNull(Host.findText("Subtitle 0 - ger"));
        popup.cancel();
        Host.idle(100);
        // Cancel reports -1 after the earlier pick of 5.
        assertEquals(List.of(5, -1), picked);
    }
}
