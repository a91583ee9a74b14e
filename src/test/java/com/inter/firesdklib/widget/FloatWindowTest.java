package com.inter.firesdklib.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.galvitor.vivi.Host;
import com.inter.firesdklib.ui.AppListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The draggable chest window snaps to a side and opens the app list on a tap. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FloatWindowTest {

    @Test
    public void windowDragsSnapsAndOpensTheAppList() throws Exception {
        Application app = Host.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The root count before showing, so the float window shows up as the one extra root.
        int windows = WindowManagerGlobal.getInstance().getViewRootNames().length;
        FloatWindow.show(activity);
        // Idling the main looper lets anything show() posted run before the roots are counted.
        shadowOf(Looper.getMainLooper()).idle();
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        assertEquals(windows + 1, names.length);
        // The newest root is taken to be the float window.
        View floatView = WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
        assertTrue(floatView instanceof FloatView);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;

        // x counts from the right: dragged to the left half it snaps to the left edge, x = width
        touch(floatView, MotionEvent.ACTION_DOWN, width / 2f, 200);
        touch(floatView, MotionEvent.ACTION_MOVE, 20, 220);
        // while dragged, the point held stays under the finger
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floatView.getLayoutParams();
        assertTrue(floatView.getWidth() > 0);
        // x and y count from the right and bottom: e.g. width 480 and a view 60 wide give 480 - 20
        // + 10 - 60 = 410.
        assertEquals(width - 20 + 10 - floatView.getWidth(), lp.x);
        assertEquals(height - 220 + 10 - floatView.getHeight(), lp.y);
        touch(floatView, MotionEvent.ACTION_UP, 20, 220);
        // The finger ended at x 20, on the left half, which in right-based x is the value width.
        assertEquals(width, ((WindowManager.LayoutParams) floatView.getLayoutParams()).x);
        // A drag is not a tap, so no activity starts.
        assertNull(shadowOf(app).getNextStartedActivity());
        // dragged to the right half it snaps to the right edge, x = 0
        touch(floatView, MotionEvent.ACTION_DOWN, 20, 220);
        touch(floatView, MotionEvent.ACTION_MOVE, width - 20, 220);
        touch(floatView, MotionEvent.ACTION_UP, width - 20, 220);
        assertEquals(0, ((WindowManager.LayoutParams) floatView.getLayoutParams()).x);

        // a tap, moving less than 10 px
        touch(floatView, MotionEvent.ACTION_DOWN, 100, 100);
        // A move of (5, 4) from the down point stays under the threshold.
        touch(floatView, MotionEvent.ACTION_MOVE, 105, 104);
        touch(floatView, MotionEvent.ACTION_UP, 105, 104);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), started.getComponent().getClassName());

        FloatWindow.dismiss(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Back to the starting root count once idled.
        assertEquals(windows, WindowManagerGlobal.getInstance().getViewRootNames().length);
        // once removed, the chest animation is replayed no more
        Handler loop = ReflectionHelpers.getField(floatView, "mHandler");
        assertFalse(loop.hasMessages(0));
    }

    /** A touch at screen point (x, y), 10 px into the view. */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The raw point stays at the screen point (x, y) while the view-local point moves to (10,
        // 10).
        event.offsetLocation(10 - x, 10 - y);
        view.dispatchTouchEvent(event);
        // obtain() takes the event from a pool, so it is returned once dispatched.
        event.recycle();
    }
}
