package com.galvitor.vivi;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import com.inter.firesdklib.AdSdk;
import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.utils.FileUtils;
import com.inter.firesdklib.widget.PictureAdDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The first initAd fetches the banners, keeps the app list and shows the popup. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdsOnActivityTest {

    @Test
    public void initAdStoresTheAppListAndShowsThePopup() throws Exception {
        // The host and server must be up before the activity is built, since building it triggers
        // initAd.
        final Application app = Host.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls for up to 20 s, because the popup appears only after background fetches post back
        // to the main looper.
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof PictureAdDialog && dialog.isShowing();
            }
        }, 20000));
        // The list is read back from the ad_app_list file in the app's files directory.
        List<PackageInfo> stored = FileUtils.getAppList(app);
        assertEquals(20, stored.size());
        assertEquals("com.leafyworks.pixelgarden", stored.get(0).getPackageName());
        assertTrue(app.getFileStreamPath("ad_app_list").isFile());
    }

    @Test
    public void nullActivityIsRefused() {
        try {
            // The cast selects the Activity overload. A null must throw NullPointerException with
            // exactly this message.
            AdSdk.initAd((Activity) null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("context param can't be null", e.getMessage());
        }
    }
}
