/*
 * Draws a play/pause button from two stacked images that cross-fade and scale when the play state
 * changes. isPlaying records which image should show. toggleImage animates only on a real change,
 * while forceToggleImage also sets the final look at once when the state already matches. Both
 * changes go through fade, which restarts the one shared animator with a listener. That listener
 * grows the incoming image from 0 to 1 in alpha and scale and shrinks the outgoing one by the same
 * amount. init must run first, because it creates the lateinit images.
 */
package com.callevex.ui.view

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.mad.video.R

class PlayPauseControl : RelativeLayout {

    lateinit var playImageView: ImageView
    lateinit var pauseImageView: ImageView
    /**
     * Reused by every fade; its value from 0 to 1 is the incoming image's alpha and scale.
     */
    var animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    /**
     * Starts false to match init, where the play image shows and the pause image is transparent.
     */
    var isPlaying = false

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        init(context)
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    fun init(context: Context) {
        playImageView = ImageView(context)
        pauseImageView = ImageView(context)

        playImageView.setImageResource(R.drawable.ic_play_def)
        pauseImageView.setImageResource(R.drawable.ic_pause_def)
        addView(playImageView)
        addView(pauseImageView)
        // Both images stay VISIBLE and alpha alone decides which one is seen, so fade can animate
        // either one.
        playImageView.visibility = View.VISIBLE
        pauseImageView.visibility = View.VISIBLE
        pauseImageView.alpha = 0f
    }

    fun toggleImage(isPlaying: Boolean) {
        println("toggleImage : $isPlaying  ${this.isPlaying}")
        // A repeated call with the same state returns here, so a running fade is not restarted.
        if (this.isPlaying == isPlaying) return
        this.isPlaying = isPlaying
        if (isPlaying) {
            // Going to playing fades out the play image and brings in the pause image.
            fade(playImageView, pauseImageView)
        } else {
            fade(pauseImageView, playImageView)
        }

    }

    fun forceToggleImage(isPlaying: Boolean) {
        println("toggleImage : $isPlaying  ${this.isPlaying}")
        // When the state already matches, the values a finished fade would leave are written
        // directly instead of animating.
        if (this.isPlaying == isPlaying) {
            if (this.isPlaying) {
                playImageView.alpha = 0f
                playImageView.scaleY = 0f
                playImageView.scaleX = 0f
                pauseImageView.alpha = 1f
                pauseImageView.scaleY = 1f
                pauseImageView.scaleX = 1f
            } else {
                pauseImageView.alpha = 0f
                pauseImageView.scaleY = 0f
                pauseImageView.scaleX = 0f
                playImageView.alpha = 1f
                playImageView.scaleY = 1f
                playImageView.scaleX = 1f
            }
            return
        }
        this.isPlaying = isPlaying
        if (isPlaying) fade(playImageView, pauseImageView)
        else fade(pauseImageView, playImageView)
    }

    fun fade(viewOut: View, viewIn: View) {
        // Cancelling and clearing listeners stops an interrupted fade from updating the views; the
        // new fade then starts again from 0.
        animator.cancel()
        animator.removeAllUpdateListeners()
        // A factor of 1.5 makes the change fast at first and slow near the end.
        animator.interpolator = DecelerateInterpolator(1.5f)
        animator.addUpdateListener(FadeUpdateListener(viewIn, viewOut))
        animator.duration = 400
        animator.start()
    }

    /**
     * Holds both views so that each frame sets them to values that add up to 1.
     */
    private class FadeUpdateListener(val viewIn: View, val viewOut: View) : ValueAnimator.AnimatorUpdateListener {

        override fun onAnimationUpdate(animator: ValueAnimator?) {
            // At value 0.25 the incoming image has 25% alpha and scale and the outgoing image 75%.
            val value = animator!!.animatedValue as Float
            viewIn.alpha = value
            viewIn.scaleX = value
            viewIn.scaleY = value
            viewOut.alpha = 1f - value
            viewOut.scaleX = 1f - value
            viewOut.scaleY = 1f - value
        }


    }


}
