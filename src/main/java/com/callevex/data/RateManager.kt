/*
 * Decides whether to show a rating dialog from accumulated watch time and a postponement window,
 * and stores the user's choice in Settings. init() stamps the start of a viewing session. check()
 * adds the time elapsed since that stamp to the stored total, then either shows a RateDialog or
 * calls onDismiss at once. isDialogShown blocks a second dialog until the first is dismissed.
 */
package com.callevex.data

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import com.callevex.ui.dialog.RateDialog
import com.callevex.util.MadLogger

import tv.danmaku.ijk.Settings

class RateManager {

    var startVideoTime: Long = 0 // time where video counting started, it added to time saved in settings
    var isDialogShown: Boolean = false // single dialog at same time
    /**
     * Three days in milliseconds: 1000*60*60*24*3 = 259,200,000, which still fits in Int.
     */
    val LATER_DELAY: Int =
        1000 * 60 * 60 * 24 * 3 // time delay for showing the dialog after user selected later
    /**
     * Ten minutes (600,000 ms) of watch time, summed across sessions in Settings.
     */
    val MIN_VIDEO_WATCH_TIME: Int = 1000 * 60 * 10 // minimum amount of watched video
    fun check(
        settings: Settings,
        activity: Activity,
        listener: DismissListener?
    ) {
        // While a dialog is up, this returns without calling listener at all.
        if (isDialogShown) {
            return
        }
        if (settings.isRated()) {
            listener?.onDismiss()
            return
        }
        val diffTime = System.currentTimeMillis() - startVideoTime
        settings.setTimeVideoWatched(settings.getTimeVideoWatched() + diffTime)
        if (settings.getTimeVideoWatched() < MIN_VIDEO_WATCH_TIME) {
            listener?.onDismiss()
            return
        }
        val laterTime = settings.getRateLaterTime()
        val currentTime = System.currentTimeMillis()
        // A laterTime of 0 means Later was never chosen. Otherwise the dialog returns only after
        // LATER_DELAY has passed; Later chosen at day 0 hides it until just past day 3.
        if (laterTime == 0L || currentTime - laterTime > LATER_DELAY) {
            isDialogShown = true
            val dialog = RateDialog(activity, object : RateDialog.RateListener {
                override fun onRate() {
                    listener?.onDismiss()
                    settings.setRated()
                    try {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kiwi.video.player"))
                        )
                    } catch (e: Throwable) {
                        MadLogger.log(e)
                    }
                }

                override fun onLater() {
                    // Stores the currentTime captured when check ran, not the moment the button
                    // was pressed.
                    settings.setRateLaterTime(currentTime)
                    listener?.onDismiss()
                }

                override fun onNoThanks() {
                    settings.setRated()
                    listener?.onDismiss()
                }
            })
            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialogInterface: DialogInterface?) {
                    isDialogShown = false
                }

            })
            dialog.show()
        } else {
            listener?.onDismiss()
        }
    }

    fun init() {
        startVideoTime = System.currentTimeMillis()
        isDialogShown = false
    }

    interface DismissListener {
        fun onDismiss()
    }

}
