/*
 * Scales an icon in with a random picture over a pulsing ripple, then shakes and spins it every
 * 3000 ms until it is hidden. show() starts the ripple and the repeating tick before the scale-in.
 * hide() stops all of these and sets GONE at once, while hideAnimate() scales the view out first
 * and then calls hide(). Both scale directions share scaleAnimator, so starting one cancels the
 * other.
 */
package com.callevex.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gauravbhola.ripplepulsebackground.RipplePulseLayout;
import com.mad.video.R;

import java.util.Random;

public class FakeAdButton extends RelativeLayout {
	private ObjectAnimator translateAnimator;
	private ObjectAnimator rotateAnimator;
	private ImageView icon;
	private RipplePulseLayout ripplePulseLayout;
	private AnimatorSet scaleAnimator;
	private Runnable showRunnable;

	public void show() {
		ripplePulseLayout.startRippleAnimation();
		// Starts the 3000 ms repeat loop, dropping one already running. showRunnable reposts itself,
		// so only removeCallbacks ends it.
		FakeAdButton.this.removeCallbacks(showRunnable);
		FakeAdButton.this.postDelayed(showRunnable, 3000);

		// nextInt(12) returns 0 to 11, one index per entry of img, so adding a drawable means
		// raising this bound too.
		int index = new Random().nextInt(12);
		int[] img = new int[]{R.drawable.ic_ad_button_alian, R.drawable.ic_ad_button_apple, R.drawable.ic_ad_button_body,
				R.drawable.ic_ad_button_bug, R.drawable.ic_ad_button_carrot, R.drawable.ic_ad_button_donut,
				R.drawable.ic_ad_button_eye, R.drawable.ic_ad_button_heart, R.drawable.ic_ad_button_pig,
				R.drawable.ic_ad_button_rocket, R.drawable.ic_ad_button_santa, R.drawable.ic_ad_button_star};

		showWithIcon(img[index]);
	}

	/**
	 * A running shake or spin is cancelled before new ones are built, so two animators never drive
	 * the same icon property at once.
	 */
	private void startAnimations() {
		if (translateAnimator != null && translateAnimator.isRunning())
			translateAnimator.cancel();

		if (rotateAnimator != null && rotateAnimator.isRunning())
			rotateAnimator.cancel();

		// The keyframes, in pixels, swing ±7 and die down to ±1 before resting at 0, giving a 300
		// ms shake.
		translateAnimator = ObjectAnimator.ofFloat(icon, "translationX", 0, 7, -7, 7, -7, 4, -4, 1, -1, 0).setDuration(300);
		translateAnimator.start();

		// The 3000 ms spin matches showRunnable's repost delay, so each turn ends about when the
		// next tick starts.
		rotateAnimator = ObjectAnimator.ofFloat(icon, View.ROTATION_Y, 360, 0).setDuration(3000);
		rotateAnimator.start();
	}

	public void hide() {
		ripplePulseLayout.stopRippleAnimation();

		FakeAdButton.this.removeCallbacks(showRunnable);

		if (translateAnimator != null && translateAnimator.isRunning()) {
			translateAnimator.removeAllListeners();
			translateAnimator.cancel();
		}

		if (rotateAnimator != null && rotateAnimator.isRunning()) {
			rotateAnimator.removeAllListeners();
			rotateAnimator.cancel();
		}

		// Listeners are removed before cancel because cancel reports an end to them, and the end
		// listener set by hideAnimate would call hide again.
		if (scaleAnimator != null && scaleAnimator.isRunning()) {
			scaleAnimator.removeAllListeners();
			scaleAnimator.cancel();
		}

		setVisibility(GONE);
	}

	public void hideAnimate() {
		if (getVisibility() != VISIBLE)
			return;

		if (scaleAnimator != null && scaleAnimator.isRunning()) {
			scaleAnimator.cancel();
		}

		scaleAnimator = new AnimatorSet();
		scaleAnimator.playTogether(ObjectAnimator.ofFloat(this, View.SCALE_Y, 1, 0), ObjectAnimator.ofFloat(this, View.SCALE_X, 1, 0));
		scaleAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				hide();
			}
		});
		scaleAnimator.setDuration(500);
		// A tension of 2.5 times an extra tension of 1.7 gives 4.25, so the scale first rises past
		// 1 and then overshoots below 0 before settling.
		scaleAnimator.setInterpolator(new AnticipateOvershootInterpolator(2.5f, 1.7f));
		scaleAnimator.start();
	}

	private void showWithIcon(final int res) {
		// Returns unless the view is GONE, so calling show on a visible view restarts the ripple
		// and the tick but keeps the current icon.
		if (getVisibility() != GONE)
			return;

		if (scaleAnimator != null && scaleAnimator.isRunning()) {
			scaleAnimator.cancel();
		}

		scaleAnimator = new AnimatorSet();
		scaleAnimator.playTogether(ObjectAnimator.ofFloat(this, View.SCALE_Y, 0, 1), ObjectAnimator.ofFloat(this, View.SCALE_X, 0, 1));
		scaleAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The picture and VISIBLE are applied from the start callback, so the view appears
				// together with the scale-in rather than before it.
				icon.setImageResource(res);
				setVisibility(VISIBLE);
			}
		});
		scaleAnimator.setDuration(500);
		scaleAnimator.setInterpolator(new AnticipateOvershootInterpolator(2.5f, 1.7f));
		scaleAnimator.start();
	}

	private void initView(Context context) {
		@SuppressLint("InflateParams") View v = LayoutInflater.from(context).inflate(R.layout.view_fake_ad_button, null);

		icon = v.findViewById(R.id.icon);
		ripplePulseLayout = v.findViewById(R.id.layout_ripplepulse);

		addView(v);

		showRunnable = () -> {
			startAnimations();
			FakeAdButton.this.postDelayed(showRunnable, 3000);
		};
	}

	public FakeAdButton(Context context) {
		super(context);
		initView(context);
	}

	public FakeAdButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public FakeAdButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}
}
