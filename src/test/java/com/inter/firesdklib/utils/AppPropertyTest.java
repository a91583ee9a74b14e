package com.inter.firesdklib.utils;

import android.app.Application;
import android.content.Context;

import com.galvitor.vivi.Host;
import com.inter.firesdklib.bean.Config;
import com.inter.firesdklib.common.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GP channel properties: AppProperty with a Config. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppPropertyTest {

    @Test
    public void configSetsChannelNatureAndLegality() throws Exception {
        // AppProperty reads SdkConfig.mAppCtx when it loads
        Application app = Host.start();
        // The channel comes from Host.start(); the configs below use it to count as this app's own
        // channel.
        String channel = SdkConfig.channelId;
        assertEquals("com_galvitor_vivi", channel);
        assertEquals(1, AndroidUtils.getVersionCode(app));
        // Nothing is stored yet, so this gives 0; the init below records the installed version
        // code 1.
        assertEquals(0, AppProperty.getVersionCodeFromPreference(app));

        // first run, GP has a newer version: nature "3", and the version code is recorded
        AppProperty.initProtertyByConfig(config(channel, 2, 1), app);
        // The config's app key is stored as the GP app, and enable 1 as the GP switch.
        assertEquals(channel, AppProperty.getGPApp(app));
        assertEquals(1, AppProperty.getGPenable(app));
        assertEquals("3", AppProperty.getNatrue(app));
        assertEquals(1, AppProperty.getVersionCodeFromPreference(app));
        // With the referrer check on (enable 1), nature 3 is not legal.
        assertFalse(AppProperty.isLegal(app));

        // a stored nature other than "0" or "30" is kept
        AppProperty.setNature(app, "0");
        assertEquals("3", AppProperty.getNatrue(app));

        // another channel: nature "5", never legal
        AppProperty.initProtertyByConfig(config("com_other_channel", 2, 1), app);
        assertEquals("5", AppProperty.getNatrue(app));
        assertFalse(AppProperty.isLegal(app));

        // our channel with the referrer check off: legal whatever the nature
        AppProperty.initProtertyByConfig(config(channel, 1, 0), app);
        // Back on this channel the nature is 3 again, even though GP version 1 equals the
        // installed version.
        assertEquals("3", AppProperty.getNatrue(app));
        assertTrue(AppProperty.isLegal(app));

        // "30" is the one nature that "0" resets
        app.getSharedPreferences(AppProperty.SHAREDP_NAME, Context.MODE_PRIVATE)
                .edit().putString("appNature", "30").commit();
        // The value was written straight to preferences above, bypassing setNature, to reach the
        // "30" state.
        AppProperty.setNature(app, "3");
        // Any value other than "0" leaves "30" as it is.
        assertEquals("30", AppProperty.getNatrue(app));
        AppProperty.setNature(app, "0");
        assertEquals("0", AppProperty.getNatrue(app));
    }

    /**
     * A Config with one GP version entry and the referrer switch; enable 0 turns the check off.
     */
    private static Config config(String app, int gpVersionCode, int enable) {
        Map<String, String> versions = new HashMap<String, String>();
        versions.put(Config.APP_KEY, app);
        versions.put(Config.VERSIONCODE_KEY, String.valueOf(gpVersionCode));
        Map<String, Integer> referrer = new HashMap<String, Integer>();
        referrer.put(Config.GP_REFFERER_ENABLE_KEY, enable);
        Config config = new Config();
        config.setGpVersions(versions);
        config.setGpRefferer(referrer);
        return config;
    }
}
