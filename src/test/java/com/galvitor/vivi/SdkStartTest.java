package com.galvitor.vivi;

import android.app.Application;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.ServiceConnectionManager;
import com.inter.firesdklib.log.CrashHandler;
import com.inter.firesdklib.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** MyApplication starts the SDK in the main process. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkStartTest {

    @Test
    public void applicationStartsTheSdk() throws Exception {
        Application app = Host.start();
        // The result is not asserted here, so the asserts below report which part failed.
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ServiceConnectionManager.getInstance().getDownloadService() != null
                        && threadAlive("LogSenderThread") && threadAlive("LogOperationHandler");
            }
        }, 5000);

        String uid = PreferencesUtils.getString(app, "uid");
        // The uid is passed as the message so a failure shows its value. It must start with four
        // zeros and exceed 40 characters.
        assertTrue(uid, uid.startsWith("0000") && uid.length() > 40);
        // This is Host.PACKAGE with dots turned into underscores: com.galvitor.vivi becomes
        // com_galvitor_vivi.
        assertEquals("com_galvitor_vivi", SdkConfig.channelId);
        assertSame(app, SdkConfig.mAppCtx);
        // The SDK must hold the same instance Host registered for bindService.
        assertSame(Host.downloadService, ServiceConnectionManager.getInstance().getDownloadService());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertTrue(PreferencesUtils.getBoolean(app, "KEY_SDK_ACTIVATION"));
        assertTrue(threadAlive("LogSenderThread"));
        assertTrue(threadAlive("LogOperationHandler"));
    }

    /**
     * Looks threads up by name across the JVM. A finished thread with the same name does not
     * count.
     */
    private static boolean threadAlive(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName()) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
