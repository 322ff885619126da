/*
 * A dialog with a dimmed background that lists embedded subtitle tracks and reports the chosen
 * track's index and a label when it closes. show stores the items, clears this session's choice,
 * and takes previousSelected from the items marked selected. It then shows the dialog, so onCreate
 * sets the layout before init fills the list. Rows are labelled by list position and language; the
 * previously selected track is highlighted and scrolled to the top. A click stores both the row
 * position and the track's own index, then dismisses. The dismiss listener compares that index
 * with previousSelected to decide what to report.
 */
package com.callevex.ui.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.mad.video.R
import com.callevex.data.entity.TrackInfoWrapper

class EmbeddedSubPopupView(context: Context) : Dialog(context) {

    /**
     * Set by show, which then builds the adapter from it.
     */
    lateinit var listItems: List<TrackInfoWrapper>

    lateinit var itemSelectListner: ItemSelectionListener

    /**
     * previous selected track
     */
    var previousSelected = -1

    /**
     * The index field of the clicked track, which can differ from its position in listItems.
     */
    var selectedIndex = -1

    /**
     * The row position of the click, used to build the label from listItems.
     */
    var selectedPosition = -1


    fun init() {

        this.setOnDismissListener {

            // Example: previousSelected is 3 and the user taps position 1, whose index is 5. This
            // reports 5 with the label "Subtitle 1 - " followed by the language. Tapping the track
            // with index 3, or cancelling, reports -1 and an empty label.
            val selected = if (selectedIndex != previousSelected) {
                selectedIndex
            } else -1
            val label = if (selectedIndex != previousSelected && selectedPosition != -1)
                "Subtitle $selectedPosition - ${listItems[selectedPosition].mediaTrack.language}"
            else ""

            itemSelectListner.onSelect(selected, label)

        }

        val adapter : ArrayAdapter<TrackInfoWrapper> = object : ArrayAdapter<TrackInfoWrapper>(context, R.layout.item_m3u_playlist, com.kiwi.video.player.R.id.text1, listItems) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                val item = super.getView(position, convertView, parent)
                val track = listItems[position]

                val label = "Subtitle $position - ${track.mediaTrack.language}"

                // Highlighting matches on the track index, not on the row position.
                if (track.index == previousSelected) {
                    item.setBackgroundResource(R.drawable.sel_common_back_selected_item)
                } else {
                    item.setBackgroundResource(R.drawable.sel_common_back_with_selected)
                }


                val text = item.findViewById<View>(com.kiwi.video.player.R.id.text1) as TextView
                text.text = label

                return item
            }

        }

        findViewById<ListView>(R.id.list).adapter = adapter

        findViewById<ListView>(R.id.list).divider = null
        findViewById<ListView>(R.id.list).dividerHeight = 0


        findViewById<ListView>(R.id.list).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            selectedPosition = position
            selectedIndex = listItems[position].index

            dismiss()

        }

        // indexOfFirst yields -1 when no track's index equals previousSelected.
        findViewById<ListView>(R.id.list).setSelectionFromTop(listItems.indexOfFirst { it.index == previousSelected }, 0)


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.popup_sub_embeddedlist)
        setCancelable(true)
        window!!.setBackgroundDrawableResource(android.R.color.transparent)

        // Dims whatever is behind the dialog by 0.75; FLAG_DIM_BEHIND is what makes dimAmount take
        // effect.
        window!!.attributes.dimAmount = 0.75f
        window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }


    public fun show(anchor: View, items: List<TrackInfoWrapper>, listener: ItemSelectionListener) {

        this.itemSelectListner = listener
        this.listItems = items
        // Clearing these ensures a cancel without a click reports -1 instead of a choice from an
        // earlier show.
        selectedIndex = -1
        selectedPosition = -1

        for (item in items) {
            if (item.selected) {
                // If several items are marked selected, the last one wins.
                previousSelected = item.index
            }
        }

        // The first show triggers onCreate, which sets the content; init then builds the list from
        // the items assigned above, on every show.
        show()
        init()

    }

    interface ItemSelectionListener {

        fun onSelect(selected: Int, title: String)

    }

}
