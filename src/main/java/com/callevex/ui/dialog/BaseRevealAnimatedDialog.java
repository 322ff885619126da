/*
 * Base dialog that opens the subclass layout in a borderless, lightly dimmed window and then plays
 * a circular reveal on the view with id content. Subclasses give the layout through getLayoutId
 * and the reveal origin through getAnimationDirection. Both are called during super.onCreate or
 * the first layout pass, so they must work before the subclass's own onCreate body runs. Below
 * Lollipop the content appears without any animation.
 */
package com.callevex.ui.dialog;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;

import com.mad.video.R;

public abstract class BaseRevealAnimatedDialog extends Dialog {

    protected abstract RevealStartDirection getAnimationDirection();

    protected abstract int getLayoutId();

    public BaseRevealAnimatedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public BaseRevealAnimatedDialog(Activity activity) {
        super(activity, R.style.customPickerDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A dim of 0.15 is light. It only takes effect together with FLAG_DIM_BEHIND, which is
        // added next.
        getWindow().getAttributes().dimAmount = 0.15f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The layout from getLayoutId must contain a view with id content, because the reveal
        // listener is attached to it.
        final View contentView = findViewById(R.id.content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reveal waits for the first layout pass because the width and height are zero
            // before it, and the center and radius are computed from them.
            contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener is removed first so the reveal runs once. Later relayouts, such
                    // as an ADJUST_RESIZE when the keyboard opens, would otherwise replay it.
                    v.removeOnLayoutChangeListener(this);
                    int cx = 0;
                    int cy = 0;
                    float finalRadius = 0;

                    switch (getAnimationDirection()) {
                        case MIDDLE:
                            cx = contentView.getWidth() / 2;
                            cy = contentView.getHeight() / 2;
                            // For example, a 600 x 400 px view gives the center (300, 200) and a
                            // final radius of 600 / 1.3 ≈ 461.5 px.
                            finalRadius = contentView.getWidth() / 1.3f;
                            break;
                        case BOTTOM_LEFT:
                            cx = 0;
                            cy = contentView.getHeight();
                            // The circle grows from the bottom-left corner. A 600 px wide view
                            // gives a final radius of 600 × 1.3 = 780 px.
                            finalRadius = contentView.getWidth() * 1.3f;
                            break;
                    }

                    Animator anim = ViewAnimationUtils.createCircularReveal(contentView, cx, cy, 0, finalRadius);
                    anim.start();
                }
            });
        }
    }

    public static enum RevealStartDirection {
        MIDDLE,
        BOTTOM_LEFT
    }
}
