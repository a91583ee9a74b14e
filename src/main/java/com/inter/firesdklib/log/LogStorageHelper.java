package com.inter.firesdklib.log;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 保存未上传成功的崩溃日志, in a private file of the app until it is sent again.
 */
public class LogStorageHelper {

    private static final String CRASH_LOG_FILE = "crash.log";

    private static LogStorageHelper sInstance;

    private File mLogFile;

    private LogStorageHelper(Context context) {
        mLogFile = new File(context.getFilesDir(), CRASH_LOG_FILE);
    }

    public static synchronized LogStorageHelper getInstance(Context context) {
        if (sInstance == null) {
            // Uses the application context so the singleton never holds an Activity.
            sInstance = new LogStorageHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Appends the record, so several unsent crashes are kept together.
     */
    public synchronized void saveLogFile2Internal(String content) {
        FileOutputStream fos = null;
        try {
            // true opens the file for appending, so earlier records stay.
            fos = new FileOutputStream(mLogFile, true);
            // Write errors are only printed, and that record is lost.
            fos.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * The file of unsent records, or null when there is none.
     */
    public synchronized File getUploadLogFile() {
        // An empty file counts as none, so callers never upload an empty log.
        if (mLogFile.exists() && mLogFile.length() > 0) {
            return mLogFile;
        }
        return null;
    }

    public synchronized void deleteUploadLogFile() {
        // The result of delete is ignored. A file that stays is offered again by getUploadLogFile.
        mLogFile.delete();
    }
}
