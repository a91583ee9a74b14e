/*
 * Shows a floating ball over an Activity and routes taps on it to AppListActivity. start builds a
 * FloatBallCfg from the size FloatBallUtil reports and a white circle drawable. It then hides any
 * ball this object still holds and creates and shows a new FloatBallManager; destory hides the
 * current one. The manager field is the only state kept between calls.
 */
package com.inter.firesdklib.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.floatlib.FloatBallManager;
import com.inter.firesdklib.floatlib.FloatBallUtil;
import com.inter.firesdklib.floatlib.floatball.FloatBall;
import com.inter.firesdklib.floatlib.floatball.FloatBallCfg;
import com.inter.firesdklib.floatlib.utils.DensityUtil;
import com.inter.firesdklib.ui.AppListActivity;
import com.inter.firesdklib.utils.AssetsUtil;

public class ADView {
    private FloatBallManager mFloatballManager;

    public ADView start(Activity act, FloatBallCfg.Gravity gravity, boolean isHideHalfLater) {
        int ballSize = FloatBallUtil.getFloatBallSize(act);
        int floatBallSize = DensityUtil.dip2px(act, ballSize);
        // FloatView.ballSize is static and gets the dp value, not the pixel size given to
        // FloatBallCfg, and every FloatView shares it.
        FloatView.ballSize = ballSize;
        Drawable drawable = AssetsUtil.getDrawable(AssetsUtil.bg_white_solid_circle);

        FloatBallCfg floatBallCfg = new FloatBallCfg(floatBallSize, drawable, gravity);
        floatBallCfg.setHideHalfLater(isHideHalfLater);

        // A ball this view still shows is hidden before its manager is replaced.
        destory();
        mFloatballManager = new FloatBallManager(act, floatBallCfg);
        if (mFloatballManager.getMenuItemSize() == 0) {
            mFloatballManager.setOnFloatBallClickListener(new FloatBallManager.OnFloatBallClickListener() {
                @Override
                public void onFloatBallClick() {

                    if (mFloatballManager != null) {
                        FloatBall floatBall = mFloatballManager.getFloatBall();
                        if (floatBall != null) {
                            FloatView floatView = floatBall.getFloatView();
                            if (floatView != null) {
                                floatView.setRingVisible(View.GONE);
                            }
                        }
                    }

                    // The application context is not an Activity, so this launch needs NEW_TASK;
                    // the ring is set to GONE before the list is opened.
                    Intent it = new Intent(SdkConfig.mAppCtx, AppListActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SdkConfig.mAppCtx.startActivity(it);
                }
            });
        }
        mFloatballManager.show();
        // Returns this so start can be chained with other calls on the same ADView.
        return this;
    }


    public void destory() {
        if (mFloatballManager != null)
            mFloatballManager.hide();
    }


}
