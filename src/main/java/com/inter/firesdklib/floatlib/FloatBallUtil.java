package com.inter.firesdklib.floatlib;

import android.app.Activity;

public class FloatBallUtil {

    /**
     * The ball's size in dp: FloatView's 85 dp chest and a small margin around it.
     */
    public static final int FLOAT_BALL_SIZE = 90;

    /**
     * Always the dp constant. Convert it with DensityUtil.dip2px before using it as pixels.
     */
    public static int getFloatBallSize(Activity activity) {
        return FLOAT_BALL_SIZE;
    }
}
