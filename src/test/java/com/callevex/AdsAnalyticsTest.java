/*
 * Robolectric tests for ad display and analytics. They check that the main ad button and the
 * player's rectangle ad slot stay hidden, and that each player launch logs one page-opened event
 * tagged with its source. They also check that the player interstitial loader reports only a
 * time-out when its tier requests have not answered within its timer.
 */
package com.callevex;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.callevex.data.ads.Ad;
import com.callevex.data.ads.inner.InnerAd;
import com.callevex.ui.activity.MainActivity;
import com.callevex.ui.activity.PlayerActivity;
import com.flurry.android.FlurryAgent;
import com.mad.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsTest {

    @Test
    public void noAdsShowAndPlayerLaunchesAreTrackedWithSourceType() throws Exception {
        // The shadow agent keeps its events in a static list shared across tests, so it is cleared
        // before the events are counted.
        FlurryAgent.loggedEvents.clear();
        Host.grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets any delayed ad work run before the button's visibility is read.
        Host.idle(500);
        assertEquals(View.GONE, main.findViewById(R.id.adButton).getVisibility());

        Uri uri = Uri.fromFile(Host.addVideo("Movies/a.mp4", 60000));
        Intent view = new Intent(Intent.ACTION_VIEW, uri).setClass(Host.app(), PlayerActivity.class);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, view).setup().get();
        Host.idle(1500);
        Host.click("Pause");
        assertNotNull(Host.findText("Play"));
        assertEquals(View.GONE, player.findViewById(R.id.rect_ad_container).getVisibility());
        // Full opacity shows that the video view was never faded for an ad.
        assertEquals(1f, player.findViewById(R.id.video_view).getAlpha(), 0f);

        Host.registerMedia("http://localhost/v.mp4", 60000);
        // Creating the activity is enough to log the event. An explicit source_type extra wins
        // over the file URI, and an http URI with no extra is logged as stream, so the three
        // events appear in launch order.
        Robolectric.buildActivity(PlayerActivity.class, new Intent(view).putExtra("source_type", "sbr")).create();
        Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/v.mp4")).setClass(Host.app(), PlayerActivity.class)).create();
        assertEquals("[ACTION_VIDEO_PAGE_OPENED {sourceType=local}, ACTION_VIDEO_PAGE_OPENED {sourceType=sbr}, ACTION_VIDEO_PAGE_OPENED {sourceType=stream}]",
                FlurryAgent.loggedEvents.toString());
        // Each event is also written once under the FlurryAgent log tag, so the log count matches
        // the three events.
        assertEquals(3, ShadowLog.getLogsForTag("FlurryAgent").size());
    }

    @Test
    public void interstitialTimeOutIsTheLastCallbackWhileTiersStillFail() throws Exception {
        final List<String> calls = new ArrayList<>();
        InnerAd ad = new InnerAd(Host.app());
        ad.loadPlayerInterstitial(new Ad.AdInterstitialListener() {
            @Override public void onLoad() { calls.add("onLoad"); }
            @Override public void onFail() { calls.add("onFail"); }
            @Override public void onTimeOut() { calls.add("onTimeOut"); }
            @Override public void onDismissed() { calls.add("onDismissed"); }
        }, false, 0);
        // The ten-second timer runs on real time while the tier requests' answers wait in the looper.
        Thread.sleep(10500);
        // The short idle delivers the queued tier answers, yet onTimeOut stays the only recorded
        // callback, so failures arriving after the time-out are not reported.
        Host.idle(100);
        assertEquals("[onTimeOut]", calls.toString());
        ad.destroy();
    }
}
