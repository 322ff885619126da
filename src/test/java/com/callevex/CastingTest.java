/*
 * Robolectric tests for the player's casting modes. The Google Cast path binds a real CastServer,
 * connects the shadowed session and checks the queued media URL. It then fetches that URL over
 * real HTTP to check whole and ranged answers, and finally stops casting to see the session end
 * and the server shut down. The other modes are checked for their install prompts, for the mode
 * stored in Settings, and for the check marks in both the settings screen and the player's cast
 * popup. The stream mode runs against a local HTTP server that redirects, and the shared intent
 * must carry the redirected address.
 */
package com.callevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;

import com.callevex.component.casting.CastServer;
import com.callevex.component.casting.casty.ExpandedControlsActivity;
import com.callevex.ui.activity.MainActivity;
import com.callevex.ui.activity.MainSettingsActivity;
import com.callevex.ui.activity.PlayerActivity;
import com.callevex.ui.activity.SettingsCastActivity;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.mad.video.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import tv.danmaku.ijk.Settings;

@RunWith(RobolectricTestRunner.class)
public class CastingTest {
    /**
     * Both servers are fields so tearDown can stop whichever one a test started, even when an
     * assertion fails part way.
     */
    CastServer server;
    HttpServer web;

    @After
    public void tearDown() {
        if (server != null) server.stopServer();
        if (web != null) web.stop(0);
        // Ending the shared session keeps the CastContext singleton from carrying a connection
        // into the next test.
        CastContext.getSharedInstance(Host.app()).getSessionManager().endCurrentSession(true);
        Host.idle(100);
    }

    /**
     * Opens the player's cast popup and picks a mode by its visible label; the idles let the popup
     * appear and the choice's dialogs or session start before the caller asserts.
     */
    static void castMode(Activity player, String mode) {
        player.findViewById(R.id.control_cast).performClick();
        Host.idle(300);
        Host.click(mode);
        Host.idle(500);
    }

    /**
     * Looks for the ImageView in the activity and then in every window, such as a popup, and
     * returns the drawable resource it was built from, so check marks are compared by resource id.
     */
    static int markOf(Activity activity, int id) {
        View v = activity.findViewById(id);
        // Assignment happens only while v is still null, so the first window holding the id wins.
        for (View root : Host.windows()) if (v == null) v = root.findViewById(id);
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * Calls the supplier once, then retries up to 100 times with 100 ms idles between calls, about
     * ten seconds of looper time; it returns null if no value ever came.
     */
    static <T> T await(Supplier<T> value) {
        T result = value.get();
        for (int i = 0; result == null && i < 100; i++, result = value.get()) Host.idle(100);
        return result;
    }

    static HttpURLConnection get(String query, String range) throws Exception {
        // The cast server is expected on port 8080 of the loopback address that the Wi-Fi shadow
        // reports.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/?" + query).openConnection();
        // With a null range no Range header is sent, so the server answers with the whole file.
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    static byte[] body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void chromecastConnectsServesFileQueuesItAndEnds() throws Exception {
        // A zero duration scale makes animators finish at once, so fades on the casting views are
        // done before alpha or visibility is read.
        ValueAnimator.setDurationScale(0);
        Host.grantStorage();
        File file = Host.addVideo("Movies/c.mp4", 60000);
        byte[] data = new byte[5000];
        // Because 7 is odd, i*7 as a byte differs for any two indices fewer than 256 apart, so a
        // range served from a slightly wrong offset shows different bytes.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The reported Wi-Fi address is loopback, so the URL the cast server builds points back at
        // this machine.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(Host.app().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        server = Robolectric.buildService(CastServer.class).create().get();
        // Binding to CastServer is routed to this already-created instance, so the player uses the
        // same object the test later stops and inspects.
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(new ComponentName(Host.app(), CastServer.class), server.onBind(new Intent()));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main activity is started and sent to the background, then brought back later to
        // check its casting indicator.
        main.pause().stop();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        Host.idle(500);
        castMode(player.get(), "Cast to TV");

        CastSession session = CastContext.getSharedInstance(Host.app()).getSessionManager().getCurrentCastSession();
        assertTrue(session.isConnected());
        await(() -> session.getRemoteMediaClient().getCurrentItem());
        // The content id is the server address plus the absolute path's String.hashCode, so the
        // server finds the file by that hash rather than by its path.
        assertEquals("http://127.0.0.1:8080?hash=" + file.getAbsolutePath().hashCode(),
                session.getRemoteMediaClient().getCurrentItem().getMedia().getContentId());
        assertEquals("video/mp4", session.getRemoteMediaClient().getCurrentItem().getMedia().getContentType());
        assertTrue(session.getRemoteMediaClient().isPlaying());
        assertEquals(View.VISIBLE, player.get().findViewById(R.id.control_casting_now).getVisibility());
        // Starting the cast also opens the expanded controls; that intent is kept so the activity
        // can be built from it later.
        Intent expanded = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ExpandedControlsActivity.class.getName(), expanded.getComponent().getClassName());

        String hash = "hash=" + file.getAbsolutePath().hashCode();
        // The inclusive range 100 to 1099 is 1000 bytes and is answered with 206 Partial Content.
        HttpURLConnection part = get(hash, "bytes=100-1099");
        assertEquals(206, part.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(data, 100, 1100), body(part));
        // An open-ended range from 4000 runs to the last byte, giving the final 1000 of 5000
        // bytes.
        assertArrayEquals(Arrays.copyOfRange(data, 4000, 5000), body(get(hash, "bytes=4000-")));
        // A suffix range of 500 means the last 500 bytes, offsets 4500 to 4999.
        assertArrayEquals(Arrays.copyOfRange(data, 4500, 5000), body(get(hash, "bytes=-500")));
        HttpURLConnection whole = get(hash, null);
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(data, body(whole));
        // Putting a 1 before the hash digits gives a hash that matches no served file, so the
        // answer is 404.
        assertEquals(404, get("hash=1" + hash.substring(5), null).getResponseCode());

        // With the player destroyed and the main activity back in front, the indicator shows
        // because the session is still connected.
        player.pause().stop().destroy();
        main.restart().start().resume();
        Host.idle(300);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.casting).getVisibility());

        ExpandedControlsActivity controls = Robolectric.buildActivity(ExpandedControlsActivity.class, expanded).setup().get();
        // Stopping from the expanded controls ends the session, finishes that activity and hides
        // the main indicator, whose alpha reads 1 because animations complete at once.
        Host.click("Stop casting");
        assertTrue(controls.isFinishing());
        assertNull(CastContext.getSharedInstance(Host.app()).getSessionManager().getCurrentCastSession());
        assertEquals(View.INVISIBLE, main.get().findViewById(R.id.casting).getVisibility());
        assertEquals(1f, main.get().findViewById(R.id.casting).getAlpha(), 0f);
        Intent command;
        // The shadow only queues service starts, so each command addressed to CastServer is
        // delivered by hand; that is how the stop request reaches the server.
        while ((command = shadowOf(Host.app()).getNextStartedService()) != null) {
            if (command.getComponent().getClassName().equals(CastServer.class.getName())) server.onStartCommand(command, 0, 1);
        }
        // server.server is the HTTP server inside the service; it must be down, and the service
        // must have stopped itself.
        assertFalse(server.server.isAlive());
        assertTrue(shadowOf(server).isStoppedBySelf());
    }

    @Test
    public void otherModesShowInstallHintsAndTheModeIsKept() throws Exception {
        Host.grantStorage();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(Host.addVideo("Movies/c.mp4", 60000)))).setup().get();
        Host.idle(500);
        // The labels follow the stored mode order, so label i stores cast mode i+1 and shows the
        // matching install prompt; mode 0 is Google Cast.
        String[] modes = {"Share to a casting app", "Share to a local casting app", "Stream to XCast"};
        int[] hints = {R.string.cast_all_gplay_hint, R.string.cast_local_gplay_hint, R.string.cast_to_tv_gplay_hint};
        for (int i = 0; i < 3; i++) {
            castMode(player, modes[i]);
            assertEquals(i + 1, new Settings(player).getCastMode());
            assertNotNull(Host.findText(player.getString(hints[i])));
            // Cancelling the prompt must start no activity.
            Host.click(player.getString(R.string.cancel));
            assertNull(shadowOf(Host.app()).getNextStartedActivity());
        }
        // Cancelled install prompts do not count as the streaming hint having been shown.
        assertFalse(new Settings(player).getXCastHintShown());

        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        settings.findViewById(R.id.casting_container).performClick();
        SettingsCastActivity screen = Robolectric.buildActivity(SettingsCastActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The settings screen opens with the last chosen mode, 3 from the loop, already checked.
        assertEquals(R.drawable.ic_cast_check_on, markOf(screen, R.id.check_xcast));
        // Picking a row moves the check and stores mode 2 at once, and the player's popup opened
        // afterwards shows the same stored mode.
        screen.findViewById(R.id.localcast_item).performClick();
        assertEquals(R.drawable.ic_cast_check_on, markOf(screen, R.id.check_localcast));
        assertEquals(R.drawable.ic_cast_check_off, markOf(screen, R.id.check_xcast));
        assertEquals(2, new Settings(player).getCastMode());

        player.findViewById(R.id.control_cast).performClick();
        Host.idle(300);
        assertEquals(R.drawable.ic_cast_check_on, markOf(player, R.id.check_localcast));
        assertEquals(R.drawable.ic_cast_check_off, markOf(player, R.id.check_chromecast));
    }

    @Test
    public void xcastOnAStreamHintsOnceAndSharesTheRedirectedAddress() throws Exception {
        // Port 0 takes any free port. The handler redirects /a.mp4 to /b.mp4 with 302 and answers
        // every other path with 200 and no body.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/a.mp4")) ex.getResponseHeaders().add("Location", "/b.mp4");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/a.mp4") ? 302 : 200, -1);
            ex.close();
        });
        web.start();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        // Only the original address is registered with the media shadow, because the player opens
        // that one.
        Host.registerMedia(base + "/a.mp4", 60000);
        // A receiver entry for http video view intents gives the stream mode a target app; its
        // class name is checked on the shared intent.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "cast.video.screenmirroring.casttotv";
        app.activityInfo.name = "Receiver";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://test.mp4"), "video/*"), app);

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/a.mp4"))).setup().get();
        Host.idle(500);
        String hint = "To stream this video, open it in the XCast app on your TV device and keep this player open.";
        // Two rounds: the hint dialog shows only the first time while the flag stays set, and both
        // rounds share the address reached after the redirect without leaving a preparing message
        // up.
        for (int i = 0; i < 2; i++) {
            castMode(player, "Stream to XCast");
            assertEquals(i == 0, Host.findText(hint) != null);
            assertTrue(new Settings(player).getXCastHintShown());
            if (i == 0) Host.click("OK");
            // The share waits for the redirect to be resolved over the network, so the test polls
            // for the started activity.
            Intent shared = await(() -> shadowOf(Host.app()).getNextStartedActivity());
            assertEquals(base + "/b.mp4", shared.getDataString());
            assertEquals("Receiver", shared.getComponent().getClassName());
            assertNull(Host.findText(player.getString(R.string.preparing_message)));
        }
    }
}
