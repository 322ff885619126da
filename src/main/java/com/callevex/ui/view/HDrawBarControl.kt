/*
 * Draws a horizontal bar whose filled width follows a progress fraction. setProgress clamps the
 * value to 0..1 and invalidates. onDraw then fills a full-height rectangle from the left edge to
 * that fraction of the measured width. The fill uses the focused seek-thumb colour, and the whole
 * view is drawn at 0.8 alpha.
 */
package com.callevex.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.mad.video.R

/**
 * Draw a custom 'progress bar' to indicate control state
 *
 */
class HDrawBarControl : View {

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
        paint.color = ContextCompat.getColor(context, R.color.seek_thumb_focused)
        alpha = 0.8f
    }

    var paint = Paint()
    /**
     * Fraction of the width to fill, kept between 0 and 1 by setProgress.
     */
    var currentProgress = 0f

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Example: a measured width of 200 px and a progress of 0.25 give a 50 px bar.
        val width = (measuredWidth * currentProgress)
        canvas?.drawRect(0f, 0f, width, measuredHeight.toFloat(), paint )

    }

    fun setProgress(progress: Float) {

        currentProgress = progress
        if (currentProgress < 0) currentProgress = 0f
        // Out-of-range input is clamped rather than rejected: 1.4 draws a full bar and -0.2 draws
        // nothing.
        if (currentProgress > 1) currentProgress = 1f

        invalidate()

    }

}
