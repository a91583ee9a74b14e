package com.inter.firesdklib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.ServiceConnectionManager;
import com.inter.firesdklib.image.core.ImageLoader;
import com.inter.firesdklib.log.CrashHandler;
import com.inter.firesdklib.manager.LogStatManager;
import com.inter.firesdklib.utils.AndroidUtils;
import com.inter.firesdklib.utils.IPCUtil;
import com.inter.firesdklib.widget.ADView;

/**
 * @className AdSdk
 **/

public class AdSdk {

    private static final String TAG = "AdSdk";
    private static boolean isInit;
    public static AdSdk instance;

    public static AdSdk getInstance(){
        if (instance == null){
            synchronized (AdSdk.class){
                if (instance == null) {
                    instance = new AdSdk();
                }
            }
        }
        return instance;
    }
    /**
     * 初始化，仅在主进程中执行.
     */
    public static void init(final Context context,final String appChannel) {
        IPCUtil.runInMainProcess(context, new Runnable() {
            @Override
            public void run() {
                Log.i(TAG,"init");
                setBaseInfo(1, AndroidUtils.getVersionName(context), AndroidUtils.getVersionCode(context), appChannel+"");
                SdkConfig.initParams(context);
                ServiceConnectionManager.getInstance().bindDownloadService();
                CrashHandler.init(context);
                LogStatManager.startup(context);
                ImageLoader.getInstance().initImageEngine(context);
            }
        });
    }
    /**
     * 初始化集成SDK宿主应用的基本信息
     *
     * @param isGP            是否是推广应用
     * @param appVersionName  应用版本名称
     * @param appVersionCode  应用版本号码
     * @param appChannel      应用渠道
     */
    public static void setBaseInfo(int isGP, String appVersionName, int appVersionCode, String appChannel) {
        SdkConfig.isGP = isGP;
        SdkConfig.appVersionName = appVersionName;
        SdkConfig.appVersionCode = appVersionCode;
        SdkConfig.appChannel = appChannel;
    }

    public static ADView initAd(Activity context){
        if (context == null){
            throw new NullPointerException("context param can't be null");
        }
        if (!isInit) {
            InitSdk.getInstance().initData(context);
            isInit = true;
        }
        return new ADView();
    }
}
