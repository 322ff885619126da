/*
 * Drops down a subtitle menu under an anchor view and forwards each menu action to a
 * SubtitleListener. The show method stores the listener, the current subtitle and the embedded
 * track list, shows the popup, and then calls init, which configures the rows from that state. The
 * name and disable rows appear only when a current subtitle is set, and the embedded row appears
 * only when tracks exist; that row opens a nested EmbeddedSubPopupView. Once init has run, every
 * dismissal of this popup, including the one after an embedded choice, calls the listener's
 * onDismiss.
 */
package com.callevex.ui.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.mad.video.R
import com.callevex.data.entity.TrackInfoWrapper
import com.callevex.util.UiUtils
import java.io.File

class SubtitlesPopupView(val context: Context) : PopupWindow(
    LayoutInflater.from(context).inflate(R.layout.popup_subtitles, null),
    UiUtils.dipToPx(context, 220),
    ViewGroup.LayoutParams.WRAP_CONTENT
) {
    interface SubtitleListener {
        fun onSelectClicked()
        fun onDismiss()
        fun onDisable()
        fun onSearchSelected()
        /**
         * Receives the index and title picked in the nested embedded-track popup.
         */
        fun onSelectEmbedded(index: Int, title: String)
    }

    /**
     * Being lateinit, this must be assigned by show before any row click or dismissal reaches it.
     */
    lateinit var subtitleListener: SubtitleListener
    /**
     * A null or empty value hides both the name row and the disable row.
     */
    var currentSubtitle: String? = null
    var embedded: List<TrackInfoWrapper> = ArrayList<TrackInfoWrapper>()

    init {
        this.isOutsideTouchable = true
        this.isFocusable = true
        setBackgroundDrawable(BitmapDrawable())
    }

    fun init() {
        // Each call to init replaces the previous dismiss listener, so onDismiss is reported once
        // per dismissal.
        this.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                subtitleListener.onDismiss()
            }
        })
        if (TextUtils.isEmpty(currentSubtitle)) {
            this.contentView.findViewById<TextView>(R.id.text1)!!.visibility = View.GONE
            this.contentView.findViewById<TextView>(R.id.disable)!!.visibility = View.GONE
        } else {
            // If the string names an existing file, only its name is shown, e.g.
            // "/sdcard/a/film.srt" becomes "film.srt"; otherwise the raw string is shown
            // unchanged.
            if (File(currentSubtitle).exists()) {
                this.contentView.findViewById<TextView>(R.id.text1)!!
                    .text = File(currentSubtitle).name
            } else {
                this.contentView.findViewById<TextView>(R.id.text1)!!.text = currentSubtitle
            }
            this.contentView.findViewById<TextView>(R.id.text1)!!.visibility = View.VISIBLE
            this.contentView.findViewById<TextView>(R.id.disable)!!.visibility = View.VISIBLE
        }
        this.contentView.findViewById<TextView>(R.id.search)!!
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    subtitleListener.onSearchSelected()
                }
            })
        this.contentView.findViewById<TextView>(R.id.change)!!
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    subtitleListener.onSelectClicked()
                }
            })
        this.contentView.findViewById<TextView>(R.id.disable)!!
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    subtitleListener.onDisable()
                }
            })

        // The embedded entry is only shown and wired when tracks exist. Otherwise it is hidden.
        if (embedded.isNotEmpty()) {
            // Moving focus up from the change row goes to the embedded row, but only while that
            // row is visible.
            this.contentView.findViewById<TextView>(R.id.change)!!
                .setNextFocusUpId(com.kiwi.video.player.R.id.embeded)
            this.contentView.findViewById<TextView>(R.id.embeded)!!.visibility = View.VISIBLE
            this.contentView.findViewById<TextView>(R.id.embeded)!!
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // A new nested popup is created on every click, anchored to the clicked
                        // embedded row.
                        val embeddedPopup = EmbeddedSubPopupView(context)
                        embeddedPopup.show(
                            v,
                            embedded,
                            object : EmbeddedSubPopupView.ItemSelectionListener {
                                override fun onSelect(selected: Int, title: String) {
                                    // A value of -1 means no track was chosen, so no selection is
                                    // forwarded; this menu still closes either way.
                                    if (selected != -1) {
                                        subtitleListener.onSelectEmbedded(
                                            selected,
                                            title
                                        )
                                    }
                                    // Dismissing here also fires onDismiss through the listener
                                    // registered in init.
                                    this@SubtitlesPopupView.dismiss()
                                }
                            })
                    }
                })
        } else {
            this.contentView.findViewById<TextView>(R.id.embeded)!!.visibility = View.GONE
        }
    }

    fun show(
        anchor: View,
        currentSubtitle: String?,
        embedded: List<TrackInfoWrapper>,
        listener: SubtitleListener
    ) {
        subtitleListener = listener
        this.embedded = embedded
        this.currentSubtitle = currentSubtitle
        // The popup is shown first, and init then reads the three fields assigned just above.
        showAsDropDown(anchor, 0, 0)
        init()
    }
}
