/*
 * Shows a seek overlay with the current time, the total duration and a progress bar, all inflated
 * into this LinearLayout. Each setProgress call makes it opaque and visible at once and schedules
 * a fade one second later, so calls less than a second apart keep pushing the fade back. The fade
 * runs on the one shared ValueAnimator, taking alpha from 1 to 0 over 600 ms and hiding the view
 * at 0. cancel stops both a pending fade and a running one.
 */
package com.callevex.ui.view

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mad.video.R
import tv.danmaku.ijk.Ijkcontroller.Util

class SeekInfoControl : LinearLayout {
    lateinit var currentTimeView: TextView
    lateinit var durationView: TextView
    lateinit var drawBar: HDrawBarControl
    lateinit var runnable: Runnable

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
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs,
            defStyleAttr, defStyleRes) {
        init(context)
    }


    fun cancel() {
        removeCallbacks(runnable)
        animator.cancel()
        visibility = View.GONE
    }

    /**
     * Set before any constructor body calls init, because property initializers run right after
     * the superclass constructor returns.
     */
    var animator: ValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)

    fun init(context: Context) {
        val view = LayoutInflater.from(context).inflate(R.layout.view_seek_info, null);
        currentTimeView = view.findViewById(R.id.current_time_text) as TextView
        durationView = view.findViewById(R.id.total_time_text) as TextView
        drawBar = view.findViewById(R.id.drawBar) as HDrawBarControl
        addView(view)

        // Fades the control out and hides it once fully transparent
        runnable = object : Runnable {
            override fun run() {
                animator.cancel()
                // Clearing first keeps repeated runs from piling up listeners on the shared
                // animator.
                animator.removeAllUpdateListeners()
                animator.addUpdateListener(object:ValueAnimator.AnimatorUpdateListener{
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        alpha= animation.animatedValue as Float
                        if(alpha==0f){
                            setVisibility(View.GONE)
                        }
                    }
                })
                animator.duration=600
                animator.start()
            }
        }
    }

    fun setProgress(currentTime: Int, duration: Int) {
        // Example with duration 2000: currentTime -500 shows 0 and an empty bar, while 2500 shows
        // 2000 and a full bar, since the ratio 1.25 is clamped to 1.
        var time = currentTime
        if (time < 0) {
            time = 0
        }
        if (time > duration) {
            time = duration
        }
        currentTimeView.setText(Util.formatTime(time))
        durationView.setText(Util.formatTime(duration));
        // The ratio is taken from the unclamped time and clamped to [0, 1] afterwards; with no
        // duration yet the bar is empty
        var per = if (duration > 0) currentTime.toFloat() / duration else 0F
        if (per < 0) {
            per = 0F
        }
        if(per>1){
            per=1F
        }
        // Stops any fade in progress and restarts the one-second wait before the next fade.
        animator.cancel()
        setAlpha(1f)
        setVisibility(View.VISIBLE)
        removeCallbacks(runnable)
        postDelayed(runnable, 1000)
        drawBar.setProgress(per)
    }

}
