package com.inter.firesdklib.download.core;

import android.app.Application;

import com.galvitor.vivi.Host;
import com.inter.firesdklib.download.DownloadSettings;
import com.inter.firesdklib.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The download_count setting blocks the workers past it, or wakes and adds workers. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadTaskSchedulerTest {

    @Test
    public void downloadCountBlocksWakesAndAddsWorkers() throws Exception {
        Application app = Host.start();
        final DownloadTaskScheduler scheduler = DownloadTaskScheduler.getInstance();
        // a blocked worker ends its task and waits; woken, it takes the next
        DownloadSettings.setDownloadCount(app, 1);
        DownloadSettings.setDownloadCount(app, 0);
        scheduler.addDownloadTaskInfo(badTask("a"));
        scheduler.addDownloadTaskInfo(badTask("b"));
        final Thread worker = workers(scheduler).get(0);
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // WAITING shows the worker is parked, not just busy with a task.
                return scheduler.getDownloadQueue().size() == 1 && worker.getState() == Thread.State.WAITING;
            }
        }, 5000));
        DownloadSettings.setDownloadCount(app, 1);
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scheduler.getDownloadQueue().isEmpty();
            }
        }, 5000));

        // Seven workers, none blocked.
        DownloadSettings.setDownloadCount(app, 7);
        assertEquals("0000000", blocked(scheduler));

        // Lowering the count blocks the workers past it rather than removing them, so the list
        // stays at seven.
        DownloadSettings.setDownloadCount(app, 5);
        assertEquals("0000011", blocked(scheduler));
        DownloadSettings.setDownloadCount(app, 7);
        assertEquals("0000000", blocked(scheduler));
        // Raising the count past the list length adds unblocked workers: nine in all.
        DownloadSettings.setDownloadCount(app, 9);
        assertEquals("000000000", blocked(scheduler));
        // cleared preferences come with a null key
        app.getSharedPreferences(PreferencesUtils.DEFAULT_PREFERENCE_NAME, 0).edit().clear().commit();
        // The null key leaves the workers as they were.
        assertEquals("000000000", blocked(scheduler));
    }

    /** A task that fails at once on its malformed URL. */
    private static DownloadTaskInfo badTask(String id) {
        DownloadTaskInfo task = new DownloadTaskInfo();
        task.setUniqueId(id);
        task.setDownloadUrl("bad");
        return task;
    }

    private static List<DownloadTaskScheduler.WorkThead> workers(DownloadTaskScheduler scheduler) {
        // The private field is read by name, so renaming it breaks this test at run time, not at
        // compile time.
        return ReflectionHelpers.getField(scheduler, "mWorkTheadQueue");
    }

    /** A character a worker: 1 when blocked. */
    private static String blocked(DownloadTaskScheduler scheduler) {
        StringBuilder sb = new StringBuilder();
        for (DownloadTaskScheduler.WorkThead worker : workers(scheduler)) {
            sb.append(worker.isBlock() ? '1' : '0');
        }
        return sb.toString();
    }
}
