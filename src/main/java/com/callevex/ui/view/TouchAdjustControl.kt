/*
 * Turns a drag on the view into bounded progress values for an EventListener, and turns a short
 * tap into a click. On ACTION_DOWN it stores the listener's start values and the finger's
 * converted position. Once a drag passes the slop distance, it locks one axis for the rest of the
 * gesture. From then on it reports the start value plus how far the converted position has moved,
 * clamped to 0..max. A vertical drag drives the right channel and a horizontal drag drives the
 * middle channel; gesture detection never selects the left code.
 */
package com.callevex.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.callevex.util.UiUtils
import kotlin.math.abs

class TouchAdjustControl : View {
    /**
     * Direction codes live in private vars behind getters; the touch listener uses them both to
     * lock an axis and to dispatch moves.
     */
    companion object {
        fun getDIRECTON_LEFT(): Int {
            return TouchAdjustControl.directionLeft
        }

        fun getDIRECTON_RIGHT(): Int {
            return TouchAdjustControl.directionRight
        }

        fun getDIRECTON_MIDDLE(): Int {
            return TouchAdjustControl.directionMiddle
        }

        private var directionLeft = 1

        private var directionRight = 2

        private var directionMiddle = 3
    }

    /**
     * Recomputed from the finger position on every touch event, before the action is examined.
     */
    var currentProgressLeft = 0
    var currentProgressRight = 0
    var currentProgressMiddle = 0
    /**
     * Converted positions captured at ACTION_DOWN; each move is measured against these.
     */
    var prevProgressLeft = 0
    var prevProgressRight = 0
    var prevProgressMiddle = 0
    /**
     * Listener start values read at ACTION_DOWN, or 0 when there is no listener.
     */
    var initLeftProgress = 0
    var initRightProgress = 0
    var initMiddleProgress = 0
    var eventListener: EventListener? = null
    /**
     * Slop distance in pixels, taken from UiUtils.dipToPx(context, 8); it separates taps from
     * drags.
     */
    var clickStep = 0
    var startY = 0f
    var startX = 0f
    var MAX_PROGRESS_LEFT = 100
    var MAX_PROGRESS_RIGHT = 100
    var MAX_PROGRESS_MIDDLE = 100
    /**
     * Stays -1 until a drag passes the slop; it is reset on every down and up.
     */
    var moveDirection = -1

    /**
     * Every constructor runs init, so the touch listener and slop are always installed.
     */
    constructor(context: Context) : super(context) { init(context) }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context) }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context) }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) { init(context) }

    /*
     * Converts an x position on the view into a value from max down to 0
     */
    fun convertToRelativeX(progress: Float, max: Int): Int {
        var value: Int
        // Example: width 200, x = 50, max 100 gives 25, so it returns 75. Any x at or beyond the
        // width returns 0, and a negative x returns max.
        value = (progress / measuredWidth * max).toInt()
        if (value < 0) value = 0
        return max - if (value > max) max else value
    }

    /*
     * Converts a y position on the view into a value from max down to 0
     */
    fun convertToRelativeY(progress: Float, max: Int): Int {
        var value: Int
        // The top of the view maps to max and the bottom to 0, so dragging upward raises the
        // value.
        value = (progress / measuredHeight * max).toInt()
        if (value < 0) value = 0
        return max - if (value > max) max else value
    }

    /**
     * Android skips an OnTouchListener on a disabled view, so this switches all gestures off or
     * on.
     */
    fun enableTouch(enable: Boolean) { isEnabled = enable }

    fun init(context: Context) {
        moveDirection = -1
        clickStep = UiUtils.dipToPx(context, 8)
        setOnTouchListener { v, event ->
            currentProgressLeft = convertToRelativeY(event.y, MAX_PROGRESS_LEFT)
            currentProgressRight = convertToRelativeY(event.y, MAX_PROGRESS_RIGHT)
            currentProgressMiddle = convertToRelativeX(event.x, MAX_PROGRESS_MIDDLE)
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {
                    moveDirection = -1
                    startY = event.y
                    startX = event.x

                    eventListener?.apply {
                        initLeftProgress = startValueLeft()
                        initRightProgress = startValueRight()
                        initMiddleProgress = startValueMiddle()
                    } ?: let {
                        initLeftProgress = 0
                        initRightProgress = 0
                        initMiddleProgress = 0
                    }

                    prevProgressLeft = currentProgressLeft
                    prevProgressRight = currentProgressRight
                    prevProgressMiddle = currentProgressMiddle
                    // Returning true on down claims the gesture, so the later MOVE and UP events
                    // reach this listener.
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP -> {
                    moveDirection = -1
                    // Counts as a tap only if the total movement stayed under clickStep on both
                    // axes.
                    if (abs(startY - event.y) < clickStep && abs(startX - event.x) < clickStep) {
                        postTouch()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // The first move past the slop only picks the axis, and reporting begins on
                    // the next move. Example: dy 30, dx 10 picks vertical (right); a tie picks
                    // horizontal (middle).
                    if (abs(startY - event.y) > clickStep || abs(startX - event.x) > clickStep) {
                        if (moveDirection == -1) {
                            moveDirection = if (abs(startY - event.y) > abs(startX - event.x))
                                getDIRECTON_RIGHT()
                            else
                                getDIRECTON_MIDDLE()
                        } else {
                            when (moveDirection) {
                                getDIRECTON_LEFT() -> onChangedLeft()
                                getDIRECTON_RIGHT() -> onChangedRight()
                                getDIRECTON_MIDDLE() -> onChangedMiddle()
                            }
                        }
                    }
                }
                else -> return@setOnTouchListener true
            }
            return@setOnTouchListener false
        }
    }

    fun onChangedLeft() {
        // Example: start value 40, down at converted 60, now at 75 gives 40 + 15 = 55, then it is
        // clamped to 0..max.
        var progress = currentProgressLeft + initLeftProgress - prevProgressLeft
        if (progress > MAX_PROGRESS_LEFT) progress = MAX_PROGRESS_LEFT
        if (progress < 0) progress = 0
        eventListener?.onChangedLeft(progress)
    }

    fun onChangedMiddle() {
        var progress = currentProgressMiddle + initMiddleProgress - prevProgressMiddle
        if (progress > MAX_PROGRESS_MIDDLE) progress = MAX_PROGRESS_MIDDLE
        if (progress < 0) progress = 0
        eventListener?.onChangedMiddle(progress)
    }

    fun onChangedRight() {
        var progress = currentProgressRight + initRightProgress - prevProgressRight
        if (progress > MAX_PROGRESS_RIGHT) progress = MAX_PROGRESS_RIGHT
        if (progress < 0) progress = 0
        eventListener?.onChangedRight(progress)
    }

    /**
     * Reached only from a tap on ACTION_UP.
     */
    fun postTouch() { eventListener?.onClick() }

    /**
     * Takes effect on the next touch event. A change mid-gesture puts prev and current on
     * different scales.
     */
    fun setMaxLeft(max: Int) { MAX_PROGRESS_LEFT = max }

    fun setMaxMiddle(max: Int) { MAX_PROGRESS_MIDDLE = max }

    fun setMaxRight(max: Int) { MAX_PROGRESS_RIGHT = max }

    /**
     * Start values are read once per ACTION_DOWN, the onChanged callbacks receive clamped values,
     * and onClick fires for taps.
     */
    interface EventListener {
        fun startValueLeft(): Int
        fun startValueRight(): Int
        fun startValueMiddle(): Int
        fun onChangedLeft(touchValue: Int)
        fun onChangedRight(touchValue: Int)
        fun onChangedMiddle(touchValue: Int)
        fun onClick()
    }
}
