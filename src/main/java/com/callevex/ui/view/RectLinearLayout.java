/*
 * A LinearLayout whose measure specs are rewritten to a 10 by 7 shape, sized from the smaller side
 * it is offered. Its constructors only pass through to LinearLayout.
 */
package com.callevex.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class RectLinearLayout extends LinearLayout {

	public RectLinearLayout(Context context) {
		super(context);
	}

	/**
	 * Example: a 1000 wide, 800 tall offer is not taller than wide, so the height spec wins,
	 * giving width 800 and height (int)(800 * 0.7) = 560, both in the height spec's mode.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec with the smaller size as the width spec. The height spec has the same mode
		// and that size times 0.7, truncated to int.
		if (MeasureSpec.getSize(heightMeasureSpec) > MeasureSpec.getSize(widthMeasureSpec))
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((float) MeasureSpec.getSize(widthMeasureSpec) * .7), MeasureSpec.getMode(widthMeasureSpec)));
		else
			super.onMeasure(heightMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((float) MeasureSpec.getSize(heightMeasureSpec) * .7), MeasureSpec.getMode(heightMeasureSpec)));
	}

	public RectLinearLayout(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public RectLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RectLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
