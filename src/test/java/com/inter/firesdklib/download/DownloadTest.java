package com.inter.firesdklib.download;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Environment;

import com.galvitor.vivi.Host;
import com.inter.firesdklib.AdSdk;
import com.inter.firesdklib.download.core.DownloadDataBase;
import com.inter.firesdklib.download.core.DownloadTaskInfo;
import com.inter.firesdklib.download.core.DownloaderManager;
import com.inter.firesdklib.log.LogOperationHandler;
import com.inter.firesdklib.manager.DownloadNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import adserver.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ranged segment downloads in non-GP mode, driven through DownloadService. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadTest {

    private static final String HOST = "http://downloads.apps.example/apk/";

    @Test
    public void downloadsCompleteAndSurviveDeleteAndNetworkLoss() throws Exception {
        Application app = Host.start();
        AdSdk.setBaseInfo(0, "1.0", 1, "test_channel");
        // Allows one download at a time, so the second task has to queue behind the first.
        DownloadSettings.setDownloadCount(app, 1);

        // no external storage: refused
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The URL is also the task's unique id. The size in each query matches the byte count
        // checked later.
        start(HOST + "nocard.apk?size=1000");
        // A refused task would have a second to reach the database before the check.
        Host.idleFor(1000);
        assertNull(DownloadDataBase.getInstance().queryDownloadTaskInfoByUniqueId(HOST + "nocard.apk?size=1000"));
        // Mounted again for the rest of the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // one worker: the second task waits in the queue, is failed when the network goes and
        // resumed when it comes back
        String first = HOST + "first.apk?size=700000";
        String second = HOST + "second.apk?size=300000&range=0";
        start(first);
        start(second);
        // The second task must reach state 1 before the network drops.
        waitForState(second, 1);
        // This setOnline also broadcasts and idles the main looper, so the next line sees the
        // change without waiting.
        setOnline(app, false);
        assertEquals(6, task(second).getState());
        assertEquals(1, task(second).getErrCode());
        setOnline(app, true);
        // Both must reach state 5 after the network returns.
        waitForState(first, 5);
        waitForState(second, 5);

        // The path is fixed, so any change in storage directory or file naming fails here.
        File apk = new File(Environment.getExternalStorageDirectory(), "adsdk/downloader/apk/first_1.0.0_1.apk");
        assertEquals(apk.getPath(), task(first).getLocalPath());
        assertServedBytes(apk, 700000);
        assertServedBytes(new File(task(second).getLocalPath()), 300000);
        // The temporary file must be gone once the download completes.
        assertFalse(new File(task(first).getTmpPath()).exists());
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 sums up all tasks: 0 running and 2 completed.
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Notification notification = shadowOf(nm).getNotification(1);
                return "Downloading(0) Completed(2)".equals(notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }, 3000));

        // deleted: row, file and task gone, so the same app downloads again
        Intent delete = new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_9APPSPRO_TEST_DELETE);
        // The registered instance gets onStartCommand directly rather than through startService.
        Host.downloadService.onStartCommand(delete.putExtra("downloadUrl", first), 0, 2);
        // Waits until the manager no longer knows the task. The database row and file are checked
        // after.
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task(HOST + "first.apk?size=700000") == null;
            }
        }, 5000));
        assertNull(DownloadDataBase.getInstance().queryDownloadTaskInfoByUniqueId(first));
        assertFalse(apk.exists());
        // After the delete, the same URL downloads again to the same path.
        start(first);
        waitForState(first, 5);
        assertServedBytes(apk, 700000);

        // restarted while it runs: the running download stops and the task downloads again
        final String big = HOST + "big.apk?size=40000000";
        // 40000000 bytes keeps the download running long enough to be restarted midway.
        start(big);
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DownloadTaskInfo row = DownloadDataBase.getInstance().queryDownloadTaskInfoByUniqueId(big);
                // Restarts only once the row shows state 2 with error code 0.
                return row != null && row.getState() == 2 && row.getErrCode() == 0;
            }
        }, 30000));
        Host.downloadService.restartDownloadTaskInfo(task(big));
        waitForState(big, 5);
        // Every one of the 40000000 bytes must match after the restart.
        assertServedBytes(new File(task(big).getLocalPath()), 40000000);

        // a link the server does not know
        String missing = "http://downloads.apps.example/missing.bin";
        start(missing);
        waitForState(missing, 6);
        assertEquals(11, task(missing).getErrCode());

        // success is counted for the completed downloads only
        LogOperationHandler.getInstance(app).interrupt();
        // Exactly one match each, though first completed twice. missing and nocard must never
        // match.
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The backtick after the name keeps a2=second from matching a longer name.
                return sent("downloadsuccess`a1=[^`]*`a2=second`").size() == 1;
            }
        }, 10000));
        assertEquals(1, sent("downloadsuccess`a1=[^`]*`a2=first`").size());
        assertEquals(0, sent("downloadsuccess`a1=[^`]*`a2=(missing|nocard)`").size());

        // a download's own notification takes its progress where the builder sets no content view
        app.getApplicationInfo().targetSdkVersion = 35;
        DownloadTaskInfo progress = new DownloadTaskInfo();
        progress.setPackageName("com.a");
        progress.setFileSize(1000);
        // Two updates, 100 and then 500 of 1000 bytes. The notification's id is the package name's
        // hashCode.
        DownloadNotification.getInstance(app).showNotification(progress, 100);
        DownloadNotification.getInstance(app).showNotification(progress, 500);
        assertNotNull(shadowOf(nm).getNotification("com.a".hashCode()));
    }

    /** The device's network changes, and the system says so. */
    private static void setOnline(Application app, boolean online) {
        // Broadcasts and idles, so receivers have run before this returns.
        Host.setOnline(app, online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> sent(String pattern) {
        List<String> found = new ArrayList<String>();
        for (String[] log : Host.server.logs()) {
            // find, not matches: the pattern may sit anywhere in the log text.
            if (Pattern.compile(pattern).matcher(log[0]).find()) {
                found.add(log[0]);
            }
        }
        return found;
    }

    private static void start(String url) {
        Intent intent = new Intent(Host.downloadService, DownloadService.class)
                .setAction(DownloadService.ACTION_9APPSPRO_TEST_DOWNLOAD).putExtra("downloadUrl", url);
        // startId 1 for every download request.
        Host.downloadService.onStartCommand(intent, 0, 1);
    }

    private static DownloadTaskInfo task(String url) {
        // Reads the manager's task, not the database row that waitForState reads.
        return DownloaderManager.getInstance().queryDownloadTaskInfoByUniqueId(url);
    }

    private static void waitForState(final String url, final int state) throws Exception {
        // Waits up to 30 s on the database row. A failure names the URL and the state.
        assertTrue(url + " never reached " + state, Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DownloadTaskInfo row = DownloadDataBase.getInstance().queryDownloadTaskInfoByUniqueId(url);
                return row != null && row.getState() == state;
            }
        }, 30000));
    }

    private static void assertServedBytes(File file, int size) throws Exception {
        // The whole file is read into memory. It is 40000000 bytes at most here.
        byte[] data = new byte[size];
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        // The length is checked first, so a short file fails here rather than with EOFException in
        // readFully.
        assertEquals(size, raf.length());
        raf.readFully(data);
        raf.close();
        for (int i = 0; i < size; i++) {
            // Each byte must equal the server's byte at that offset, so a segment written at the
            // wrong place fails.
            assertEquals(AdServer.apkByte(i), data[i]);
        }
    }
}
