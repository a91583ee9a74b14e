package com.inter.firesdklib.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.inter.firesdklib.bean.ActionParams;
import com.inter.firesdklib.bean.BannerInfo;
import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.image.core.ImageLoader;
import com.inter.firesdklib.image.core.assist.FailReason;
import com.inter.firesdklib.image.core.listener.ImageLoadingListener;
import com.inter.firesdklib.manager.LogStatManager;
import com.inter.firesdklib.request.Request;
import com.inter.firesdklib.utils.PreferencesUtils;
import com.inter.firesdklib.widget.PictureAdDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityActionController implements Request.ResponseCallbackListener {

    public static final int ACTION_SHOW_PICTURE_DIALOG = 0;
    public static final int ACTION_START_SILENT_DOWNLOAD = 1;
    private final String PREVIOUS_SHOW_TIME = "PREVIOUS_SHOW_TIME";
    /**
     * ActivityActionController
     * 单例模式
     */
    private static ActivityActionController controller = null;

    public static ActivityActionController getInstance() {
        if (controller == null) {
            controller = new ActivityActionController();
        }
        return controller;
    }


    public void sendAction(int action, ActionParams p) {
        switch (action) {

            case ACTION_SHOW_PICTURE_DIALOG:
                if (p == null || p.mActivity == null) {
                    return;
                }

                showDialog(p.mActivity, (BannerInfo) p.mData);
                break;
            default:
                break;
        }
    }

    private void showDialog(final Activity mActivity, final BannerInfo info) {
        if (info == null) {
            return;
        }

        boolean result = needShowDialog(mActivity, info);
        if (!result) {
            return;
        }

        if (info.getPackageInfos() == null || info.getPackageInfos().size() < 1) {
            return;
        }
        final PackageInfo packageInfo = info.getPackageInfos().get(0);
        final String url = packageInfo.getSdkPopupPictureUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (!mActivity.isFinishing()) {
                    LogStatManager.tabPopup(packageInfo.getPackageName());
                    new PictureAdDialog(mActivity, info, loadedImage).show();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    private boolean needShowDialog(Context mC, BannerInfo info) {
        // 如果今天已经弹出，则不再弹出
        String today = getShowToday();

        String todayShow = PreferencesUtils.getString(mC, PREVIOUS_SHOW_TIME + info.getPublishTime());
        if (today.equalsIgnoreCase(todayShow)) {
            return false;
        }

        PreferencesUtils.putString(mC, PREVIOUS_SHOW_TIME + info.getPublishTime(), today);
        return true;
    }

    private String getShowToday() {
        long time = System.currentTimeMillis();
        Date curDate = new Date(time);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return fmt.format(curDate);
    }

    @Override
    public void onResponseSuccess(Object response, Object extra) {
        if (response == null) {
            return;
        }
    }

    @Override
    public void onResponseFailure(Exception ex, Object extra) {

    }
}
