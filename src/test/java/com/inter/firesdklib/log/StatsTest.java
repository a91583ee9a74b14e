package com.inter.firesdklib.log;

import android.app.Application;

import com.galvitor.vivi.Host;
import com.inter.firesdklib.manager.LogStatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Stat events are counted, kept in the .stat5 file and sent with their counts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StatsTest {

    @Test
    public void eventsReachTheServerWithTheirCounts() throws Exception {
        Application app = Host.start();
        LogStatManager.tabMore();
        LogStatManager.tabMore();
        LogStatManager.downloadStart("com.a");
        LogStatManager.downloadStart("com.a");
        // Gives the events time to reach the handler before it is woken.
        Thread.sleep(300);
        // the handler flushes and sends every 30 s; wake it now
        LogOperationHandler.getInstance(app).interrupt();
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.server.logs().size() >= 4;
            }
        }, 10000));

        Map<String, String> received = new HashMap<String, String>();
        for (String[] log : Host.server.logs()) {
            // a1 differs per run, so it is replaced before matching.
            received.put(log[0].replaceAll("a1=[^`]*", "a1=uid"), log[1]);
        }
        assertEquals("2", received.get("sdk2gp=1`action=tab_more`a1=uid`a2=`a3="));
        // Two downloadStart calls for the same package are sent with a count of 1.
        assertEquals("1", received.get("sdk2gp=1`action=downloadstart`a1=uid`a2=com.a`a3="));
        // This line and the startup line come from Host.start itself, which is why four logs are
        // awaited.
        assertEquals("1", received.get("sdk1gp=1`action=`a1=uid`a2=`a3="));
        assertEquals("1", received.get("sdk2gp=1`action=startup`a1=uid`a2=`a3="));

        // the round closes the file it read
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each open descriptor is a link to its file. A link to .stat5.sdi means the file
                // was not closed, and a descriptor that closes while this loop runs is skipped.
                for (File fd : new File("/proc/self/fd").listFiles()) {
                    try {
                        if (Files.readSymbolicLink(fd.toPath()).toString().contains(".stat5.sdi")) {
                            return false;
                        }
                    } catch (IOException closed) {
                    }
                }
                return true;
            }
        }, 5000));
    }
}
