/*
 * Shows a dropdown list of file paths under an anchor view, labelling each row with only the
 * path's file name and reporting the full path of the tapped row to a listener. The show method
 * stores the items and listener, sizes the popup to fit the rows up to a maximum height, displays
 * it, and then calls init. The init method builds the adapter and click handler from listItems and
 * itemSelectListner, so it must run only after show has assigned both.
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
import java.io.File

/**
 * Width comes from the caller; the 150 dp starting height is replaced by the computed height in
 * show.
 */
class SubtitleScanPopupView(val context: Context, width: Int) : PopupWindow(
    LayoutInflater.from(context).inflate(R.layout.popup_subtitle_scan, null),
    width,
    UiUtils.dipToPx(context, 150)
) {
    interface ItemSelectionListener {
        fun onSelect(file: String)
    }

    lateinit var listItems: List<String>
    lateinit var itemSelectListner: ItemSelectionListener

    init {
        // Outside touches and focus let a tap outside the popup dismiss it and let the list take
        // key focus.
        this.isOutsideTouchable = true
        this.isFocusable = true
        setBackgroundDrawable(BitmapDrawable())
    }

    fun init() {
        val adapter = object : ArrayAdapter<String>(
            context,
            R.layout.item_scan_subtitle,
            com.kiwi.video.player.R.id.text1,
            listItems
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                // File.name keeps the text after the last separator, so "/sdcard/subs/movie.srt"
                // shows as "movie.srt"; anything thrown here falls back to "Unknown".
                val fileName = try {
                    val file = File(listItems[position])
                    file.name
                } catch (e: Throwable) {
                    "Unknown"
                }
                view.setBackgroundResource(R.drawable.sel_common_back_with_selected)
                val nameText = view.findViewById<TextView>(com.kiwi.video.player.R.id.text1)
                nameText.text = fileName
                return view
            }
        }
        val list = this.contentView.findViewById<ListView>(R.id.list)
        list.adapter = adapter
        this.contentView.findViewById<ListView>(R.id.list)
            .onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The listener receives the full stored path, not the displayed name, and the
                // popup then closes.
                itemSelectListner.onSelect(listItems[position])
                this@SubtitleScanPopupView.dismiss()
            }
        }
    }

    fun show(anchor: View, items: List<String>, listener: ItemSelectionListener) {
        itemSelectListner = listener
        listItems = items
        val itemHeight = context.resources.getDimensionPixelOffset(R.dimen.subtitle_scan_item_h)
        val maxHeight = context.resources.getDimensionPixelOffset(R.dimen.playlist_m3u_max_h)

        // For example, a 48 px item height with 3 items gives 144 px, which is used if it fits; 20
        // items give 960 px, which is capped at maxHeight. An empty list yields height 0.
        val listHeight = itemHeight * listItems.size
        this.height = if (listHeight <= maxHeight) listHeight else maxHeight
        showAsDropDown(anchor, 0, 0)
        // The popup is already on screen here; the list is filled only now, from the fields set
        // above.
        init()
    }
}
