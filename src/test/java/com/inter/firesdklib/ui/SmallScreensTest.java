package com.inter.firesdklib.ui;

import android.app.Activity;
import android.content.Intent;

import com.inter.firesdklib.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shortcut screen and the handler screen. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    @Test
    public void shortcutOpensItsUrlInTheBrowser() {
        // The URL is passed through unchanged, query included, as the data of a plain ACTION_VIEW
        // intent.
        Intent intent = new Intent().putExtra(WebShortCutActivity.SHORT_CUT_URL, "http://api.storehost.example/sdk.shortcut?gp=0");
        Activity activity = Robolectric.buildActivity(WebShortCutActivity.class, intent).create().get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://api.storehost.example/sdk.shortcut?gp=0", opened.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void handlerSaysAMissingApkIsGone() {
        Intent intent = new Intent().putExtra(HandlerActivity.PACKAGE_NAME, "com.not.installed")
                .putExtra(HandlerActivity.APK_PATH, "/nowhere/app.apk").putExtra(HandlerActivity.APP_NAME, "App");
        // With no such package installed and no file at that path, the handler shows the
        // missing-file toast and finishes during create().
        Activity activity = Robolectric.buildActivity(HandlerActivity.class, intent).create().get();
        assertEquals(Constants.APK_FILE_NOT_EXIST, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
