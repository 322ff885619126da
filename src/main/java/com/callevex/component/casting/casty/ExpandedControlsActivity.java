/*
 * Shows the current cast item's title with a play/pause button and a stop button, built in code
 * with no layout file. onResume and each play/pause click call refresh, which reads the connected
 * session's RemoteMediaClient afresh and closes the screen when there is none. Stop ends the
 * session and closes the screen at once.
 */
package com.callevex.component.casting.casty;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.mad.video.R;

/**
 * Expanded controls for the current cast session: the item's title, play/pause and stop casting.
 * Closes itself when no session is connected.
 */
public class ExpandedControlsActivity extends AppCompatActivity {
    private SessionManager sessionManager;
    private TextView title;
    private Button playPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = CastContext.getSharedInstance(this).getSessionManager();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        title = new TextView(this);
        playPause = new Button(this);
        Button stop = new Button(this);
        stop.setText(R.string.cast_stop_casting);
        root.addView(title);
        root.addView(playPause);
        root.addView(stop);
        setContentView(root);

        // The label is set from isPlaying right after the command is sent, so it shows whatever
        // state the client reports at that moment.
        playPause.setOnClickListener(v -> {
            RemoteMediaClient client = client();
            if (client == null) return;
            if (client.isPlaying()) client.pause();
            else client.play();
            refresh();
        });
        stop.setOnClickListener(v -> {
            // Passing true also stops the receiver application rather than only disconnecting.
            sessionManager.endCurrentSession(true);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private RemoteMediaClient client() {
        CastSession session = sessionManager.getCurrentCastSession();
        // A session that exists but is not connected counts as none, so refresh closes the screen.
        return session == null || !session.isConnected() ? null : session.getRemoteMediaClient();
    }

    private void refresh() {
        RemoteMediaClient client = client();
        if (client == null) {
            finish();
            return;
        }
        MediaQueueItem item = client.getCurrentItem();
        // With no current item the title is cleared rather than left from an earlier item.
        title.setText(item == null ? "" : item.getMedia().getMetadata().getString(MediaMetadata.KEY_TITLE));
        playPause.setText(client.isPlaying() ? R.string.cast_pause : R.string.cast_play);
    }
}
