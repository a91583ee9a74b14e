package com.inter.firesdklib.common;

import android.app.Activity;
import android.app.Dialog;

import com.galvitor.vivi.Host;
import com.inter.firesdklib.bean.ActionParams;
import com.inter.firesdklib.bean.BannerInfo;
import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.utils.PreferencesUtils;
import com.inter.firesdklib.widget.PictureAdDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The popup shows at most once a day for each publish time. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PopupOnceADayTest {

    private Activity activity;

    @Test
    public void oncePerDayPerPublishTime() throws Exception {
        Host.start();
        // A plain Activity hosts the dialogs the actions below show.
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        Dialog first = showAndWait("2026-12-01 10:00:00");
        // After dismissal, the same publish time must not show again on the same day.
        first.dismiss();
        assertFalse(shows("2026-12-01 10:00:00"));
        // A different publish time keeps its own record, so it still shows.
        Dialog other = showAndWait("2026-12-02 10:00:00");
        assertNotSame(first, other);
        // shown yesterday: shown again today
        PreferencesUtils.putString(activity, "PREVIOUS_SHOW_TIME2026-12-01 10:00:00", "2000-01-01");
        // It must be a new dialog instance, not the earlier one shown again.
        assertNotSame(other, showAndWait("2026-12-01 10:00:00"));
    }

    private Dialog showAndWait(String publishTime) throws Exception {
        assertTrue(shows(publishTime));
        return ShadowDialog.getLatestDialog();
    }

    private boolean shows(String publishTime) throws Exception {
        // Remembered so that a dialog left from an earlier call does not count as newly shown.
        final Dialog before = ShadowDialog.getLatestDialog();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.setPackageName("com.popup.app");
        // The picture URL varies with the publish time through hashCode, so each publish time asks
        // for its own image.
        packageInfo.setSdkPopupPictureUrl("http://img.apps.example/popup/" + publishTime.hashCode() + ".png");
        BannerInfo info = new BannerInfo();
        info.setPublishTime(publishTime);
        info.setPackageInfos(Collections.singletonList(packageInfo));
        ActionParams params = new ActionParams();
        params.mActivity = activity;
        params.mData = info;
        ActivityActionController.getInstance().sendAction(ActivityActionController.ACTION_SHOW_PICTURE_DIALOG, params);
        // Gives up after 3 s. False means no new popup appeared.
        return Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != before && latest instanceof PictureAdDialog && latest.isShowing();
            }
        }, 3000);
    }
}
