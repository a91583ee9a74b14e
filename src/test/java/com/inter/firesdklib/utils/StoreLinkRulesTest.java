package com.inter.firesdklib.utils;

import android.app.Application;
import android.content.Intent;

import com.galvitor.vivi.Host;
import com.inter.firesdklib.bean.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Store links: the jump URL, else the GP URL, else the package's market link; only with Google Play. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreLinkRulesTest {

    @Test
    public void storeLinkPrecedence() throws Exception {
        Application app = Host.start();
        // With no jump URL and no GP URL, the market link is built from packageName.
        assertEquals("market://details?id=com.a", open(app, "", ""));
        assertEquals("market://details?id=com.a&gp=1", open(app, "market://details?id=com.a&gp=1", ""));
        // The jump URL wins over the GP URL.
        assertEquals("market://details?id=com.a&jump=1", open(app, "market://details?id=com.a&gp=1", "market://details?id=com.a&jump=1"));

        // Without the Google Play package nothing is started, even with a jump URL.
        shadowOf(app.getPackageManager()).removePackage("com.android.vending");
        assertNull(open(app, "", "market://details?id=com.a&jump=1"));
        assertNull(open(app, "", ""));
    }

    private static String open(Application app, String gpUrl, String jumpUrl) throws Exception {
        PackageInfo info = new PackageInfo();
        info.setGeneralParams(new org.json.JSONObject().put("packageName", "com.a").put("gpUrl", gpUrl));
        info.setJumpUrl(jumpUrl);
        AndroidUtils.startGpUrlIntent(info);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // null means nothing was started.
        if (intent == null) {
            return null;
        }
        // Every store intent is pinned to the Google Play package.
        assertEquals("com.android.vending", intent.getPackage());
        return intent.getDataString();
    }
}
