package com.inter.firesdklib.widget;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.galvitor.vivi.Host;
import com.galvitor.vivi.MainActivity;
import com.inter.firesdklib.floatlib.floatball.FloatBall;
import com.inter.firesdklib.floatlib.floatball.FloatBallCfg;
import com.inter.firesdklib.ui.AppListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;

import android.content.Intent;
import android.os.Looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The float ball over the activity opens the app list on a tap. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FloatBallTest {

    @Test
    public void ballShowsOpensTheAppListAndHides() throws Exception {
        Application app = Host.start();
        // After setup(), the cast below requires MainActivity's float ball to be the decor view's
        // last child.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        FloatBall ball = (FloatBall) decor.getChildAt(decor.getChildCount() - 1);
        // A second ball at LEFT_CENTER; added after the first, it becomes the last child.
        ADView adView = new ADView().start(activity, FloatBallCfg.Gravity.LEFT_CENTER, true);
        FloatBall leftBall = (FloatBall) decor.getChildAt(decor.getChildCount() - 1);

        // half of each ball slides off its own side a few seconds later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // 1 px of tolerance allows for rounding; the right ball moves +width/2, the left one
        // -width/2.
        assertEquals(ball.getWidth() / 2f, ball.getTranslationX(), 1f);
        assertEquals(-leftBall.getWidth() / 2f, leftBall.getTranslationX(), 1f);

        View ring = redDot(ball.getFloatView());
        assertEquals(View.VISIBLE, ring.getVisibility());
        ball.performClick();
        // A tap hides the red dot and starts AppListActivity.
        assertEquals(View.GONE, ring.getVisibility());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppListActivity.class.getName(), started.getComponent().getClassName());

        adView.destory();
        // destory() takes the left ball off the decor view.
        assertNull(leftBall.getParent());
    }

    /**
     * Relies on the layout: first child of the float view is a ViewGroup whose last child is the
     * dot.
     */
    private static View redDot(FloatView floatView) {
        ViewGroup logo = (ViewGroup) floatView.getChildAt(0);
        return logo.getChildAt(logo.getChildCount() - 1);
    }
}
