package com.inter.firesdklib.offer;

import com.galvitor.vivi.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** GP offer store: GpOfferDataBase insert, batch insert, update, queries, deletes. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GpOfferStoreTest {

    private static final long HOUR = 3600000L;

    @Test
    public void storeKeepsOneLiveOfferPerPackage() throws Exception {
        Host.start();
        GpOfferDataBase db = GpOfferDataBase.getInstance();
        // The end time is an hour ahead, so these offers stay live through the test.
        long future = System.currentTimeMillis() + HOUR;

        // a stored offer comes back with every field
        GpOfferRes a = offer("com.offer.a", future, 1);
        // Every store call returns 0 on success and -1 on failure.
        assertEquals(0, db.insertGpOfferRes(a));
        assertSameOffer(a, db.queryGpOfferByPn("com.offer.a"));

        // the package name is the key: a second insert fails and keeps the first row
        assertEquals(-1, db.insertGpOfferRes(offer("com.offer.a", future, 9)));
        assertSameOffer(a, db.queryGpOfferByPn("com.offer.a"));

        // a batch goes in whole, or not at all
        assertEquals(0, db.batchInsertGpOfferRes(Arrays.asList(
                offer("com.offer.b", future, 2), offer("com.offer.c", future, 3))));
        // com.offer.a already exists, so this batch fails and com.offer.d is not stored either.
        assertEquals(-1, db.batchInsertGpOfferRes(Arrays.asList(
                offer("com.offer.d", future, 4), offer("com.offer.a", future, 5))));
        assertNull(db.queryGpOfferByPn("com.offer.d"));

        // update changes a known row only
        a.setStat(70);
        a.setInfo("{\"changed\":true}");
        assertEquals(0, db.updateGpOfferRes(a));
        assertSameOffer(a, db.queryGpOfferByPn("com.offer.a"));
        assertEquals(-1, db.updateGpOfferRes(offer("com.offer.unknown", future, 6)));

        // an expired offer is stored but not listed
        assertEquals(0, db.insertGpOfferRes(offer("com.offer.old", System.currentTimeMillis() - HOUR, 7)));
        HashMap<String, GpOfferRes> live = db.queryAllGpOffer();
        assertEquals(new HashSet<String>(Arrays.asList("com.offer.a", "com.offer.b", "com.offer.c")),
                live.keySet());
        assertSameOffer(a, live.get("com.offer.a"));

        // deleting expired offers removes only those, then finds none
        assertEquals(0, db.deleteGpOfferRes());
        assertNull(db.queryGpOfferByPn("com.offer.old"));
        assertNotNull(db.queryGpOfferByPn("com.offer.a"));
        // With no expired offer left, the delete returns -1.
        assertEquals(-1, db.deleteGpOfferRes());

        // delete by package: once, then nothing left to delete
        assertEquals(0, db.deleteGpOfferResByPn("com.offer.b"));
        assertNull(db.queryGpOfferByPn("com.offer.b"));
        assertEquals(-1, db.deleteGpOfferResByPn("com.offer.b"));
    }

    /** An offer whose fields all differ with n. */
    private static GpOfferRes offer(String pn, long endTime, int n) {
        GpOfferRes res = new GpOfferRes();
        res.setPackageName(pn);
        res.setInfo("{\"n\":" + n + "}");
        res.setUrl("http://offer.example/" + n);
        res.setEndTime(endTime);
        res.setSrc("src" + n);
        res.setStat(n);
        res.setDay(10 + n);
        res.setReferrer("utm_source=" + n);
        return res;
    }

    private static void assertSameOffer(GpOfferRes expected, GpOfferRes actual) {
        assertNotNull(actual);
        assertEquals(expected.getPackageName(), actual.getPackageName());
        assertEquals(expected.getInfo(), actual.getInfo());
        assertEquals(expected.getUrl(), actual.getUrl());
        assertEquals(expected.getEndTime(), actual.getEndTime());
        assertEquals(expected.getSrc(), actual.getSrc());
        assertEquals(expected.getStat(), actual.getStat());
        assertEquals(expected.getDay(), actual.getDay());
        assertEquals(expected.getReferrer(), actual.getReferrer());
    }
}
