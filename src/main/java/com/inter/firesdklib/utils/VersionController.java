/*
 * Reports whether a non-empty download URL contains the text market, and whether SdkConfig.isGP
 * equals SdkConfig.GP.
 */
package com.inter.firesdklib.utils;

import android.text.TextUtils;

import com.inter.firesdklib.common.SdkConfig;

public class VersionController {


    public static boolean isGpDownloadUrl(String downloadUrl) {
        return !TextUtils.isEmpty(downloadUrl)
                && downloadUrl.contains("market");
    }


    public static boolean isGpVersion() {
        return SdkConfig.isGP == SdkConfig.GP;
    }
}
