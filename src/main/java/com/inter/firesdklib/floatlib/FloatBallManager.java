package com.inter.firesdklib.floatlib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.inter.firesdklib.floatlib.floatball.FloatBall;
import com.inter.firesdklib.floatlib.floatball.FloatBallCfg;

/**
 * Shows the float ball over an activity's content and reports a tap on it.
 */
public class FloatBallManager {

    public interface OnFloatBallClickListener {
        void onFloatBallClick();
    }

    private Activity mActivity;
    private FloatBallCfg mCfg;
    private FloatBall mFloatBall;
    private OnFloatBallClickListener mListener;

    public FloatBallManager(Activity activity, FloatBallCfg cfg) {
        mActivity = activity;
        mCfg = cfg;
        mFloatBall = new FloatBall(activity, cfg);
        // mListener is read only when the ball is tapped, so the listener may be set later or
        // replaced.
        mFloatBall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFloatBallClick();
                }
            }
        });
    }

    public void show() {
        // Showing twice does nothing. Adding a view that already has a parent would throw
        // IllegalStateException.
        if (mFloatBall.getParent() != null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
        // Square, mSize px on each side, placed on the left or right edge and centered vertically.
        decorView.addView(mFloatBall, new FrameLayout.LayoutParams(mCfg.mSize, mCfg.mSize, mCfg.mGravity.getGravity()));
    }

    public void hide() {
        // Does nothing when the ball is not shown.
        ViewGroup parent = (ViewGroup) mFloatBall.getParent();
        if (parent != null) {
            parent.removeView(mFloatBall);
        }
    }

    public FloatBall getFloatBall() {
        return mFloatBall;
    }

    /**
     * This manager holds no menu.
     */
    public int getMenuItemSize() {
        return 0;
    }

    public void setOnFloatBallClickListener(OnFloatBallClickListener listener) {
        mListener = listener;
    }
}
