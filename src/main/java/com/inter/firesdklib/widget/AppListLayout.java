/*
 * Builds a full-screen vertical page entirely in code: a fixed-height red title bar with a back
 * button and a centered icon-plus-title row, then a list that takes all leftover height, then a
 * loading footer that starts hidden. Every constructor calls init, which creates all the views.
 * The three getters hand the list, the back button and the footer to the caller. The caller fills
 * the list, handles the back click, and shows or hides the footer while more data loads.
 */
package com.inter.firesdklib.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.utils.AndroidUtils;
import com.inter.firesdklib.utils.AssetsUtil;

/**
 * App list page: title bar, list and a "loading more" footer.
 */
public class AppListLayout extends LinearLayout {

    /**
     * Id given to the back button in init, so a caller can also find it by id or tell it apart in
     * a shared click listener.
     */
    @IdRes
    public static final int ID_BACK = 0x120;

    private ListView mAppListView;
    private ImageView mBackView;
    private LinearLayout mLoadMoreView;

    public AppListLayout(Context context) {
        super(context);
        init(context);
    }

    public AppListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AppListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context cxt) {
        // With a null context init builds nothing, so the getters then return null.
        if (cxt == null) return;
        // The divider check further down reads SdkConfig.mAppCtx, so it is filled from this
        // context first when no other code has set it; an already-set value is kept.
        if (SdkConfig.mAppCtx == null) {
            SdkConfig.mAppCtx = cxt.getApplicationContext();
        }
        setOrientation(VERTICAL);
        RelativeLayout layout = new RelativeLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtils.dip2px(50));
        layout.setBackgroundColor(0xFFF14638);
        layout.setLayoutParams(layoutParams);
        addView(layout);

        mBackView = new ImageView(getContext());
        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(AndroidUtils.dip2px(60),
                AndroidUtils.dip2px(50));
        mBackView.setLayoutParams(mLayoutParams);
        mBackView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_back));
        mBackView.setPadding(0, AndroidUtils.dip2px(18), AndroidUtils.dip2px(35), AndroidUtils.dip2px(18));
        mBackView.setId(ID_BACK);
        layout.addView(mBackView);


        // A wrap-content row centered in the bar keeps the diamond icon and the title image
        // centered together whatever their sizes, independent of the back button on the left.
        LinearLayout linearLayout = new LinearLayout(getContext());
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        linearLayout.setLayoutParams(titleParams);
        linearLayout.setOrientation(HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(linearLayout);

        ImageView iv = new ImageView(getContext());
        LinearLayout.LayoutParams diamondParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        diamondParams.rightMargin = AndroidUtils.dip2px(4);
        iv.setLayoutParams(diamondParams);
        iv.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_small_diamond));
        linearLayout.addView(iv);

        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams titleImageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(titleImageParams);
        imageView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_top_title));
        linearLayout.addView(imageView);


        mAppListView = new ListView(getContext());
        // Height 0 with weight 1 makes the list take whatever height is left after the 50dp bar
        // and the footer; while the footer is GONE that is everything below the bar.
        LayoutParams mLayoutParams4 = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        mLayoutParams4.weight = 1;
        mAppListView.setLayoutParams(mLayoutParams4);
        mAppListView.setBackgroundColor(0xFFE3E3E3);
        // A transparent cache hint lets the list's own background show through while it scrolls.
        mAppListView.setCacheColorHint(0x00000000);
        mAppListView.setDivider(new ColorDrawable(0xFFE3E3E3));
        // low-density screens get a thicker divider
        if (DisplayMetrics.DENSITY_DEFAULT >= SdkConfig.mAppCtx.getResources()
                .getDisplayMetrics().densityDpi) {
            mAppListView.setDividerHeight(AndroidUtils.dip2px(1.75f));
        } else {
            mAppListView.setDividerHeight(AndroidUtils.dip2px(0.75f));
        }
        mAppListView.setDrawSelectorOnTop(false);
        mAppListView.setScrollbarFadingEnabled(false);
        mAppListView.setScrollbarFadingEnabled(true);
        mAppListView.setFastScrollEnabled(false);
        mAppListView.setHeaderDividersEnabled(false);
        addView(mAppListView);


        mLoadMoreView = new LinearLayout(getContext());
        LayoutParams loadMoreParams = new LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtils.dip2px(36));
        mLoadMoreView.setLayoutParams(loadMoreParams);
        mLoadMoreView.setOrientation(LinearLayout.HORIZONTAL);
        mLoadMoreView.setGravity(Gravity.CENTER);
        // Hidden at first; the caller makes it visible through getLoadMoreView while a further
        // page loads, and it then takes 36dp from the list.
        mLoadMoreView.setVisibility(View.GONE);
        mLoadMoreView.setBackgroundColor(0xFFE3E3E3);
        addView(mLoadMoreView);


        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(AndroidUtils.dip2px(28), AndroidUtils.dip2px(28)));
        progressBar.setIndeterminateDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_loading));
        // Rotates 0 to 340 degrees about the bar's own center every 800ms and repeats forever, so
        // the loading icon keeps turning whenever the footer is shown.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 340, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(800);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        progressBar.setAnimation(rotateAnimation);
        rotateAnimation.start();
        mLoadMoreView.addView(progressBar);


        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = AndroidUtils.dip2px(4);
        textView.setLayoutParams(textParams);
        textView.setText("loading...");
        textView.setTextColor(0xFF666666);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mLoadMoreView.addView(textView);

    }


    /**
     * Returned so the caller can set the adapter and listeners; null only when init returned
     * early.
     */
    public ListView getListView() {
        return mAppListView;
    }

    public ImageView getBackView() {
        return mBackView;
    }

    public LinearLayout getLoadMoreView() {
        return mLoadMoreView;
    }
}
