/*
 * Shows the player's settings dropdown with settings, popup-play and decoder entries, and passes
 * each tap and the dismissal to a SettingsListener given to show. show stores the listener, turns
 * the dismiss callback back on, displays the popup and then installs the handlers, so each show
 * starts out notifying. dismiss(false) closes the popup without telling the listener, because the
 * dismiss handler checks needDismissCallback before it forwards anything.
 */
package com.callevex.ui.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.mad.video.R
import com.callevex.KiwiApp
import com.callevex.util.UiUtils

class SettingsPopupView(val context:Context):
                PopupWindow(LayoutInflater.from(context).inflate(R.layout.popup_settings, null),context.getResources().getDimensionPixelOffset(R.dimen.settings_menu_width), ViewGroup.LayoutParams.WRAP_CONTENT){
    interface SettingsListener{
        fun onDismiss()
        fun onSettings()
        fun onPopupPlay()
        fun onDecoder(view:View)
    }
    lateinit var settingsListener: SettingsListener
        /**
         * When false, dismissal does not notify the listener. dismiss(Boolean) sets it and show
         * resets it, so after dismiss(false) a later plain dismiss() stays silent until the next
         * show.
         */
        var needDismissCallback=true
    /**
     * Being focusable with a background drawable lets outside touches and the back key close the
     * popup, and this runs the dismiss handler.
     */
    init {
        setOutsideTouchable(true)
        setFocusable(true)
        setBackgroundDrawable(BitmapDrawable())
    }

    /**
     * The flag must be set before super.dismiss() so that the dismiss listener sees the new value.
     */
    fun dismiss(needDismiss:Boolean){
        this.needDismissCallback=needDismiss
        super.dismiss()
    }

    fun init() {
        // Replaces the handler from any earlier show. The flag is read when the popup is
        // dismissed, not when the handler is installed.
        setOnDismissListener(object : PopupWindow.OnDismissListener{
            override fun onDismiss() {
                if (needDismissCallback) {
                    settingsListener.onDismiss()
                }
            }
        })
        (contentView.findViewById(R.id.settings) as TextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                settingsListener.onSettings()
            }
        })

        // Popup playback is hidden on old platforms and on TV boxes
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || UiUtils.isTvBox(KiwiApp.appContext)) {
            (contentView.findViewById(R.id.popup) as TextView).setVisibility(View.GONE)
        }
        (contentView.findViewById(R.id.popup) as TextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                settingsListener.onPopupPlay()
            }
        })
        (contentView.findViewById(R.id.decoder) as TextView).setOnClickListener(object : View.OnClickListener {
            // Unlike the other entries, this one passes the tapped view on to the listener.
            override fun onClick(v: View) {
                settingsListener.onDecoder(v)
            }
        })
    }

    fun show(anchor: View, listener:SettingsListener){
        this.settingsListener=listener
        this.needDismissCallback=true
        showAsDropDown(anchor, 0, 0)
        init()
    }
}
