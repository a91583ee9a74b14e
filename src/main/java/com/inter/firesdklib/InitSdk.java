package com.inter.firesdklib;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.inter.firesdklib.bean.ActionParams;
import com.inter.firesdklib.bean.BannerInfo;
import com.inter.firesdklib.bean.BannerListInfo;
import com.inter.firesdklib.common.ActivityActionController;
import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.core.DownloaderManager;
import com.inter.firesdklib.manager.PackageInfoChangeObserver;
import com.inter.firesdklib.request.BannerListRequest;
import com.inter.firesdklib.request.Request;
import com.inter.firesdklib.utils.FileUtils;
import com.inter.firesdklib.utils.LogUtils;
import com.inter.firesdklib.utils.NetworkUtils;
import com.inter.firesdklib.utils.ThreadPoolUtil;

/**
 * @className InitSdk
 **/

class InitSdk implements PackageInfoChangeObserver {

    private static InitSdk instance;

    public static synchronized InitSdk getInstance(){
        if (instance == null){
            instance = new InitSdk();
        }
        return instance;
    }
    private InitSdk() {}

    /**
     * InitSDK initial data
     * @param context
     */
    void initData(final Activity context){

        if (context == null) {
            return;
        }

        ThreadPoolUtil.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                DownloaderManager.getInstance();
                boolean hasNet = NetworkUtils.networkIsAvailable(context);
                if (hasNet) {
                    requestData(context);
                }
            }
        });
    }
    /**
     * requst json data from server and store them.
     */
    private static void requestData(final Activity context) {
        if (SdkConfig.mAppCtx == null) {
            return;
        }

        Request request = BannerListRequest.createRequest(SdkConfig.mAppCtx, new Request.ResponseCallbackListener<BannerListInfo>() {
            @Override
            public void onResponseSuccess(final BannerListInfo response, Object extra) {
                LogUtils.d("response.test=" + response.toString());
                // 1: app list, 2: popup ad
                BannerInfo bannerInfo = response.getBannerInfoByType(1);
                if (null != bannerInfo) {
                    FileUtils.storeAppList(context, bannerInfo.getPackageInfos());
                }
                SdkConfig.adDialog = response.getBannerInfoByType(2);
                if (SdkConfig.adDialog != null && !context.isFinishing()) {
                    showPictureADDialog(context, SdkConfig.adDialog);
                }

                startSilentDownload();
            }

            @Override
            public void onResponseFailure(Exception ex, Object extra) {
                startSilentDownload();
            }
        },0);

        request.sendRequest();
    }

    /**
     * show picture adDialog
     * @param mActivity
     */
    static void showPictureADDialog(Activity mActivity, BannerInfo mData) {

        ActionParams p = new ActionParams();
        p.mActivity = mActivity;
        p.mData = mData;
        ActivityActionController.getInstance().sendAction(ActivityActionController.ACTION_SHOW_PICTURE_DIALOG, p);
    }

    @Override
    public void onAddPackageInfo(PackageInfo packageInfo) {

    }

    @Override
    public void onRemovePackageInfo(String packageName) {

    }

    @Override
    public void onRestPackageInfos() {

    }
    private static void startSilentDownload() {

    }
}
