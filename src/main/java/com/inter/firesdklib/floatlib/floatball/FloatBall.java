package com.inter.firesdklib.floatlib.floatball;

import android.content.Context;
import android.widget.FrameLayout;

import com.inter.firesdklib.widget.FloatView;

/**
 * The ball: the animated FloatView on the cfg's background.
 */
public class FloatBall extends FrameLayout {

    private static final int HIDE_HALF_DELAY = 3000;

    private FloatView mFloatView;
    private FloatBallCfg mCfg;

    public FloatBall(Context context, FloatBallCfg cfg) {
        super(context);
        mCfg = cfg;
        // cfg.mIcon is the background, and FloatView is drawn above it.
        setBackground(cfg.mIcon);
        mFloatView = new FloatView(context);
        addView(mFloatView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public FloatView getFloatView() {
        return mFloatView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // translationX survives a detach, so this reset makes a re-shown ball start fully on
        // screen.
        setTranslationX(0);
        if (mCfg.mHideHalfLater) {
            postDelayed(mHideHalf, HIDE_HALF_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending slide so it cannot animate a detached view.
        removeCallbacks(mHideHalf);
        super.onDetachedFromWindow();
    }

    private final Runnable mHideHalf = new Runnable() {
        @Override
        public void run() {
            int half = mCfg.mSize / 2;
            // Example: with mSize 180 px the ball slides 90 px, to the left on LEFT_CENTER and to
            // the right otherwise.
            animate().translationX(mCfg.mGravity == FloatBallCfg.Gravity.LEFT_CENTER ? -half : half);
        }
    };
}
