/*
 * Draws a round floating badge from stacked image layers and plays a staggered pop animation over
 * them on a timer. init builds a vertically centered inner layout whose children are drawn in the
 * order added: three circles and a diamond centered on each other, then two stars and a small red
 * ring placed by margins from its top-left corner. A Handler on the creating thread calls
 * setChestAnimation about one second after init or after a re-attach, then every DELAY_ANIM ms,
 * and detaching removes the pending message. setRingVisible lets the owner hide the red ring,
 * which FloatWindow does on click.
 */
package com.inter.firesdklib.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.inter.firesdklib.utils.AndroidUtils;
import com.inter.firesdklib.utils.AssetsUtil;

/**
 * 浮动视图
 */
public class FloatView extends RelativeLayout {

    /**
     * Holds every layer, so they are all positioned against one common box rather than against
     * this view.
     */
    private RelativeLayout logoLayout;
    private ImageView mSmallStarView;
    private ImageView mBigStarView;
    private ImageView mDiamondView;
    private ImageView mYellowView;
    private ImageView mRedRingView;
    private ImageView mSolidYellowView;
    private ImageView mWhiteCircleView;

    /**
     * Gap between animation runs; one run lasts 2.2 s (see setChestAnimation), so runs never
     * overlap.
     */
    private static final int DELAY_ANIM = 4 * 1000;
    /**
     * Margins in dp for the big star (starL, starT), the small star (starSL, starST) and the red
     * ring (pointL, pointT), measured from the top-left of logoLayout. They are read only inside
     * init, so changing them affects views built afterwards, not existing ones.
     */
    public static int starL = 32;
    public static int starT = 34;
    public static int starSL = 36;
    public static int starST = 30;
    public static int pointL = 65;
    public static int pointT = 15;
    public static int ballSize = 45;

    /**
     * This constructor builds the layers and starts the timer through init; FloatWindow creates
     * the view with it.
     */
    public FloatView(Context context) {
        super(context);
        init(context);
    }

    public FloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    // replays the chest animation every DELAY_ANIM ms
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The no-argument Handler binds to the Looper of the thread that built the view, so
            // each replay runs on that thread.
            setChestAnimation();
            // Re-posts itself after each play, so the chest animation repeats every 4s while the
            // view is on a window.
            mHandler.sendEmptyMessageDelayed(0, DELAY_ANIM);
        }
    };

    // The loop stops while the view is off the window and starts again when it is put back.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init already posts the first message, so this check keeps the first attach after
        // construction from queuing a second loop; after a detach has cleared the queue it
        // restarts the loop with a 1 s delay.
        if (!mHandler.hasMessages(0)) {
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing every what=0 message before the parent detach stops the loop; otherwise the
        // Handler would keep replaying animations on a view that is no longer shown and keep it
        // referenced.
        mHandler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    private void init(Context context) {
        // First play 1 s after construction; onAttachedToWindow then sees this pending message and
        // posts no other.
        mHandler.sendEmptyMessageDelayed(0, 1000);
        // The alpha byte is 0x00, so the background is fully transparent and only the images show.
        this.setBackgroundColor(0x00FFFF00);
        this.setGravity(0x0b);
        logoLayout = new RelativeLayout(context);
        LayoutParams logoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
        logoLayout.setLayoutParams(logoParams);
        this.addView(logoLayout);

        // The white circle is 85dp and the solid yellow one 83dp on top of it, leaving a 1dp white
        // rim on each side; the 75dp yellow ring and the 80dp diamond sit above both, all
        // centered.
        mWhiteCircleView = new ImageView(context);
        LayoutParams whiteCircleParams = new LayoutParams(AndroidUtils.dip2px(85), AndroidUtils.dip2px(85));
        whiteCircleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mWhiteCircleView.setLayoutParams(whiteCircleParams);
        mWhiteCircleView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.bg_white_solid_circle));
        logoLayout.addView(mWhiteCircleView);

        mSolidYellowView = new ImageView(context);
        LayoutParams solidYellowParams = new LayoutParams(AndroidUtils.dip2px(83), AndroidUtils.dip2px(83));
        solidYellowParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mSolidYellowView.setLayoutParams(solidYellowParams);
        mSolidYellowView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.bg_yellow_solid_circle));
        logoLayout.addView(mSolidYellowView);

        mYellowView = new ImageView(context);
        LayoutParams yellowParams = new LayoutParams(AndroidUtils.dip2px(75), AndroidUtils.dip2px(75));
        yellowParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mYellowView.setLayoutParams(yellowParams);
        mYellowView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.bg_yellow_circle));
        logoLayout.addView(mYellowView);

        mDiamondView = new ImageView(context);
        LayoutParams diamondParams = new LayoutParams(AndroidUtils.dip2px(80), AndroidUtils.dip2px(80));
        diamondParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mDiamondView.setLayoutParams(diamondParams);
        mDiamondView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_diamond));
        logoLayout.addView(mDiamondView);

        mBigStarView = new ImageView(context);
        LayoutParams bigStarParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bigStarParams.leftMargin = AndroidUtils.dip2px(starL);
        bigStarParams.topMargin = AndroidUtils.dip2px(starT);
        mBigStarView.setLayoutParams(bigStarParams);
        mBigStarView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_big_star));
        logoLayout.addView(mBigStarView);

        mSmallStarView = new ImageView(context);
        LayoutParams smallStarParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        smallStarParams.leftMargin = AndroidUtils.dip2px(starSL);
        smallStarParams.topMargin = AndroidUtils.dip2px(starST);
        mSmallStarView.setLayoutParams(smallStarParams);
        mSmallStarView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_small_star));
        logoLayout.addView(mSmallStarView);

        mRedRingView = new ImageView(context);
        // A fixed 6.3dp square, unlike the stars, which take the image's own size.
        LayoutParams redRingParams = new LayoutParams(AndroidUtils.dip2px(6.3f), AndroidUtils.dip2px(6.3f));
        redRingParams.leftMargin = AndroidUtils.dip2px(pointL);
        redRingParams.topMargin = AndroidUtils.dip2px(pointT);
        mRedRingView.setLayoutParams(redRingParams);
        mRedRingView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_red_ring));
        logoLayout.addView(mRedRingView);
    }

    /**
     * Takes a View visibility constant such as View.GONE or View.VISIBLE.
     */
    public void setRingVisible(int visibility) {
        mRedRingView.setVisibility(visibility);
    }

    /**
     * 宝箱动画效果
     */
    public void setChestAnimation() {
        // Timeline of one run in ms from the call: solid yellow 200–520, yellow ring 520–960,
        // diamond 960–1400, big star 1400–1800, small star 1800–2200. Each layer starts where the
        // previous one ends, so the pop passes from layer to layer.
        AnimationSet animationSet2 = new AnimationSet(true);
        // Each step scales about the layer's center. The solid yellow grows from 0 to 1.04 in
        // 80ms, shrinks to 0.94 in 120ms, then returns to 1 in 120ms. The offsets 200, 280 and 400
        // chain the steps end to end (200+80=280, 280+120=400).
        Animation anim21 = new ScaleAnimation(0, 1.04f, 0, 1.04f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim21.setDuration(80);
        anim21.setStartOffset(200);
        Animation anim22 = new ScaleAnimation(1.04f, 0.94f, 1.04f, 0.94f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim22.setDuration(120);
        anim22.setStartOffset(280);
        Animation anim23 = new ScaleAnimation(0.94f, 1, 0.94f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim23.setFillAfter(true);
        anim23.setDuration(120);
        anim23.setStartOffset(400);
        animationSet2.addAnimation(anim21);
        animationSet2.addAnimation(anim22);
        animationSet2.addAnimation(anim23);
        animationSet2.setRepeatCount(1);
        mSolidYellowView.startAnimation(animationSet2);

        AnimationSet animationSet1 = new AnimationSet(true);
        // The same three-step bounce with a larger overshoot for the yellow ring: 1.06 then 0.93,
        // over 120, 200 and 120ms.
        Animation anim11 = new ScaleAnimation(0, 1.06f, 0, 1.06f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim11.setDuration(120);
        anim11.setStartOffset(520);
        Animation anim12 = new ScaleAnimation(1.06f, 0.93f, 1.06f, 0.93f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim12.setDuration(200);
        anim12.setStartOffset(640);
        Animation anim13 = new ScaleAnimation(0.93f, 1, 0.93f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim13.setDuration(120);
        anim13.setStartOffset(840);
        anim13.setFillAfter(true);
        animationSet1.addAnimation(anim11);
        animationSet1.addAnimation(anim12);
        animationSet1.addAnimation(anim13);
        animationSet1.setRepeatCount(1);
        mYellowView.startAnimation(animationSet1);


        AnimationSet animationSet3 = new AnimationSet(true);
        // The diamond overshoots furthest of the centered layers, to 1.09 and then down to 0.92.
        Animation anim31 = new ScaleAnimation(0, 1.09f, 0, 1.09f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim31.setDuration(120);
        anim31.setStartOffset(960);
        Animation anim32 = new ScaleAnimation(1.09f, 0.92f, 1.09f, 0.92f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim32.setDuration(200);
        anim32.setStartOffset(1080);
        Animation anim33 = new ScaleAnimation(0.92f, 1, 0.92f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim33.setDuration(120);
        anim33.setStartOffset(1280);
        anim33.setFillAfter(true);
        animationSet3.addAnimation(anim31);
        animationSet3.addAnimation(anim32);
        animationSet3.addAnimation(anim33);
        animationSet3.setRepeatCount(1);
        mDiamondView.startAnimation(animationSet3);

        AnimationSet animationSet4 = new AnimationSet(true);
        // The stars use only two steps, up to 1.5 in 200ms and back to 1 in 200ms, a flash rather
        // than a bounce.
        Animation anim41 = new ScaleAnimation(0, 1.5f, 0, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim41.setDuration(200l);
        anim41.setStartOffset(1400);
        Animation anim42 = new ScaleAnimation(1.5f, 1, 1.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim42.setDuration(200);
        anim42.setFillAfter(true);
        anim42.setStartOffset(1600);
        animationSet4.addAnimation(anim41);
        animationSet4.addAnimation(anim42);
        animationSet4.setRepeatCount(1);
        mBigStarView.startAnimation(animationSet4);

        AnimationSet animationSet5 = new AnimationSet(true);
        Animation anim51 = new ScaleAnimation(0, 1.5f, 0, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim51.setDuration(200l);
        anim51.setStartOffset(1800);
        Animation anim52 = new ScaleAnimation(1.5f, 1, 1.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim52.setDuration(200);
        anim52.setFillAfter(true);
        anim52.setStartOffset(2000);
        animationSet5.addAnimation(anim51);
        animationSet5.addAnimation(anim52);
        animationSet5.setRepeatCount(1);
        mSmallStarView.startAnimation(animationSet5);
    }
}
