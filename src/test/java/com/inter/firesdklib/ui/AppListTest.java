package com.inter.firesdklib.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.galvitor.vivi.Host;
import com.inter.firesdklib.download.core.DownloadTaskInfo;
import com.inter.firesdklib.download.listener.DownloadListenerManager;
import com.inter.firesdklib.log.LogOperationHandler;
import com.inter.firesdklib.manager.PackageChangeReceiver;
import com.inter.firesdklib.utils.FileUtils;
import com.inter.firesdklib.widget.AppListItem;
import com.inter.firesdklib.widget.AppListLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app list screen, its pages, store links and download rows. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppListTest {

    @Test
    public void listShowsPresetsThenPagesAndOpensStoreLinks() throws Exception {
        Application app = Host.start();
        final AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // The layout is the first child of the content view.
        AppListLayout layout = (AppListLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final ListView list = layout.getListView();
        final AppListAdapter adapter = (AppListAdapter) list.getAdapter();

        // nothing stored yet: the five preset apps, then the first page
        waitForRows(adapter, 25);
        assertEquals("com.eterno", adapter.getItem(0).getPackageName());
        // Row 5 is the first app of the page.
        assertEquals("com.leafyworks.pixelgarden", adapter.getItem(5).getPackageName());
        assertEquals(View.GONE, layout.getLoadMoreView().getVisibility());
        assertEquals(20, FileUtils.getAppList(app).size());

        // scrolled to the end: the second and last page
        activity.onScroll(list, 20, 5, 25);
        waitForRows(adapter, 30);
        // Reaching the end again loads nothing, so that page was the last.
        activity.onScroll(list, 25, 5, 30);
        Host.idleFor(500);
        assertEquals(30, adapter.getCount());

        // a tap opens the store: by package name, or the jump URL when there is one
        adapter.getView(0, null, list).performClick();
        assertStoreIntent(app, "market://details?id=com.eterno");
        // Row 13 is the page's ninth app, the one expected here to carry a jump URL.
        int jumpRow = 5 + 8;
        adapter.getView(jumpRow, null, list).performClick();
        assertStoreIntent(app, adapter.getItem(jumpRow).getJumpUrl());

        // a row follows its download's state and progress
        AppListItem row = (AppListItem) adapter.getView(1, null, list);
        DownloadTaskInfo task = new DownloadTaskInfo();
        task.setUniqueId(String.valueOf(adapter.getItem(1).getId()));
        task.setFileSize(1000);
        // With 500 of 1000 bytes, the progress bar and text both show 50.
        DownloadListenerManager.getInstance().notifyDownloadTaskInfoAdded(task, 3);
        DownloadListenerManager.getInstance().notifyDownloadTaskInfoSizeChange(task, 500);
        DownloadListenerManager.getInstance().notifyDownloadTaskInfoStateChange(task, 2);
        assertEquals("Stop", row.getDownStateView().getText().toString());
        assertEquals(50, row.getDownProgress().getProgress());
        assertEquals("50%", row.getDownTextView().getText().toString());
        DownloadListenerManager.getInstance().notifyDownloadTaskInfoStateChange(task, 3);
        assertEquals("Continue", row.getDownStateView().getText().toString());

        // an app installed meanwhile leaves the list; Robolectric keeps only the actions of the
        // manifest's filter, Android matches its package scheme too
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof PackageChangeReceiver) {
                wrapper.getIntentFilter().addDataScheme("package");
            }
        }
        PackageInfo installed = new PackageInfo();
        installed.packageName = adapter.getItem(20).getPackageName();
        shadowOf(app.getPackageManager()).installPackage(installed);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + installed.packageName)));
        // The installed app leaves the list: 30 rows become 29.
        waitForRows(adapter, 29);
        for (int i = 0; i < adapter.getCount(); i++) {
            assertFalse(installed.packageName.equals(adapter.getItem(i).getPackageName()));
        }

        layout.getBackView().performClick();
        assertTrue(activity.isFinishing());

        // a tap on a download's notification starts the list afresh and logs the click
        Robolectric.buildActivity(AppListActivity.class, new Intent(app, AppListActivity.class)
                .putExtra(AppListActivity.KEY_PACKAGENAME, "com.eterno")).setup();
        Thread.sleep(300);
        // Wakes the handler so the click log is sent now.
        LogOperationHandler.getInstance(app).interrupt();
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String[] log : Host.server.logs()) {
                    // a3=notibar marks the click as coming from the notification.
                    if (log[0].matches(".*action=btn_install`a1=[^`]*`a2=com.eterno`a3=notibar")) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000));
    }

    private static void assertStoreIntent(Application app, String url) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Both links go to the store app, com.android.vending.
        assertEquals("com.android.vending", intent.getPackage());
        assertEquals(url, intent.getDataString());
    }

    private static void waitForRows(final AppListAdapter adapter, final int rows) throws Exception {
        assertTrue(Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == rows;
            }
        }, 10000));
    }
}
