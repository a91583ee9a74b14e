package com.inter.firesdklib.download.core;

import com.galvitor.vivi.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The download database's return codes, and what it reads back. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadDataBaseRulesTest {

    // ids of our own, apart from anything the SDK's DownloaderManager touches
    private static final String ID = "rules-1";
    private static final String UNKNOWN = "rules-none";

    @Test
    public void tasksAndSegmentsRoundTripWithReturnCodes() throws Exception {
        Host.start();
        // This is the same singleton the SDK uses. The ids above keep these rows apart from its
        // own.
        DownloadDataBase db = DownloadDataBase.getInstance();

        // insert gives 0 and sets the row id
        DownloadTaskInfo task = new DownloadTaskInfo();
        task.setUniqueId(ID);
        task.setDownloadUrl("http://dl.example/rules.apk");
        task.setLocalPath("/sdcard/rules.apk");
        task.setTempPath("/sdcard/rules.apk.tmp");
        task.setFileSize(1000);
        task.setDownloadSize(400);
        task.setState(3);
        task.setBpSupport(true);
        task.setPackageName("com.rules.app");
        task.setVersionCode(12);
        // Insert returns 0 on success and writes the new row id back into the task.
        assertEquals(0, db.insertDownloadTaskInfo(task));
        assertTrue(task.getId() > 0);

        // the row reads back, extend map included
        DownloadTaskInfo read = db.queryDownloadTaskInfoByUniqueId(ID);
        assertNotNull(read);
        assertEquals(task.getId(), read.getId());
        assertEquals(3, read.getState());
        assertEquals(1000, read.getFileSize());
        assertEquals(400, read.getDownloadSize());
        assertEquals("/sdcard/rules.apk", read.getLocalPath());
        assertEquals("/sdcard/rules.apk.tmp", read.getTmpPath());
        assertTrue(read.isBpSupport());
        assertEquals("com.rules.app", read.getPackageName());
        assertEquals(12, read.getVersionCode());
        // An unknown id reads as null, not as an empty task.
        assertNull(db.queryDownloadTaskInfoByUniqueId(UNKNOWN));

        // state update: 0 for a row, -1 for an unknown id
        assertEquals(0, db.updateDownloadTaskInfoState(ID, 6, 13, read.writeExtendMap()));
        read = db.queryDownloadTaskInfoByUniqueId(ID);
        assertEquals(6, read.getState());
        assertEquals(13, read.getErrCode());
        // The extend map written with the update keeps fields such as the package name.
        assertEquals("com.rules.app", read.getPackageName());
        assertEquals(-1, db.updateDownloadTaskInfoState(UNKNOWN, 6, 13, ""));

        // delete: 0, then -1 for the same id
        assertEquals(0, db.deleteDownloadTaskInfo(ID));
        assertNull(db.queryDownloadTaskInfoByUniqueId(ID));
        assertEquals(-1, db.deleteDownloadTaskInfo(ID));

        // segments keep offset, size, state and the bytes already written
        DownloadTaskSegInfo done = DownloadTaskSegInfo.createDownloadTaskSegInfo(ID, 0, 0, 500);
        done.setDownloadSize(500);
        done.setState(5);
        // The second segment starts where the first ends, so together they cover bytes 0 to 999 of
        // 1000. The segments are stored even though the task row was deleted above.
        DownloadTaskSegInfo part = DownloadTaskSegInfo.createDownloadTaskSegInfo(ID, 1, 500, 500);
        part.setDownloadSize(120);
        part.setState(3);
        // The batch insert returns 0 for the whole list.
        assertEquals(0, db.batchInsertDownloadTaskSegInfo(Arrays.asList(done, part)));
        // List order is not relied on; seg() finds each segment by id.
        List<DownloadTaskSegInfo> segs = db.queryDownloadTaskSegInfoListByUniqueId(ID);
        assertEquals(2, segs.size());
        assertSeg(seg(segs, 0), 0, 500, 500, 5);
        assertSeg(seg(segs, 1), 500, 500, 120, 3);

        // a batch update persists the new downloaded size
        part.setDownloadSize(300);
        // Only the downloaded size changed, so offset, size and state must read back unchanged.
        assertEquals(0, db.batchUpdateDownloadTaskSegInfo(Arrays.asList(part)));
        assertSeg(seg(db.queryDownloadTaskSegInfoListByUniqueId(ID), 1), 500, 500, 300, 3);

        // delete: 0, then -1 with no rows; no segments reads as null
        assertEquals(0, db.deleteDownloadTaskSegInfo(ID));
        assertEquals(-1, db.deleteDownloadTaskSegInfo(ID));
        // No segments reads as null, not an empty list.
        assertNull(db.queryDownloadTaskSegInfoListByUniqueId(ID));
    }

    /**
     * Throws AssertionError when the id is absent, which fails the test.
     */
    private static DownloadTaskSegInfo seg(List<DownloadTaskSegInfo> segs, int segId) {
        for (DownloadTaskSegInfo s : segs) {
            if (s.getSegId() == segId) {
                return s;
            }
        }
        throw new AssertionError("no segment " + segId);
    }

    private static void assertSeg(DownloadTaskSegInfo s, int offset, int segSize, int downloadSize, int state) {
        assertEquals(offset, s.getOffset());
        assertEquals(segSize, s.getSegSize());
        assertEquals(downloadSize, s.getDownloadSize());
        assertEquals(state, s.getState());
    }
}
