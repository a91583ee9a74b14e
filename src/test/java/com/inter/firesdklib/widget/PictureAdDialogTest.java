package com.inter.firesdklib.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;

import com.galvitor.vivi.Host;
import com.galvitor.vivi.MainActivity;
import com.inter.firesdklib.AdSdk;
import com.inter.firesdklib.bean.BannerInfo;
import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.download.ServiceConnectionManager;
import com.inter.firesdklib.download.core.DownloaderManager;
import com.inter.firesdklib.ui.AppListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The popup's close button and what a tap on its picture opens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PictureAdDialogTest {

    private Application app;
    private Activity activity;

    @Test
    public void closeAndPictureTaps() throws Exception {
        app = Host.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 5000 ms for the download service, which the last step needs to queue its
        // task.
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ServiceConnectionManager.getInstance().getDownloadService() != null;
            }
        }, 5000);

        PictureAdDialog dialog = show("");
        // Clicking view 1000000 closes the dialog without starting anything.
        dialog.findViewById(1000000).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // GP mode: the store
        tapPicture("");
        // An empty jump URL in GP mode opens the store page for the package name.
        assertStore("market://details?id=com.popup.app");

        // From here a market jump URL goes to the store as given, and an http one to the browser.
        AdSdk.setBaseInfo(0, "1.0", 1, "test_channel");
        tapPicture("market://details?id=com.popup.app&referrer=x");
        assertStore("market://details?id=com.popup.app&referrer=x");
        tapPicture("http://landing.example/a");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("http://landing.example/a", browser.getDataString());
        // The browser intent names no package, unlike the store intents.
        assertNull(browser.getPackage());

        // neither: the app list, and the app is downloaded
        tapPicture("");
        // With an empty jump URL now, the tap opens the app list and queues a download of app 900.
        assertEquals(AppListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The task is polled for up to 5000 ms; its unique id is the package id 900.
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DownloaderManager.getInstance().queryDownloadTaskInfoByUniqueId("900") != null;
            }
        }, 5000));
    }

    private PictureAdDialog show(String jumpUrl) throws Exception {
        PackageInfo packageInfo = new PackageInfo();
        // size=200000 sets how many APK bytes the AdServer serves for this download URL.
        packageInfo.setGeneralParams(new JSONObject("{\"id\":900,\"packageName\":\"com.popup.app\",\"title\":\"Popup\","
                + "\"downloadUrl\":\"http://downloads.apps.example/apk/900/popup.apk?size=200000\",\"versionCode\":3}"));
        packageInfo.setJumpUrl(jumpUrl);
        BannerInfo info = new BannerInfo();
        info.setPackageInfos(Collections.singletonList(packageInfo));
        PictureAdDialog dialog = new PictureAdDialog(activity, info, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        dialog.show();
        return dialog;
    }

    /**
     * A fresh dialog for every tap; each tap must also close it.
     */
    private void tapPicture(String jumpUrl) throws Exception {
        PictureAdDialog dialog = show(jumpUrl);
        dialog.findViewById(1000001).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * The next started intent must target Google Play with exactly this URL.
     */
    private void assertStore(String url) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", intent.getPackage());
        assertEquals(url, intent.getDataString());
    }
}
