/*
 * Shows a dropdown list of two decoder choices and reports the user's pick when the window closes.
 * show stores the listener and the caller's current choice in previous, then anchors the window
 * 100 dp below the view. It then calls init, which fills the list, highlights the row at previous,
 * and installs the dismiss listener. A row click stores its position in selected and dismisses.
 * The dismiss listener passes selected on only when it differs from previous, and -1 otherwise.
 */
package com.callevex.ui.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.mad.video.R
import com.callevex.util.UiUtils

class DecoderPopupView(val context: Context) : PopupWindow(LayoutInflater.from(context).inflate(R.layout.popup_audio_tracks, null), UiUtils.dipToPx(context, 200), ViewGroup.LayoutParams.WRAP_CONTENT) {

    /**
     * Position 0 is the hard decoder and position 1 the soft decoder; these positions are the
     * values reported to the listener.
     */
    val items : List<String> = listOf(context.getString(R.string.decoder_hard), context.getString(R.string.decoder_soft))

    lateinit var itemListener: ItemSelectListener

    /**
     * The index given to show; -1 matches no row, so no row is highlighted.
     */
    var previous = -1

    var selected = -1

    init {
        // Outside touches plus a non-null background let a tap outside the window dismiss it.
        setOutsideTouchable(true)
        isFocusable = true
        setBackgroundDrawable(BitmapDrawable())
    }

    fun init() {
        this.setOnDismissListener {
            // Example: previous is 0 and the user taps row 1, so 1 is reported; tapping row 0
            // again reports -1, meaning no change.
            itemListener.onDismiss(if (selected != previous) selected else -1)
        }

        val adapter : ArrayAdapter<String> = object : ArrayAdapter<String>(context, R.layout.item_audio_track, com.kiwi.video.player.R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                val item = super.getView(position, convertView, parent)
                val track = items[position]

                if (position == previous) {
                    item.setBackgroundResource(R.drawable.sel_common_back_selected_item)
                } else {
                    item.setBackgroundResource(R.drawable.sel_common_back_with_selected)
                }

                val label = item.findViewById<View>(com.kiwi.video.player.R.id.text1) as TextView
                label.text = track

                return item
            }

        }

        contentView.findViewById<ListView>(R.id.list).adapter = adapter

        contentView.findViewById<ListView>(R.id.list).divider = null
        contentView.findViewById<ListView>(R.id.list).dividerHeight = 0


        // Only records the tapped position and closes; the result reaches the caller through the
        // dismiss listener.
        contentView.findViewById<ListView>(R.id.list).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            selected = position

            dismiss()
        }

    }

    public fun show(anchor: View, selected: Int, listener: ItemSelectListener) {

        // The listener must be set before the window can be dismissed, because the dismiss
        // listener reads it.
        this.itemListener = listener
        this.previous = selected
        showAsDropDown(anchor, 0,  UiUtils.dipToPx(context, 100))

        init()

    }

    interface ItemSelectListener {

        fun onDismiss(selectedTrackIndex: Int)

    }


}
