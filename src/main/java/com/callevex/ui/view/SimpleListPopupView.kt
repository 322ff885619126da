/*
 * Shows a single-choice list in a dropdown and reports the result when it closes. show records the
 * items, the current selection and the listener, displays the popup, and then builds the adapter
 * and handlers in init. The row at the current selection is highlighted and scrolled to the top.
 * Tapping any row stores its position and dismisses the popup, and the dismiss handler reports
 * that row only if it differs from the one passed to show.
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

class SimpleListPopupView(val context:Context,width:Int):
                PopupWindow(LayoutInflater.from(context).inflate(R.layout.popup_simple_list, null),width, ViewGroup.LayoutParams.WRAP_CONTENT){
    interface ItemSelectionListener{
        fun onDismiss(selected: Int)
    }
    /**
     * Set only when a row is tapped, and -1 until then.
     */
    var selectedIndex=-1
    lateinit var listItems: List<String>
    lateinit var audioTrackListner: ItemSelectionListener
    var previousSelected=-1
    init {
        setOutsideTouchable(true)
        setFocusable(true)
        setBackgroundDrawable( BitmapDrawable())
    }

    fun init(){
        setOnDismissListener(object:PopupWindow.OnDismissListener{
            // With selectedItem 2, tapping row 4 reports 4 and tapping row 2 reports -1. Closing
            // with an outside touch before any row tap leaves selectedIndex at -1, which also
            // reports -1.
            override fun onDismiss() {
                // -1 when the selection did not change
                var selected = if (selectedIndex != previousSelected) {
                    selectedIndex
                } else {
                    -1
                }
                audioTrackListner.onDismiss(selected)
            }
        })
        var adapter= object : ArrayAdapter<String>(context, R.layout.item_simple_picker, com.kiwi.video.player.R.id.text1,listItems ){
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val soundTrack = listItems.get(position)
                // Highlights the row that was passed to show, not the tapped one, since a tap
                // closes the popup anyway.
                if (position == previousSelected) {
                    view.setBackgroundResource(R.drawable.sel_common_back_selected_item)
                } else {
                    view.setBackgroundResource(R.drawable.sel_common_back_with_selected)
                }
                (view.findViewById(com.kiwi.video.player.R.id.text1) as TextView).setText(soundTrack)
                return view
            }
        }
        (contentView.findViewById(R.id.list) as ListView).setAdapter(adapter)
        (contentView.findViewById(R.id.list) as ListView).setDivider(null)
        (contentView.findViewById(R.id.list) as ListView).setDividerHeight(0)
        (contentView.findViewById(R.id.list) as ListView).setOnItemClickListener(object:AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Stored before dismiss() so that the dismiss handler reads the tapped position.
                selectedIndex = position
                dismiss()
            }
        })
        (contentView.findViewById(R.id.list) as ListView).setSelectionFromTop(previousSelected,0)
    }

    fun show(anchor: View,items:List<String>,selectedItem:Int,listener:ItemSelectionListener){
        this.audioTrackListner=listener
        this.listItems=items
        this.previousSelected=selectedItem
        showAsDropDown(anchor, 0, 0)
        init()
    }
}
