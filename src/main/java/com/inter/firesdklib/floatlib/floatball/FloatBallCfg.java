package com.inter.firesdklib.floatlib.floatball;

import android.graphics.drawable.Drawable;

/**
 * How the ball looks and where it sits: its size in px, its background and its side.
 */
public class FloatBallCfg {

    public Drawable mIcon;
    public int mSize;
    public Gravity mGravity;
    public boolean mHideHalfLater;

    /**
     * mHideHalfLater starts false; call setHideHalfLater after construction to enable the slide.
     */
    public FloatBallCfg(int size, Drawable icon, Gravity gravity) {
        mSize = size;
        mIcon = icon;
        mGravity = gravity;
    }

    /**
     * When set, the ball slides half off its side a few seconds after it shows.
     */
    public void setHideHalfLater(boolean hideHalfLater) {
        mHideHalfLater = hideHalfLater;
    }

    public enum Gravity {
        /**
         * Flags for FrameLayout.LayoutParams, which FloatBallManager.show uses.
         */
        LEFT_CENTER(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL),
        RIGHT_CENTER(android.view.Gravity.RIGHT | android.view.Gravity.CENTER_VERTICAL);

        private final int mValue;

        Gravity(int value) {
            mValue = value;
        }

        public int getGravity() {
            return mValue;
        }
    }
}
