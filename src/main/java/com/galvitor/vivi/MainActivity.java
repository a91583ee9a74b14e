package com.galvitor.vivi;

import android.app.Activity;
import android.os.Bundle;

import com.inter.firesdklib.AdSdk;
import com.inter.firesdklib.floatlib.floatball.FloatBallCfg;
import com.inter.firesdklib.widget.ADView;

public class MainActivity extends Activity {

    private ADView mADView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view returned by start is kept for onDestroy, which calls destory on it.
        super.onCreate(savedInstanceState);
        mADView = AdSdk.initAd(this).start(this, FloatBallCfg.Gravity.RIGHT_CENTER, true);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy; if onCreate never set mADView, this throws
        // NullPointerException.
        mADView.destory();
        super.onDestroy();
    }
}
