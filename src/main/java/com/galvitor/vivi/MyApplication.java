package com.galvitor.vivi;

import android.app.Application;

import com.inter.firesdklib.AdSdk;

public class MyApplication extends Application {

    @Override

    public void onCreate() {
        super.onCreate();
        AdSdk.init(this,"test_channel");

    }


}
