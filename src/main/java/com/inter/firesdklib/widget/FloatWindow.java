/*
 * Shows one draggable FloatView as a floating window over an activity and opens AppListActivity
 * when it is tapped. The static show creates a single instance, builds the window parameters and
 * the view in createPoise, then adds the view. dismiss removes it only when called with the same
 * activity that show used. A touch listener moves the window while the finger drags, snaps it to
 * the left or right edge on release, and turns a touch without movement into a click.
 */
package com.inter.firesdklib.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.ui.AppListActivity;

/**
 * 悬浮窗
 */
public class FloatWindow {

    private WindowManager windowManager;
    private WindowManager.LayoutParams wmLp;

    /**
     * Screen size in pixels, read once in createPoise; the drag and snap math use these values.
     */
    private int width;
    private int height;
    private float x;
    private float y;
    private float mTouchX;
    private float mTouchY;
    private float mStartX;
    private float mStartY;

    private static boolean finish;
    private static Activity mContext;
    private WindowManager.LayoutParams tempLp;
    private long mLastTouchTime;

    private static FloatWindow instance;

    @SuppressLint("ClickableViewAccessibility")
    public void createPoise(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        wmLp = new WindowManager.LayoutParams();
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        wmLp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        wmLp.format = PixelFormat.TRANSLUCENT;
        wmLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        wmLp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmLp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // x/y are measured from the bottom-right corner
        wmLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        // Same object as wmLp, so position changes made during a drag are also in wmLp.
        tempLp = wmLp;
        floatView = new FloatView(context);

        floatView.setOnTouchListener(new View.OnTouchListener() {
            boolean move;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                x = event.getRawX();
                y = event.getRawY();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Finger position inside the view, kept so the view does not jump under
                        // the finger once dragging starts.
                        mTouchX = event.getX();
                        mTouchY = event.getY();
                        mStartX = x;
                        mStartY = y;
                        move = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Movement under 10 px from the down point on both axes counts as a tap;
                        // the window still gets updateViewLayout with its current position.
                        if (Math.abs(mStartX - x) >= 10 || Math.abs(mStartY - y) >= 10) {
                            // Converts the finger position to the view's offset from the right
                            // edge. With width 1080, raw x 700, touch x 20 and a view 240 wide,
                            // the offset is 1080 - 700 + 20 - 240 = 160.
                            tempLp.x = (int) (width - x + mTouchX - floatView.getWidth());
                            // The same conversion gives the vertical offset from the bottom edge.
                            tempLp.y = (int) (height - y + mTouchY - floatView.getHeight());
                            move = true;
                        } else {
                            move = false;
                        }
                        windowManager.updateViewLayout(floatView, tempLp);
                        break;
                    case MotionEvent.ACTION_UP:
                        // snap to the nearest horizontal edge
                        if ((width >> 1) < tempLp.x) {
                            tempLp.x = width;
                        } else {
                            tempLp.x = 0;
                        }
                        windowManager.updateViewLayout(floatView, tempLp);
                        if (!move) {
                            // performClick routes to the click listener below, because this
                            // listener returns true and so consumes every event.
                            floatView.performClick();
                        }
                        move = false;
                        break;
                }
                return true;
            }
        });

        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SdkConfig.mAppCtx == null) return;

                floatView.setRingVisible(View.GONE);
                // Started from the application context rather than an activity, which is why
                // FLAG_ACTIVITY_NEW_TASK is set.
                Intent intent = new Intent(SdkConfig.mAppCtx, AppListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SdkConfig.mAppCtx.startActivity(intent);
            }
        });
    }


    private FloatView floatView;

    /**
     * 显示或隐藏悬浮窗
     *
     * @param isShow true to add the view, false to remove it
     */
    public void showFloat(boolean isShow) {
        // createPoise must have run first, since both branches use windowManager and floatView.
        if (isShow) {
            windowManager.addView(floatView, wmLp);
        } else {
            windowManager.removeView(floatView);
        }
    }


    public static void show(Activity context) {
        // Only one window exists at a time; a second show is ignored until dismiss clears
        // instance.
        if (instance != null) return;
        if (context == null) return;
        if (context.isFinishing()) return;

        mContext = context;
        instance = new FloatWindow();
        instance.createPoise(mContext);
        instance.showFloat(true);
    }


    public static void dismiss(Activity context) {
        if (instance == null) return;
        if (mContext == null || context == null) return;
        // Ignores calls from any other activity, so only the one that showed the window removes
        // it.
        if (!mContext.equals(context)) return;

        instance.showFloat(false);
        instance = null;
        mContext = null;
        finish = true;
    }
}
