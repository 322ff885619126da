/*
 * A ListView that limits its height to a per-orientation maximum once both maxHeightPortrait and
 * maxHeightLandscape are set to something other than -1. After each measure pass, and on every
 * configuration change, applyMaxHeight picks the limit for the current orientation. It then writes
 * either that limit or WRAP_CONTENT into the layout params. Leaving either field at -1 turns the
 * limit off in both orientations.
 */
package com.callevex.ui.view

import android.annotation.TargetApi
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ListView

class MaxListView : ListView {

    /**
     * Height in pixels; -1 means unset.
     */
    var maxHeightPortrait = -1
    var maxHeightLandscape = -1

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    fun init(context: Context) {
    }

    private fun applyMaxHeight(isLandscape: Boolean) {
        // With a portrait limit of 400, a measured height of 520 fixes the height at 400, while
        // 300 gives WRAP_CONTENT.
        val currentMaxHeight = if (isLandscape) maxHeightLandscape else maxHeightPortrait
        val layoutParams = layoutParams
        // This compares against the height measured by super.onMeasure: a list measured under the
        // cap wraps its content, and one measured at the cap (as a capped list is) keeps the cap.
        if (measuredHeight >= currentMaxHeight) {
            layoutParams.height = currentMaxHeight
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Assigning the params back makes the view lay out again with the new height.
        this.layoutParams = layoutParams
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (maxHeightLandscape != -1 && maxHeightPortrait != -1) {
            // A null configuration is treated as portrait.
            applyMaxHeight(newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (maxHeightLandscape != -1 && maxHeightPortrait != -1) {
            val orientation = context.resources.configuration.orientation
            // Any value not reported as portrait, including an undefined orientation, selects the
            // landscape limit.
            applyMaxHeight(orientation != Configuration.ORIENTATION_PORTRAIT && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
        }
    }
}
