/*
 * Robolectric tests of a folder page opened from the library list. They check that rows show
 * formatted durations and thumbnails, that the grid/list toggle works, and that back returns to
 * the folder list. Host supplies storage, shadowed media and looper stepping, and LibraryTest
 * supplies the activity start, the text dump and the grid check. The second test rebinds a row
 * holder before its duration arrives.
 */
package com.callevex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callevex.adapter.GalleryVideoAdapter;
import com.callevex.ui.activity.MainActivity;
import com.mad.video.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class FolderPageTest {

    /**
     * Finds the name's TextView in the newest window, then climbs parents until one holds a thumb
     * view, which is the row root. The name must sit inside such a row, and a failed lookup
     * reports every shown text.
     */
    static View row(String name) {
        View v = Host.findText(name);
        assertNotNull(Host.shownTexts(), v);
        while (v.findViewById(R.id.thumb) == null) v = (View) v.getParent();
        return v;
    }

    static Drawable thumb(String name) {
        ImageView view = row(name).findViewById(R.id.thumb);
        // Thumbnails can arrive after the row is drawn, so this polls up to 500 steps of 100 ms
        // virtual time and returns null if none ever appears.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) Host.idle(100);
        return view.getDrawable();
    }

    @Test
    public void folderListsVideosWithDurationsAndThumbsAndBackReturns() throws Exception {
        Host.grantStorage();
        Host.addVideo("Movies/a.mp4", 65000);
        // 3725000 ms is 3725 s, one hour two minutes five seconds, expected as 1:02:05; a.mp4's
        // 65000 ms shows as 1:05.
        File mkv = Host.addVideo("Movies/b.mkv", 3725000);
        // Makes the shadowed BitmapFactory reject the zero-filled files, so only a frame
        // registered with the retriever can give a real thumbnail.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ShadowMediaMetadataRetriever.addFrame(mkv.getAbsolutePath(), 19000000L, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        // c.avi is written but never registered with the shadows, so it has no duration and its
        // duration view must stay invisible.
        try (FileOutputStream out = new FileOutputStream(new File(mkv.getParentFile(), "c.avi"))) {
            out.write(new byte[16]);
        }

        MainActivity main = LibraryTest.start();
        Host.click("Movies");
        for (int i = 0; i < 500 && !LibraryTest.texts(main).contains("1:02:05"); i++) Host.idle(100);
        TextView title = main.findViewById(R.id.toolbarTitle);
        assertEquals("Movies", title.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.back).getVisibility());
        String shown = LibraryTest.texts(main);
        assertTrue(shown, shown.contains("a.mp4\n1:05\n"));
        assertTrue(shown, shown.contains("b.mkv\n1:02:05\n"));
        assertEquals(View.INVISIBLE, row("c.avi").findViewById(R.id.duration).getVisibility());

        Drawable thumb = thumb("b.mkv");
        assertTrue(String.valueOf(thumb), thumb instanceof BitmapDrawable);
        // The 640-wide registered frame comes back scaled to 250 pixels wide.
        assertEquals(250, ((BitmapDrawable) thumb).getBitmap().getWidth());
        thumb = thumb("a.mp4");
        assertNotNull(thumb);
        // a.mp4 has no registered frame, so its row falls back to the stub drawable resource.
        assertEquals(R.drawable.ic_movie_stub_round, shadowOf(thumb).getCreatedFromResId());

        assertTrue(LibraryTest.grid(main));
        main.findViewById(R.id.grid_list).performClick();
        Host.idle(500);
        assertFalse(LibraryTest.grid(main));
        assertTrue(LibraryTest.texts(main).contains("b.mkv\n1:02:05\n"));

        main.findViewById(R.id.back).performClick();
        Host.idle(1000);
        assertFalse(main.getVideoDetailsMode());
        assertEquals("Local files", title.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.back).getVisibility());
        assertFalse(LibraryTest.grid(main));
        // The root list keeps the list mode chosen inside the folder and counts c.avi too, giving
        // 3 videos.
        assertTrue(LibraryTest.texts(main), LibraryTest.texts(main).contains("Movies\n3 videos\n"));
    }

    @Test
    public void rowReboundBeforeItsDurationLoadsKeepsItsOwnDuration() throws Exception {
        Host.grantStorage();
        File a = Host.addVideo("Movies/a.mp4", 65000);
        new File(a.getParentFile(), "c.avi").createNewFile();
        MainActivity main = LibraryTest.start();
        Host.click("Movies");
        for (int i = 0; i < 500 && !LibraryTest.texts(main).contains("1:05"); i++) Host.idle(100);
        RecyclerView list = main.findViewById(R.id.galleryView);
        GalleryVideoAdapter adapter = (GalleryVideoAdapter) list.getAdapter();
        GalleryVideoAdapter.GalleryVideoItemHolder holder = (GalleryVideoAdapter.GalleryVideoItemHolder) list.getChildViewHolder(row("a.mp4"));

        // A scroll rebinds the row to c.avi while a.mp4's duration is still loading.
        adapter.onBindViewHolder(holder, list.getChildAdapterPosition(row("a.mp4")));
        // The second bind, at c.avi's position, happens before the looper runs, so a.mp4's lookup
        // is still pending.
        adapter.onBindViewHolder(holder, list.getChildAdapterPosition(row("c.avi")));
        Host.idle(1000);
        assertEquals("c.avi", ((TextView) holder.itemView.findViewById(R.id.name)).getText().toString());
        // Once the pending lookup has had time to finish, the holder must still show c.avi with
        // its duration hidden, not a.mp4's 1:05.
        assertEquals(View.INVISIBLE, holder.itemView.findViewById(R.id.duration).getVisibility());
    }
}
