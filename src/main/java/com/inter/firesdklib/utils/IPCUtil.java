/*
 * Runs a Runnable on the calling thread only when the current process has a given name, and finds
 * that name once per process. getCurrentProcessName first reads /proc/self/cmdline. On Lollipop
 * and later it then matches this pid among the running processes from ActivityManager, and last
 * falls back to the application's declared process name. The first result is cached in
 * sCurrentProcessName.
 */
package com.inter.firesdklib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class IPCUtil {

    /**
     * Treats the process named after the package as the main one; a process declared under any
     * other name does not run the task.
     */
    public static void runInMainProcess(Context context, Runnable runnable) {
        runInProcess(context, context.getPackageName(), runnable);
    }

    public static void runInNonMainProcess(Context context, Runnable runnable) {
        if (!context.getPackageName().equals(getCurrentProcessName(context))) {
            runnable.run();
        }
    }

    /**
     * For example package "com.a" and tail ":remote" give "com.a:remote", the name Android gives a
     * private process declared as ":remote".
     */
    public static String makeProcessName(Context context, String tailProcessName) {
        return context.getPackageName() + tailProcessName;
    }

    public static void runInProcess(Context context, String processName, Runnable runnable) {
        if (processName.equals(getCurrentProcessName(context))) {
            runnable.run();
        }
    }

    /**
     * Filled by the first successful lookup; later calls return it without reading /proc or asking
     * ActivityManager.
     */
    private static String sCurrentProcessName;

    public static String getCurrentProcessName(Context context) {
        if (sCurrentProcessName != null) {
            return sCurrentProcessName;
        }

        File procFile = new File("/proc/self/cmdline");
        if (procFile.isFile()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(procFile)));
                String procName = reader.readLine();
                if (!TextUtils.isEmpty(procName)) {
                    // cmdline ends the name with NUL bytes, which readLine keeps and trim removes,
                    // since trim drops every char at or below a space.
                    sCurrentProcessName = procName.trim();
                    return sCurrentProcessName;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
                if (processInfoList != null) {
                    for (ActivityManager.RunningAppProcessInfo appProcessInfo : processInfoList) {
                        if (appProcessInfo.pid == Process.myPid()) {
                            sCurrentProcessName = appProcessInfo.processName.trim();
                            return sCurrentProcessName;
                        }
                    }
                }
            }
        }
        // Last resort: the process name from the application info, which names the application's
        // default process and so may differ from the name of a secondary process.
        sCurrentProcessName = context.getApplicationInfo().processName;
        return sCurrentProcessName;
    }
}
