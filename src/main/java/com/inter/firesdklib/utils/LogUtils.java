/*
 * Wraps Android logcat and adds a statistics hook. Each public w, v, i, d and e call is gated by
 * the constant DEBUG and forwards to one of two private log methods. Those methods take the tag
 * and a method#line prefix from the call stack and pick the android.util.Log call by level. With
 * DEBUG false as written, those calls print nothing, while s still sends every non-null LogBean to
 * StatService before its summary line goes to i.
 */
package com.inter.firesdklib.utils;

import android.util.Log;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.log.LogBean;
import com.inter.firesdklib.log.StatService;

public class LogUtils {
    /**
     * A static final false constant, so the compiler can drop every guarded body; setting it true
     * turns the w, v, i, d and e output on.
     */
    public static final boolean DEBUG = false;

    private static void log(int level, String msg) {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        // Index 4 steps over the two getStackTrace frames, this method and the public wrapper,
        // which leaves the code that called the wrapper; another call layer in between would move
        // the tag onto the wrong frame. When reached through s, that frame is s itself, so the tag
        // reads LogUtils.
        StackTraceElement st = sts[4];
        String tag = st.getClassName();
        // Keeps the simple class name, so com.inter.firesdklib.ui.AppListActivity becomes
        // AppListActivity; a name with no dot gives lastIndexOf -1 and stays whole.
        tag = tag.substring(tag.lastIndexOf(".") + 1);
        // The message becomes method#line [msg], for example onCreate#42 [loaded].
        msg = st.getMethodName() + "#" + st.getLineNumber() + " [" + msg
                + "]";
        switch (level) {
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            // Levels other than these five, such as Log.ASSERT, print nothing.
            default:
                break;
        }
    }


    /**
     * Same frame lookup and formatting as the two-argument log; the Throwable is passed on so its
     * stack trace is printed too.
     */
    private static void log(int level, String msg, Throwable tr) {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        StackTraceElement st = sts[4];
        String tag = st.getClassName();
        tag = tag.substring(tag.lastIndexOf(".") + 1);
        msg = st.getMethodName() + "#" + st.getLineNumber() + " [" + msg
                + "]";
        switch (level) {
            case Log.ERROR:
                Log.e(tag, msg, tr);
                break;
            case Log.INFO:
                Log.i(tag, msg, tr);
                break;
            case Log.WARN:
                Log.w(tag, msg, tr);
                break;
            case Log.DEBUG:
                Log.d(tag, msg, tr);
                break;
            case Log.VERBOSE:
                Log.v(tag, msg, tr);
                break;
            default:
                break;
        }
    }

    public static void w(String tag) {
        if (DEBUG) {
            log(Log.WARN, tag);
        }
    }

    public static void w(String tag, Throwable tr) {
        if (DEBUG) {
            log(Log.WARN, tag, tr);
        }
    }


    /**
     * Only msg reaches log, and the printed tag still comes from the calling class; the
     * three-argument v, i, d and e forms work the same way.
     */
    public static void w(String tag, String msg) {
        if (DEBUG) {
            log(Log.WARN, msg);
        }
    }

    public static void v(String tag) {
        if (DEBUG) {
            log(Log.VERBOSE, tag);
        }
    }

    public static void v(String tag, Throwable tr) {
        if (DEBUG) {
            log(Log.VERBOSE, tag, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (DEBUG) {
            log(Log.VERBOSE, msg);
        }
    }

    public static void i(String tag) {
        if (DEBUG) {
            log(Log.INFO, tag);
        }
    }

    public static void i(String tag, Throwable tr) {
        if (DEBUG) {
            log(Log.INFO, tag, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG) {
            log(Log.INFO, msg);
        }
    }

    public static void d(String tag) {
        if (DEBUG) {
            log(Log.DEBUG, tag);
        }
    }

    public static void d(String tag, Throwable tr) {
        if (DEBUG) {
            log(Log.DEBUG, tag, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            log(Log.DEBUG, msg);
        }
    }

    public static void e(String tag) {
        if (DEBUG) {
            log(Log.ERROR, tag);
        }
    }

    public static void e(String tag, Throwable tr) {
        if (DEBUG) {
            log(Log.ERROR, tag, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (DEBUG) {
            log(Log.ERROR, msg);
        }
    }

    /**
     * A null bean does nothing. Otherwise the bean is sent first, whatever DEBUG is, and the
     * summary is logged after, showing GP:true only when gp equals SdkConfig.GP.
     */
    public static void s(LogBean logBean) {
        if (logBean != null) {
            sendLog(logBean);
            i(
                    "StatLog",
                    "Type:"
                            + logBean.type
                            + ",GP:"
                            + (logBean.gp == SdkConfig.GP ? "true" : "false")
                            + ",Action:" + logBean.action + ",A1:"
                            + logBean.a1 + ",A2:" + logBean.a2 + ",A3:"
                            + logBean.a3

            );

        }

    }

    private static void sendLog(LogBean bean) {
        StatService.send(bean);
    }


}
