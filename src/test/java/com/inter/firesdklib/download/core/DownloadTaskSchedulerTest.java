package com.inter.firesdklib.download.core;

import android.app.Application;

import com.galvitor.vivi.Host;
import com.inter.firesdklib.download.DownloadSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The download_count setting blocks the workers past it, or wakes and adds workers. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadTaskSchedulerTest {

    @Test
    public void downloadCountBlocksWakesAndAddsWorkers() throws Exception {
        Application app = Host.start();
        DownloadTaskScheduler scheduler = DownloadTaskScheduler.getInstance();
        DownloadSettings.setDownloadCount(app, 7);
        assertEquals("0000000", blocked(scheduler));

        DownloadSettings.setDownloadCount(app, 5);
        assertEquals("0000011", blocked(scheduler));
        DownloadSettings.setDownloadCount(app, 7);
        assertEquals("0000000", blocked(scheduler));
        DownloadSettings.setDownloadCount(app, 9);
        assertEquals("000000000", blocked(scheduler));
    }

    /** A character a worker: 1 when blocked. */
    private static String blocked(DownloadTaskScheduler scheduler) {
        List<DownloadTaskScheduler.WorkThead> workers = ReflectionHelpers.getField(scheduler, "mWorkTheadQueue");
        StringBuilder sb = new StringBuilder();
        for (DownloadTaskScheduler.WorkThead worker : workers) {
            sb.append(worker.isBlock() ? '1' : '0');
        }
        return sb.toString();
    }
}
