/*
 * Queries the package manager and launches Google Play view intents. isHasPackage and
 * getPackageInfo answer false or null for a null argument or an absent package instead of
 * throwing. isGPAvailable combines them, and both openGooglePlayByUrl forms use it to decide
 * whether to build a view intent aimed at the Play package. They launch it through startActivity,
 * which turns any launch failure into false.
 */
package com.inter.firesdklib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class PackageUtils {

    public static boolean isHasPackage(Context context, String pkg) {
        if (pkg == null || context == null)
            return false;
        PackageManager pm = context.getPackageManager();
        try {
            // Any exception, including NameNotFoundException for an absent package, lands in the
            // catch and yields false.
            pm.getPackageInfo(pkg, PackageManager.GET_GIDS);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if (context == null || packageName == null) {
            return null;
        }
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
        return info;
    }

    public static boolean isGPAvailable(Context context) {
        boolean ret = false;
        // True only when both the package named by AndroidUtils.GP_PACKAGE_NAME and
        // com.google.android.gsf are installed.
        if (isHasPackage(context, AndroidUtils.GP_PACKAGE_NAME)
                && (getPackageInfo(context, "com.google.android.gsf") != null)) {
            ret = true;
        }
        return ret;
    }

    public static boolean startActivity(Context context, Intent intent) {
        boolean ret = false;
        try {
            context.startActivity(intent);
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    public static boolean openGooglePlayByUrl(Context context, String url) {
        boolean ret = false;
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        } else if (isGPAvailable(context) && !TextUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage(AndroidUtils.GP_PACKAGE_NAME);
                // Starting an activity from a context that is not an Activity, such as the
                // application context, needs FLAG_ACTIVITY_NEW_TASK.
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                }
                intent.setData(Uri.parse(url));
                ret = startActivity(context, intent);
            } catch (Exception e) {
            }
        }
        // When Play is unavailable, ret stays false and nothing is opened.
        return ret;
    }

    public static boolean openGooglePlayByUrl(Context context, String url, String orignUrl) {
        boolean ret = false;
        // An empty orignUrl returns false here even when Play is installed.
        if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(orignUrl)) {
            return false;
        } else if (isGPAvailable(context) && !TextUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage(AndroidUtils.GP_PACKAGE_NAME);
                if (!(context instanceof Activity)) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                }
                intent.setData(Uri.parse(url));
                ret = startActivity(context, intent);
            } catch (Exception e) {
            }
        } else {
            // Google Play not available: open the original URL instead
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(orignUrl));
            // NEW_TASK is set whatever the context type, and a launch error still comes back as
            // false from startActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ret = startActivity(context, intent);

        }
        return ret;
    }

}
