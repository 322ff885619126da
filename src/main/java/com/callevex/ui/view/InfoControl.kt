/*
 * Shows a short message, with or without an icon, then fades the control out and hides it. Each
 * showMessage call cancels any running fade, makes the control fully opaque and visible, and
 * restarts a one-second timer by re-posting the shared runnable. When the timer fires, the
 * runnable drives the shared animator from 1 to 0 over 600 ms, copying each value into alpha and
 * setting GONE at 0. Every constructor calls init, which assigns the lateinit views and the
 * runnable that showMessage relies on.
 */
package com.callevex.ui.view

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mad.video.R

class InfoControl : LinearLayout {

    lateinit var textView: TextView
    lateinit var imageView: ImageView
    /**
     * Shared by every fade; it counts from 1 down to 0 so each value can be used directly as
     * alpha.
     */
    var animator: ValueAnimator = ValueAnimator.ofFloat(1f, 0f)
    lateinit var runnable: Runnable

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    fun init() {
        val view = LayoutInflater.from(context).inflate(R.layout.view_info_alerts, null)
        textView = view.findViewById(R.id.infoContainer) as TextView
        imageView = view.findViewById(R.id.icon) as ImageView
        addView(view)

        // Fades the control out and hides it once fully transparent
        runnable = Runnable {
            animator.cancel()
            // Clearing listeners first keeps repeated runs from stacking several listeners on the
            // same animator.
            animator.removeAllUpdateListeners()
            animator.addUpdateListener {
                alpha = it.animatedValue as Float
                // Only the last frame gives exactly 0 here (1 + 1 × (0 − 1)), so the control
                // collapses to GONE once the fade ends.
                if (alpha == 0f)
                    visibility = View.GONE
            }
            animator.duration = 600
            animator.start()
        }
    }

    fun showMessage(message: String) {
        // Stopping a fade in progress keeps it from overwriting the alpha reset below.
        animator.cancel()
        textView.text = message
        // The text-only variant hides any icon left from an earlier icon message.
        imageView.visibility = View.GONE
        alpha = 1f
        visibility = View.VISIBLE
        // Removing the pending runnable restarts the timer, so after rapid calls the fade starts
        // 1000 ms after the latest one.
        removeCallbacks(runnable)
        postDelayed(runnable, 1000)
    }

    fun showMessage(message: String, iconId: Int) {
        animator.cancel()
        textView.text = message
        alpha = 1f
        imageView.visibility = View.VISIBLE
        imageView.setImageResource(iconId)
        visibility = View.VISIBLE
        removeCallbacks(runnable)
        postDelayed(runnable, 1000)
    }
}
