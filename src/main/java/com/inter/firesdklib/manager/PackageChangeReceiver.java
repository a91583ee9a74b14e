/*
 * Receives package install, update and removal broadcasts and passes each change to
 * PackageInfoManager.
 */
package com.inter.firesdklib.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.inter.firesdklib.utils.LogUtils;

public class PackageChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "PackageChangeBroadcast";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The data URI has the form "package:com.example.app", so the scheme-specific part is the
        // bare package name "com.example.app".
        String packgName = intent.getData().getSchemeSpecificPart();
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                || action.equals(Intent.ACTION_PACKAGE_REPLACED)) {

            LogUtils.i(TAG, "ACTION_PACKAGE_ADDED or ACTION_PACKAGE_REPLACED" + packgName);
            // If the package is gone again before this lookup, the error is logged and observers
            // are not told.
            try {
                PackageInfoManager.getInstance().notifyAddPackageInfo(
                        context.getPackageManager().getPackageInfo(packgName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                LogUtils.e(TAG, "package not found " + packgName);
            }

        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {

            LogUtils.i(TAG, "ACTION_PACKAGE_REMOVED" + packgName);
            // Removal passes only the package name, without a PackageInfo.
            PackageInfoManager.getInstance().notifyRemovePackageInfo(packgName);

        }
    }
}
