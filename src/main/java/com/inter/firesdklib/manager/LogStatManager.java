/*
 * Reports SDK usage events. Each public method maps one user or install event to an action string
 * plus optional detail, and passes it to sendLog. sendLog wraps it in a LogBean with the GP flag
 * and the device uid, then hands it to LogUtils.s.
 */
package com.inter.firesdklib.manager;

import android.content.Context;

import com.inter.firesdklib.common.Constants;
import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.log.LogBean;
import com.inter.firesdklib.log.LogType;
import com.inter.firesdklib.utils.AndroidUtils;
import com.inter.firesdklib.utils.LogUtils;
import com.inter.firesdklib.utils.PreferencesUtils;

public class LogStatManager {

    /**
     * The activation event is sent only while the stored flag is false; the flag is saved right
     * after sending, so only the first startup logs it. A startup operation is logged on every
     * call.
     */
    public static void startup(Context context) {
        boolean isActivation = PreferencesUtils.getBoolean(context, Constants.KEY_SDK_ACTIVATION);
        if (!isActivation) {
            sendLog(LogType.TYPE_ACTIVATION, "", "", "");
            PreferencesUtils.putBoolean(context, Constants.KEY_SDK_ACTIVATION, true);
        }

        sendLog(LogType.TYPE_OPERATION, "startup", "", "");
    }

    public static void wakeup(String text) {
        sendLog(LogType.TYPE_OPERATION, "wakeup", text, "");
    }

    /**
     * Logged under the shortcut log type, not the general operation type.
     */
    public static void createShortcut(String allPackageType) {
        sendLog(LogType.TYPE_SETSHORTCUT, "click_shortcut", allPackageType, "");
    }

    public static void tabPopup(String popLogType) {
        sendLog(LogType.TYPE_OPERATION, "tab_popup", popLogType, "");
    }

    public static void btnPopupClick() {
        sendLog(LogType.TYPE_OPERATION, "btn_popupclick", "", "");
    }

    public static void tabMore() {
        sendLog(LogType.TYPE_OPERATION, "tab_more", "", "");
    }

    /**
     * The caller supplies the action name itself, unlike the fixed actions of the other methods.
     */
    public static void clickBtn(String actionBtn, String btnLogType) {
        sendLog(LogType.TYPE_OPERATION, actionBtn, btnLogType, "");
    }

    /**
     * "notibar" in a3 marks a notification bar as the source of the install click.
     */
    public static void clickNotify(String notifyLogType) {
        sendLog(LogType.TYPE_OPERATION, "btn_install", notifyLogType, "notibar");
    }

    public static void slientDownloadStart(String current_size) {
        sendLog(LogType.TYPE_OPERATION, "slientdownloadstart", current_size, "");
    }

    public static void downloadStart(String current_size) {
        sendLog(LogType.TYPE_OPERATION, "downloadstart", current_size, "");
    }

    public static void slientDownloadSuccess(String current_size) {
        sendLog(LogType.TYPE_OPERATION, "slientdownloadsuccess", current_size, "");
    }

    public static void logDownloadSuccess(String current_size) {
        sendLog(LogType.TYPE_OPERATION, "downloadsuccess", current_size, "");
    }

    public static void slientInstallPopup(String clickpackage) {
        sendLog(LogType.TYPE_OPERATION, "slientinstallpopup", clickpackage, "");
    }

    public static void installSuccess(String clickpackage) {
        sendLog(LogType.TYPE_OPERATION, "installsuccess", clickpackage, "");
    }

    public static void slientRInstallSuccess(String clickpackage) {
        sendLog(LogType.TYPE_OPERATION, "slientRinstallsuccess", clickpackage, "");
    }

    public static void slientInstallSuccess(String clickpackage) {
        sendLog(LogType.TYPE_OPERATION, "slientinstallsuccess", clickpackage, "");
    }

    public static void rootSuccess() {
        sendLog(LogType.TYPE_OPERATION, "rootsuccess", "", "");
    }

    /**
     * a1 is always filled with the uid from SdkConfig.mAppCtx, so caller values go only into a2
     * and a3. The method is synchronized on the class, so beans are built and sent one at a time.
     */
    private synchronized static void sendLog(LogType logType, String action, String a2, String a3) {
        LogBean logBean = new LogBean();
        logBean.type = logType;
        logBean.gp = SdkConfig.isGP;
        logBean.action = action;
        logBean.a1 = AndroidUtils.getUid(SdkConfig.mAppCtx);
        logBean.a2 = a2;
        logBean.a3 = a3;

        LogUtils.s(logBean);
    }

}
