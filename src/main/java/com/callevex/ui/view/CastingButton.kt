/*
 * Pulses the image's alpha while casting is enabled and restores it to fully opaque when disabled.
 * enableCasting routes to start or stop. start first calls stop, so repeated starts do not stack
 * update listeners on the single shared animator. It then attaches one listener that copies each
 * animated value into alpha. stop strips all listeners before cancelling, so the cancel cannot
 * push another value, and then resets alpha to 1.
 */
package com.callevex.ui.view

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Glow effect button to toggle state
 *
 */
class CastingButton : ImageView {
    /**
     * Animates from 1 to 0.3. With REVERSE repeat mode, one fade-out-and-back cycle takes two
     * seconds.
     */
    var animator : ValueAnimator = ValueAnimator.ofFloat(1f, 0.3f)

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    fun init(context: Context) {

    }

    /**
     * Enable or disable the broadcast state
     */
    fun enableCasting(enable : Boolean) {
        if (enable) {
            start()
        } else {
            stop()
        }
    }

    fun start() {
        stop()

        animator.cancel()

        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                alpha = animation.animatedValue as Float
            }
        })


        animator.duration = 1000
        animator.repeatMode = ValueAnimator.REVERSE
        // Each repeat reverses direction, so the button keeps pulsing until stop cancels it.
        animator.repeatCount = 100000
        animator.start()

    }

    fun stop() {
        animator.removeAllListeners()
        animator.removeAllUpdateListeners()
        animator.cancel()
        alpha = 1f
    }

}
