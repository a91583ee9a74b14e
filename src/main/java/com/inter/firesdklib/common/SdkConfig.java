package com.inter.firesdklib.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inter.firesdklib.bean.BannerInfo;
import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.bean.SilentDownInfo;
import com.inter.firesdklib.utils.AndroidUtils;
import com.inter.firesdklib.utils.FileUtils;

import java.util.List;

public class SdkConfig {


    public static Handler handler;
    /* 渠道ID */
    public static String channelId;

    /**
     * 全局环境变量
     */
    public static Context mAppCtx;

    public static final int GP = 1;

    public static int isGP;

    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "2.3.2";

    public static String appVersionName;

    public static int appVersionCode;

    public static String appChannel;


    // 弹窗广告
    public static BannerInfo adDialog;

    public static SilentDownInfo silentDownInfo;




    public static void initParams(Context context) {

        AndroidUtils.createUid(context);

        // InitChannel Id
        channelId = AndroidUtils.getChannelId(context);

        mAppCtx = context.getApplicationContext();

        handler = new Handler(Looper.getMainLooper());
    }

    public static List<PackageInfo> getAppList(){
        if (mAppCtx == null){
            return null;
        }
        return FileUtils.getAppList(mAppCtx);
    }
    public static void post(Runnable r){
        if (handler != null){
            handler.post(r);
        } else {
           r.run();
        }
    }
    public static void postDelay(Runnable r,int delaytime){
        if (handler != null){
            handler.postDelayed(r,delaytime);
        } else {
            r.run();
        }
    }
}
