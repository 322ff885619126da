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

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the raw spec with the smaller int value as the width spec. The height spec is that
		// value times 0.7, truncated to int. The scaling applies to the packed int, mode bits
		// included.
		if (heightMeasureSpec > widthMeasureSpec)
			super.onMeasure(widthMeasureSpec, (int) ((float) widthMeasureSpec * .7));
		else
			super.onMeasure(heightMeasureSpec, (int) ((float) heightMeasureSpec * .7));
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
