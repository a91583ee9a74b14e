/*
 * Installs one process-wide handler for uncaught exceptions and keeps the handler that was there
 * before, so a crash is passed on to it afterwards (or the process is killed when there was none).
 * On a crash it builds a text report from the time, app version, exception and full stack trace,
 * sends it on a separate thread, and writes it to storage if sending throws. During init, when the
 * permission check passes, a stored report from an earlier failed send is read back, its file
 * deleted, and the report sent again.
 */
package com.inter.firesdklib.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Process;

import com.inter.firesdklib.net.HttpRequest;
import com.inter.firesdklib.request.ClientLogRequest;
import com.inter.firesdklib.utils.AndroidUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息捕捉类
 */
@SuppressLint("NewApi")
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Set once by init; later init calls with a non-null context change nothing.
     */
    private static CrashHandler sInstance;

    private Context mContext;
    /**
     * The handler installed before init; uncaughtException forwards every crash to it, or kills
     * the process when it is null.
     */
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;

    private CrashHandler(Context context) {
        // Keeps the application context, so the caller's context is not held for the life of the
        // process.
        mContext = context.getApplicationContext();
    }

    /**
     * 初始化
     */
    public static void init(Context context) {
        // With a null context no handler is installed at all.
        if (context == null) {
            return;
        }
        if (sInstance == null) {
            sInstance = new CrashHandler(context);
            // Read before the replacement below, otherwise the chain would point back at this
            // instance.
            sInstance.mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(sInstance);

            // Without permission the handler stays installed; only the resend of a stored report
            // is skipped.
            if (!AndroidUtils.hasPermission(context)) {
                return;
            }

            // 发送之前未上传成功的崩溃日志
            sInstance.checkAndSendUnUploadCrashLog();

        }
    }

    /**
     * 发生未捕捉的异常时处理方法
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The report is sent, or kept when that fails, on a background thread that is waited for
        // before the previous handler or killProcess ends the process.
        try {
            // An interrupt while waiting is ignored and crash handling goes on.
            handleException(ex).join();
        } catch (InterruptedException e) {
        }

        ex.printStackTrace();

        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * 异常信息收集并发送
     */
    private Thread handleException(Throwable ex) {
        // Returns the already started sender thread so uncaughtException can wait for it.
        return sendStat(fomatCrashInfo(ex));
    }

    /**
     * 格式化错误信息
     */
    private String fomatCrashInfo(Throwable ex) {
        String logTime = "logTime:" + AndroidUtils.getCurrentTime();
        String exception = "exception:" + ex.toString();

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        String crashInfo = writer.toString();
        // The digest is taken from the same trace text that is dumped below, so equal traces give
        // equal crashMD5 fields.
        String crashMD5 = "crashMD5:" + AndroidUtils.getMD5Str(crashInfo);
        String crashDump = "crashDump:{" + crashInfo + "}";
        printWriter.close();

        String appVerName = "appVerName:" + AndroidUtils.getVersionName(mContext);
        String appVerCode = "appVerCode:" + AndroidUtils.getVersionCode(mContext);

        // Each field sits on its own line with CRLF endings between start and end markers;
        // crashDump spans several lines because the trace itself has line breaks.
        return "start" + "\r\n" + logTime + "\r\n" + appVerName + "\r\n" + appVerCode + "\r\n" + exception + "\r\n" + crashMD5 + "\r\n" + crashDump + "\r\n" + "end" + "\r\n";
    }

    /**
     * 发送崩溃日志统计信息
     */
    private Thread sendStat(final String content) {
        Thread sender = new Thread(new Runnable() {

            @Override
            public void run() {
                // The type value is joined to the content with no separator, for example
                // "sdkCrash" followed by "start\r\n...".
                ClientLogRequest request = ClientLogRequest.createRequest(mContext, LogType.TYPE_CRASH.getValue() + content, 1, null);
                // Sent on this thread: the request's callbacks run on the main thread, which no
                // longer runs after a crash there.
                try {
                    HttpRequest.execute(request);
                } catch (Exception e) {
                    // Only the content without the type prefix is stored; sendStat adds the prefix
                    // again when the report is resent.
                    LogStorageHelper.getInstance(mContext).saveLogFile2Internal(content);
                }
            }
        });
        sender.start();
        return sender;
    }

    /**
     * 读取未上传的崩溃日志并发送
     */
    public void checkAndSendUnUploadCrashLog() {
        // Null means no report is waiting.
        File file = LogStorageHelper.getInstance(mContext).getUploadLogFile();
        if (file != null) {
            // The stored file is deleted before its content is sent, so a failed send can store
            // the content again.
            String content = readLogFile(file.getPath());
            // Deleted after reading and before sending; a failed send stores the content again
            // through sendStat.
            LogStorageHelper.getInstance(mContext).deleteUploadLogFile();
            // Not waited for, so init returns while the resend runs.
            sendStat(content);
        }
    }

    /**
     * 根据路径获取文件内容
     */
    private static String readLogFile(String path) {
        // A file that cannot be opened or read yields this empty string, or whatever lines were
        // read before the error.
        String readStr = "";
        File file = new File(path);
        if (file.isDirectory()) {
            // A directory path gives null instead of text.
            return null;
        }
        try {
            InputStream instream = new FileInputStream(file);
            if (instream != null) {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                // readLine drops each line ending and "\n" is added back, so a stored
                // "start\r\nlogTime:..." comes back as "start\nlogTime:...".
                while ((line = buffreader.readLine()) != null) {
                    readStr += line + "\n";
                }
                inputreader.close();
            }
            instream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readStr;
    }

}
