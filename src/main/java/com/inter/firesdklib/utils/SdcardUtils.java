/*
 * Builds paths on external storage, returning null whenever Environment reports a state other than
 * MEDIA_MOUNTED.
 */
package com.inter.firesdklib.utils;

import android.os.Environment;

import com.inter.firesdklib.common.Constants;

import java.io.File;

public class SdcardUtils {
    // 获取下载根目录路径
    public static final String getDownloadRootDirPath() {
        String path = null;
        if (isSdcardAvaliable()) {
            // With storage at /storage/emulated/0, the path is that directory, a separator, then
            // Constants.SDCARD_ROOT_DIR, passed to makeDirs before being returned.
            path = getSDCardPath() + File.separator + Constants.SDCARD_ROOT_DIR;
            FileUtils.makeDirs(path);
        }
        return path;
    }

    // 判断存储卡存在状态
    public static boolean isSdcardAvaliable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // 获取SD卡路径
    public static String getSDCardPath() {
        String path = null;
        if (isSdcardAvaliable()) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
    }
}
