package com.galvitor.vivi;

import android.app.Application;
import android.view.ViewGroup;

import com.inter.firesdklib.common.Constants;
import com.inter.firesdklib.ui.AppListActivity;
import com.inter.firesdklib.widget.AppListLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Offline: initAd makes no request, and the app list shows its presets and says so. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OfflineTest {

    @Test
    public void offlineAdsAndAppList() throws Exception {
        Application app = Host.start();
        // Going offline after start but before the activity means the first initAd already sees no
        // network.
        Host.setOnline(app, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // The toast text is the signal. The bound is 5 s.
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Constants.NETWORK_UNAVAILABLE.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 5000));
        // The layout is the first child of the content view.
        AppListLayout layout = (AppListLayout) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Five rows, which are the presets only.
        assertEquals(5, layout.getListView().getAdapter().getCount());
        // Offline, no list file may be written and no dialog ever created.
        assertFalse(app.getFileStreamPath("ad_app_list").exists());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
