/*
 * Lists subtitle files downloaded earlier, which SubtitleManager supplies as paths when the dialog
 * is created, and shows only each file's name. Tapping a row passes the full path to onSelect and
 * then closes the dialog. "Remove all" deletes the files through the manager, calls onRemoveAll
 * and closes the dialog. The list is read once at creation and is not refreshed while the dialog
 * is open.
 */
package com.callevex.ui.dialog.subtitles

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.mad.video.R
import com.callevex.data.subtitles.SubtitleManager
import com.callevex.ui.dialog.BaseRevealAnimatedDialog
import java.io.File

class SubtitleRecentDialog(
    activity: Activity,
) :
    BaseRevealAnimatedDialog(activity) {

    /**
     * When this is null, taps and "remove all" still act locally, but nothing is notified.
     */
    var subtitleListener: SubtitleSelectionListener? = null

    override fun getAnimationDirection(): RevealStartDirection =
        RevealStartDirection.BOTTOM_LEFT

    override fun getLayoutId(): Int =
        R.layout.dialog_subtitle_recent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = SubtitleManager()
        // The files are deleted before the listener is told, so onRemoveAll runs after they are
        // already gone.
        findViewById<TextView>(R.id.remove_all).setOnClickListener {
            manager.deleteAllSubtitles(context)
            subtitleListener?.onRemoveAll()
            dismiss()
        }
        // These paths back both the adapter and the click handler, so a position maps to the same
        // path in both.
        val downloadedSubtitles = manager.getDownloadedSubtitles(context)
        val adapter = object : ArrayAdapter<String>(
            context,
            R.layout.item_opensub_list,
            com.kiwi.video.player.R.id.text1,
            downloadedSubtitles
        ) {

            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view: View = super.getView(position, convertView, parent)

                // The row shows only the file name, so "/a/b/movie.srt" appears as "movie.srt".
                view.findViewById<TextView>(com.kiwi.video.player.R.id.text1).text =
                    File(downloadedSubtitles[position]).name

                return view
            }
        }

        adapter.setDropDownViewResource(R.layout.item_subtitle_lang_spinner)
        findViewById<ListView>(R.id.subtitle_list).adapter = adapter
        findViewById<ListView>(R.id.subtitle_list).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                    // The listener gets the full path, not the shortened name shown in the row.
                    subtitleListener?.onSelect(downloadedSubtitles[position])
                    dismiss()
                }
            }
    }


    /**
     * Receives either a single chosen subtitle path or notice that every downloaded subtitle was
     * deleted.
     */
    interface SubtitleSelectionListener {
        fun onSelect(filePath: String)
        fun onRemoveAll()
    }

}
