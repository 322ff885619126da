/*
 * Lists the embedded subtitle tracks in items, labelling each row "Subtitle <position> -
 * <language>". Tapping a row closes the dialog and sends that track's own index to the listener,
 * with an empty string as the second argument. The adapter takes the list as it is when onCreate
 * runs, so items must be assigned before the dialog is shown.
 */
package com.callevex.ui.dialog.subtitles

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.mad.video.R
import com.callevex.data.entity.TrackInfoWrapper
import com.callevex.ui.dialog.BaseRevealAnimatedDialog

class SubtitleEmbeddedDialog(
    activity: Activity,
) :
    BaseRevealAnimatedDialog(activity) {

    /**
     * When this is null, a tap still closes the dialog, but the selection goes nowhere.
     */
    var subtitleListener: SubtitleMainDialog.SubtitleListener? = null
    var items: List<TrackInfoWrapper> = ArrayList()

    override fun getAnimationDirection(): RevealStartDirection =
        RevealStartDirection.BOTTOM_LEFT

    override fun getLayoutId(): Int =
        R.layout.dialog_subtitle_embedded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adapter = object : ArrayAdapter<TrackInfoWrapper>(
            context,
            R.layout.item_opensub_list,
            com.kiwi.video.player.R.id.text1,
            items
        ) {

            @SuppressLint("SetTextI18n")
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                // The base adapter inflates or reuses the row, and the line below then replaces
                // its default text.
                val view: View = super.getView(position, convertView, parent)

                // The label counts from the list position, not from the track index, so the first
                // row reads "Subtitle 0 - " followed by that track's language.
                view.findViewById<TextView>(com.kiwi.video.player.R.id.text1).text =
                    "Subtitle $position - ${items[position].mediaTrack.language}"

                return view
            }
        }
        findViewById<ListView>(R.id.list).adapter = adapter
        findViewById<ListView>(R.id.list).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    dismiss()
                    // Sends the wrapper's index, which can differ from the row position shown in
                    // the label.
                    subtitleListener?.onSelectEmbedded(items[position].index, "")
                }

            }
    }

}
