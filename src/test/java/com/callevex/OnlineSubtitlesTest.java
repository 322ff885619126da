/*
 * Drives the player's online subtitle dialog against a local OpenSubtitles server that serves .srt
 * files from a temp folder. It covers login, title suggestions, search, download, the recent list
 * and logout, and separately checks that an interrupted LoadTask cleans up its file. setUp writes
 * the subtitle files, starts the server, stores its url in Settings and opens PlayerActivity on a
 * registered 10-minute video; tearDown stops the server after each test. Dialogs live in their own
 * windows, so view searches every window, and await steps the looper until a condition holds.
 */
package com.callevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.callevex.data.entity.MovieSuggestion;
import com.callevex.ui.activity.PlayerActivity;
import com.callevex.ui.activity.WebviewActivity;
import com.callevex.util.LoadTask;
import com.mad.video.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import opensubtitles.server.OpenSubtitlesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.danmaku.ijk.Settings;

@RunWith(RobolectricTestRunner.class)
public class OnlineSubtitlesTest {
    private OpenSubtitlesServer server;
    private File folder;
    private PlayerActivity player;
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        folder = Files.createTempDirectory("subs").toFile();
        // One cue from 0:00 to 9:00, so its text is on screen as soon as the downloaded file is
        // applied to the 600000 ms video.
        String cue = "1\n00:00:00,000 --> 00:09:00,000\n%s\n\n";
        Files.writeString(new File(folder, "Big Buck Bunny (2008).eng.srt").toPath(), String.format(cue, "Hello rabbit"));
        Files.writeString(new File(folder, "Big Buck Bunny (2008).fre.srt").toPath(), String.format(cue, "Bonjour lapin"));
        Files.writeString(new File(folder, "Sintel.eng.srt").toPath(), String.format(cue, "Dragon"));
        // Port 0 lets the system pick a free port, and url() then gives the address stored below.
        // The last argument holds the user and password that the successful login uses.
        server = new OpenSubtitlesServer("127.0.0.1", 0, folder, "anna:secret");
        server.start();
        settings = new Settings(Host.app());
        // The url is stored before the player is built, so the dialog talks to this server.
        settings.setOpenSubtitlesUrl(server.url());
        Host.grantStorage();
        File video = Host.addVideo("Movies/bunny.mp4", 600000);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(video)).setClass(Host.app(), PlayerActivity.class);
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Host.idle(1000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openDialog() {
        player.findViewById(R.id.control_subtitles).performClick();
        Host.idle(300);
        Host.click("Search online (OpenSubtitles)");
    }

    /**
     * Returns the first shown view with this id, searching windows oldest first. The activity's
     * own findViewById would not reach dialog windows.
     */
    private static View view(int id) {
        for (View root : Host.windows()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    /**
     * Waits at most 100 steps of 100 ms, ten virtual seconds, then fails if the condition still
     * does not hold.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Host.idle(100);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Clears earlier toasts first so a stale identical one cannot pass. The awaited toast must
     * therefore come from work that finishes after this call.
     */
    private static void awaitToast(int text) {
        ShadowToast.reset();
        String wanted = Host.app().getString(text);
        await(() -> wanted.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void login(String user, String password) {
        ((EditText) view(R.id.userName)).setText(user);
        ((EditText) view(R.id.etPassword)).setText(password);
        view(R.id.login).performClick();
    }

    private void search(String title, int language) {
        ((Spinner) view(R.id.languages_spinner)).setSelection(language);
        // A null title keeps what the field already shows, such as a picked suggestion.
        if (title != null) ((AutoCompleteTextView) view(R.id.searchView)).setText(title);
        Host.idle(100);
        view(com.kiwi.video.player.R.id.search).performClick();
    }

    @Test
    public void loginSearchDownloadShowAndLogout() {
        openDialog();
        login("", "");
        // Empty fields are rejected at once, without waiting on the server, so the toast is
        // checked directly.
        assertEquals(Host.app().getString(R.string.alert_empty_user), ShadowToast.getTextOfLatestToast());

        login("anna", "wrong");
        awaitToast(R.string.alert_wrong_user);
        assertNotNull(view(R.id.login_container));
        // A refused login leaves the login form open and stores no token.
        assertEquals("", settings.getOpenSubtitleToken());

        login("anna", "secret");
        await(() -> view(R.id.search_container) != null);
        assertFalse(settings.getOpenSubtitleToken().isEmpty());
        assertNotNull(Host.findText("Log out"));
        Host.click(Host.app().getString(R.string.cancel));

        openDialog();
        await(() -> view(R.id.search_container) != null);
        // With a stored token, the dialog skips the login form.
        assertNull(view(R.id.login_container));

        // A title typed after a picked suggestion is searched without the suggestion's year
        AutoCompleteTextView title = (AutoCompleteTextView) view(R.id.searchView);
        title.setText("bunn");
        await(() -> title.getAdapter().getCount() == 1);
        title.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Typing Sintel after picking the Bunny suggestion must search for Sintel; with spinner
        // index 9 the server finds none.
        search("Sintel", 9);
        awaitToast(R.string.alert_no_subtitles);
        assertNotNull(view(R.id.search_container));

        search("Sintel", 0);
        await(() -> view(R.id.sublist_container) != null);
        // Deleting the server's file after it was listed makes the download fail.
        assertTrue(new File(folder, "Sintel.eng.srt").delete());
        ((ListView) view(com.kiwi.video.player.R.id.subtitle_list)).performItemClick(null, 0, 0);
        awaitToast(R.string.alert_sub_download_error);
        Host.click("New search");

        title.setText("bunn");
        await(() -> title.getAdapter().getCount() == 1 && "Big Buck Bunny 2008".equals(((MovieSuggestion) title.getAdapter().getItem(0)).getTitle()));
        title.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The suggestion's title carries the year, but picking it fills the field without it.
        assertEquals("Big Buck Bunny", title.getText().toString());
        search(null, 9);
        await(() -> view(R.id.sublist_container) != null);
        ListView list = (ListView) view(com.kiwi.video.player.R.id.subtitle_list);
        assertEquals(1, list.getAdapter().getCount());
        // Searching the picked title with index 9 yields just the .fre file.
        assertEquals("Big Buck Bunny (2008).fre.srt", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        awaitToast(R.string.alert_sub_download_success);
        File saved = new File(Host.app().getExternalFilesDir(null), "subtitles/Big Buck Bunny (2008).fre.srt");
        assertTrue(saved.isFile());
        TextView subtitle = player.findViewById(R.id.subtitle);
        // The downloaded cue text reaches the player's subtitle view.
        await(() -> "Bonjour lapin".contentEquals(subtitle.getText()));

        openDialog();
        await(() -> view(R.id.search_container) != null);
        Host.click("Previously downloaded");
        ListView recent = (ListView) view(com.kiwi.video.player.R.id.subtitle_list);
        // The recent list holds absolute paths, while its row shows only the file name.
        assertEquals(saved.getAbsolutePath(), recent.getAdapter().getItem(0));
        assertNotNull(Host.findText(saved.getName()));

        Host.click("Log out");
        assertNotNull(view(R.id.login_container));
        assertNull(view(R.id.search_container));
        // Logging out clears the stored token and brings back the login form.
        assertEquals("", settings.getOpenSubtitleToken());
        Host.click("Sign up");
        Intent next = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void cancelledDownloadClosesAndDeletesItsFile() throws Exception {
        File source = new File(folder, "big.zip"), target = new File(folder, "copy.zip");
        // 1 << 20 is 1048576 zero bytes, copied from a file: URI.
        Files.write(source.toPath(), new byte[1 << 20]);
        LoadTask task = new LoadTask(source.toURI().toString(), target.getPath(), null);
        task.start();
        Thread.sleep(200);
        task.interrupt();
        // join waits until the task's thread has ended, so its cleanup is done before the checks.
        task.join();
        assertFalse(target.exists());
        // On Linux, each entry in /proc/self/fd is a symlink to a file this process holds open.
        // None may point at the source or target, and an entry closed between listing and reading
        // throws and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String link = Files.readSymbolicLink(fd.toPath()).toString();
                assertFalse(link, link.startsWith(source.getPath()) || link.startsWith(target.getPath()));
            } catch (IOException closedMeanwhile) {
            }
        }
    }
}
