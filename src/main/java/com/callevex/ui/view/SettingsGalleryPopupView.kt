/*
 * Shows a dropdown menu with an open-stream entry and a settings entry, and passes taps on them
 * and the popup's dismissal to a SettingsListener. show stores the listener, displays the popup
 * and then wires the click and dismiss handlers. Every handler reads the lateinit listener, so
 * they only work once show has set it.
 */
package com.callevex.ui.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.mad.video.R

class SettingsGalleryPopupView(val context:Context):
                PopupWindow(LayoutInflater.from(context).inflate(R.layout.popup_gallery_settings, null),context.getResources().getDimensionPixelOffset(R.dimen.settings_menu_width), ViewGroup.LayoutParams.WRAP_CONTENT){
    interface SettingsListener{
        fun onDismiss()
        fun onOpenStream()
        fun onSettings()
    }
    lateinit var settingsListener: SettingsListener

    /**
     * Being focusable and having a background drawable lets a touch outside the popup, or the back
     * key, close it.
     */
    init {
        setOutsideTouchable(true)
        setFocusable(true)
        setBackgroundDrawable( BitmapDrawable())
    }

    fun init(){
        setOnDismissListener(object:PopupWindow.OnDismissListener{
            override fun onDismiss() {
                settingsListener.onDismiss()
            }
        })
        (contentView.findViewById(R.id.open_stream) as TextView).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                settingsListener.onOpenStream()
            }
        })
        (contentView.findViewById(R.id.settings) as TextView).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                settingsListener.onSettings()
            }
        })
    }

    fun show(anchor: View,listener:SettingsListener){
        this.settingsListener=listener
        showAsDropDown(anchor, 0, 0)
        init()
    }
}
