package com.inter.firesdklib.log;

import android.app.Application;

import com.galvitor.vivi.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The .stat5 file's blocks, which keys add up, and the stat line format. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StatsRulesTest {

    private static final String DOWNLOAD_KEY = "sdk2gp=0`action=downloadsuccess`a2=com.a";

    @Test
    public void statFileBlocksAndCounts() throws Exception {
        Application app = Host.start();
        // While offline, flushes only write to .stat5, and nothing is sent yet.
        Host.setOnline(app, false);
        LogOperationHandler handler = LogOperationHandler.getInstance(app);
        File statFile = new File(app.getFilesDir(), ".stat5");

        handler.addStat("plain");
        handler.addStat("plain");
        handler.addStat(DOWNLOAD_KEY);
        handler.addStat(DOWNLOAD_KEY);
        LogBean bean = new LogBean();
        bean.type = LogType.TYPE_OPERATION;
        bean.action = "act";
        bean.a1 = "uid";
        bean.a3 = "bar";
        StatService.send(bean);
        // Gives the adds and the send time to reach the handler before the flush.
        Thread.sleep(300);
        flush(handler, statFile, 0);
        long firstLength = statFile.length();

        // a second flush appends a block, with a download key counted once more
        handler.addStat("plain");
        handler.addStat(DOWNLOAD_KEY);
        // The second flush appends its own block after the first.
        flush(handler, statFile, firstLength);

        DataInputStream in = new DataInputStream(new FileInputStream(statFile));
        // The file begins with an int equal to its whole length. Each block that follows begins
        // with its own byte length and holds UTF key and int count pairs.
        assertEquals(statFile.length(), in.readInt());
        Map<String, Integer> first = readBlock(in);
        assertEquals(Integer.valueOf(2), first.get("plain"));
        assertEquals(Integer.valueOf(1), first.get(DOWNLOAD_KEY));
        // The key is built from the bean's fields; the unset a2 does not appear in it.
        assertEquals(Integer.valueOf(1), first.get("sdk2gp=0`action=act`a1=uid`a3=bar"));
        // The second block holds "plain" and the download key.
        assertEquals(2, readBlock(in).size());
        in.close();

        // sent: plain keys add up across blocks, download keys don't
        Host.setOnline(app, true);
        handler.interrupt();
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.server.logs().size() >= 5;
            }
        }, 10000));
        Map<String, String> sent = new HashMap<String, String>();
        for (String[] log : Host.server.logs()) {
            sent.put(log[0], log[1]);
        }
        // "plain" adds up across blocks (2 + 1 = 3). The download key counted in both blocks is
        // still sent as 1.
        assertEquals("3", sent.get("plain"));
        assertEquals("1", sent.get(DOWNLOAD_KEY));
    }

    private static void flush(LogOperationHandler handler, final File statFile, final long lengthBefore) throws Exception {
        handler.interrupt();
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return statFile.length() > lengthBefore;
            }
        }, 5000));
        // Lets the write finish before the file is read.
        Thread.sleep(200);
    }

    private static Map<String, Integer> readBlock(DataInputStream in) throws Exception {
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        DataInputStream blockIn = new DataInputStream(new java.io.ByteArrayInputStream(block));
        Map<String, Integer> counts = new HashMap<String, Integer>();
        while (blockIn.available() > 0) {
            counts.put(blockIn.readUTF(), blockIn.readInt());
        }
        return counts;
    }
}
