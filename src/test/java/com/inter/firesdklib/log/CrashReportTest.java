package com.inter.firesdklib.log;

import android.app.Application;

import com.galvitor.vivi.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A crash record goes to the server; when it can't, it is kept and sent at the next start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CrashReportTest {

    @Test
    public void crashIsSentOrKeptAndResent() throws Exception {
        // Android's own handler ends the process: by the time it runs, the record is sent or kept
        final List<String> handedOn = new ArrayList<String>();
        // This is set before Host.start. The CrashHandler that start installs then calls it after
        // each crash, and it records what it finds at that moment.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.log");
                handedOn.add(received(ex.getMessage()) ? "sent" : kept.length() > 0 ? "kept" : "lost");
            }
        });
        Application app = Host.start();
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first crash"));
        waitForCrash("first crash");

        // the server can't be reached: the record is kept
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("second crash"));
        final File kept = new File(app.getFilesDir(), "crash.log");
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return kept.length() > 0;
            }
        }, 10000));

        // what init does at the next start
        System.setProperty("http.proxyPort", port);
        // After the resend, crash.log is deleted.
        handler.checkAndSendUnUploadCrashLog();
        waitForCrash("second crash");
        assertFalse(kept.exists());
        // The first crash was sent and the second kept. The resend does not call the handed-on
        // handler again.
        assertEquals(Arrays.asList("sent", "kept"), handedOn);
    }

    private static void waitForCrash(final String message) throws Exception {
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received(message);
            }
        }, 10000));
    }

    private static boolean received(String message) {
        for (String[] log : Host.server.logs()) {
            // The record must carry the exception text and a crashMD5, and arrive once.
            if (log[0].startsWith("sdkCrashstart") && log[0].contains("exception:java.lang.IllegalStateException: " + message)
                    && log[0].contains("crashMD5:") && "1".equals(log[1])) {
                return true;
            }
        }
        return false;
    }
}
