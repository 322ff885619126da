/*
 * A RelativeLayout that passes screen on and off changes to one optional listener. Each
 * setExtListener call replaces that listener, and null stops the forwarding.
 */
package com.callevex.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class FloatRelativeLayout extends RelativeLayout {

	private IExtEventsListener extListener;

	public FloatRelativeLayout(Context context) {
		super(context);
	}

	@Override public void onScreenStateChanged(int screenState) {
		super.onScreenStateChanged(screenState);

		// The framework calls this when the screen turns on or off while the view is attached;
		// only SCREEN_STATE_ON maps to true.
		if (extListener != null)
			extListener.onScreenVisibilityChanged(screenState == View.SCREEN_STATE_ON);
	}

	public void setExtListener(IExtEventsListener extListener) {
		this.extListener = extListener;
	}

	public FloatRelativeLayout(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatRelativeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FloatRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Receives true for screen on and false for any other state.
	 */
	public interface IExtEventsListener {
		void onScreenVisibilityChanged(boolean visibility);
	}
}
