package com.inter.firesdklib.download.core;

import android.app.Application;

import com.galvitor.vivi.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Segments cover the whole file, and a part-written segment resumes where it stopped. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SegmentRulesTest {

    @Test
    public void segmentsCoverTheFileAndResumeFromTheirOffsets() throws Exception {
        Application app = Host.start();
        DownloadTaskInfo task = new DownloadTaskInfo();
        task.setUniqueId("seg-rules");
        task.setFileSize(1000000);
        task.setBpSupport(true);
        FileDownloader downloader = new FileDownloader(task);
        downloader.doSegmentation();
        // With 1000000 bytes, two segments take 333334 each and the last takes the rest: 1000000 -
        // 666668 = 333332.
        assertSegments(downloader.mDownloadTaskSegInfoList, 0, 333334, 333334, 333334, 666668, 333332);
        task.setBpSupport(false);
        // With bpSupport off, one segment covers the whole file.
        downloader.doSegmentation();
        assertSegments(downloader.mDownloadTaskSegInfoList, 0, 1000000);

        // bytes 1000-1499 with 200 written: only 1200-1499 are fetched and written
        File tmp = new File(app.getFilesDir(), "seg.tmp");
        RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
        // The 2000 bytes start as zeros, so any byte left untouched reads as 0.
        raf.setLength(2000);
        raf.close();
        task.setTempPath(tmp.getPath());
        task.setDownloadUrl("http://downloads.apps.example/apk/seg.apk?size=2000");
        final DownloadTaskSegInfo seg = DownloadTaskSegInfo.createDownloadTaskSegInfo("seg-rules", 0, 1000, 500);
        seg.setDownloadSize(200);
        new DownloadTaskSegRunnable(task, seg).startDownload();
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seg.getState() == 4;
            }
        }, 5000));
        // The 200 bytes already written plus the 300 fetched give 500.
        assertEquals(500, seg.getDownloadSize());
        byte[] data = new byte[2000];
        raf = new RandomAccessFile(tmp, "r");
        raf.readFully(data);
        raf.close();
        for (int i = 0; i < 2000; i++) {
            // Bytes 1000-1199 staying 0 shows the part already counted is neither fetched nor
            // written again.
            assertEquals("byte " + i, i >= 1200 && i < 1500 ? AdServer.apkByte(i) : 0, data[i]);
        }

        // a finished segment is complete at once; one with more than its size starts again
        DownloadTaskSegInfo done = DownloadTaskSegInfo.createDownloadTaskSegInfo("seg-rules", 1, 0, 500);
        done.setDownloadSize(500);
        // When the written size equals the segment size, isValidate holds without any fetch.
        assertTrue(new DownloadTaskSegRunnable(task, done).isValidate());
        final DownloadTaskSegInfo over = DownloadTaskSegInfo.createDownloadTaskSegInfo("seg-rules", 2, 0, 500);
        over.setDownloadSize(600);
        DownloadTaskSegRunnable overRunnable = new DownloadTaskSegRunnable(task, over);
        // The constructor resets a size beyond the segment (600 > 500) to 0 before any download
        // starts.
        assertEquals(0, over.getDownloadSize());
        overRunnable.startDownload();
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return over.getState() == 4;
            }
        }, 5000));

        // a server that ignores Range sends the file from byte 0: none of it is written here
        task.setDownloadUrl("http://downloads.apps.example/apk/seg.apk?size=2000&range=0");
        DownloadTaskSegInfo whole = DownloadTaskSegInfo.createDownloadTaskSegInfo("seg-rules", 3, 1000, 500);
        whole.setDownloadSize(200);
        DownloadTaskSegRunnable wholeRunnable = new DownloadTaskSegRunnable(task, whole);
        wholeRunnable.executeOnExecutor();
        Host.idleFor(1500);
        wholeRunnable.stop();
        // The size stays at 200 and the file at 2000 bytes, so nothing from the byte-0 response
        // was written or appended.
        assertEquals(200, whole.getDownloadSize());
        assertEquals(2000, tmp.length());
    }

    /** Offset and size pairs. */
    private static void assertSegments(List<DownloadTaskSegInfo> segments, int... offsetsAndSizes) {
        assertEquals(offsetsAndSizes.length / 2, segments.size());
        for (int i = 0; i < segments.size(); i++) {
            assertEquals(offsetsAndSizes[2 * i], segments.get(i).getOffset());
            assertEquals(offsetsAndSizes[2 * i + 1], segments.get(i).getSegSize());
        }
    }
}
