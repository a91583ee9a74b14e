/*
 * Builds one list row for an app entirely in code. The row holds an icon, a single-line name with
 * a hot marker, a detail block (rating, size, description) and a download-progress block that
 * share the area below the name, plus a download button column pinned right. Every constructor
 * runs init, which sets the row size and background and then calls the four builders. The builders
 * create the child views, tie RelativeLayout rules together through the fixed ID_* values and keep
 * references in fields.
 */
package com.inter.firesdklib.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inter.firesdklib.utils.AndroidUtils;
import com.inter.firesdklib.utils.AssetsUtil;

public class AppListItem extends RelativeLayout {
	public AppListItem(Context context) {
		super(context);
		init();
	}

	public AppListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AppListItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Fixed ids that RelativeLayout rules such as RIGHT_OF and BELOW resolve among siblings; they
	 * must stay distinct within a row, since a rule binds to the sibling carrying that id.
	 */
	@IdRes
	public static final int ID_ICON = 257;
	@IdRes
	public static final int ID_NAME = 258;
	@IdRes
	public static final int ID_RATING = 259;
	@IdRes
	public static final int ID_PROGRESS = 260;
	@IdRes
	public static final int ID_DOWN_BTN = 261;

	private ImageView mIconView;
	private TextView mAppNameView;
	private RelativeLayout mAppDetailLayout;
	private RatingBar mRatingView;
	private TextView mAppSizeView;
	private TextView mAppDescView;
	private RelativeLayout mAppDownLayout;
	private ProgressBar mDownProgress;
	private TextView mDownTextView;
	private ImageView mDownBtnView;
	private TextView mDownStateView;

	private void init() {
		// AbsListView.LayoutParams fit the row into a list item slot: full width and 80 dp tall.
		setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtils.dip2px(80)));
		setBackgroundColor(Color.WHITE);
		initAppIconNameView();
		initAppDetailLayout();
		initAppDownProgressLayout();
		initDownBtnLayout();

	}

	private void initAppIconNameView() {
		mIconView = new ImageView(getContext());
		// The 64 dp icon plus 6 dp margins on each side uses 76 of the row's 80 dp, centred
		// vertically.
		LayoutParams layoutParams = new LayoutParams(
				AndroidUtils.dip2px(64), AndroidUtils.dip2px(64));
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.leftMargin = AndroidUtils.dip2px(6);
		layoutParams.rightMargin = AndroidUtils.dip2px(6);
		mIconView.setLayoutParams(layoutParams);
		mIconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mIconView.setImageDrawable(AssetsUtil
				.getDrawable(AssetsUtil.ic_default_icon));
		mIconView.setId(ID_ICON);
		addView(mIconView);

		mAppNameView = new TextView(getContext());
		layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
		// 72 dp keeps the name clear of the button column on the right, which takes 60 dp of width
		// plus 6 dp right and 3 dp left margin, 69 dp in all.
		layoutParams.rightMargin = AndroidUtils.dip2px(72);
		layoutParams.leftMargin = AndroidUtils.dip2px(3);
		// Marquee scrolling only runs on single-line text, set below, and only while the view is
		// selected.
		mAppNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);// 跑马灯效果
		
		mAppNameView.setIncludeFontPadding(false);
		mAppNameView.setTextColor(0xFF333333);
		mAppNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
		// Puts the hot icon after the text, 5 dp away.
		mAppNameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
				AssetsUtil.getDrawable(AssetsUtil.ic_hot), null);
		mAppNameView.setCompoundDrawablePadding(AndroidUtils.dip2px(5));
		// 10 dp of top padding, with font padding off, sets the gap above the name.
		mAppNameView.setPadding(0, AndroidUtils.dip2px(10), 0, 0);
		mAppNameView.setLayoutParams(layoutParams);
		mAppNameView.setSingleLine(true);
		mAppNameView.setId(ID_NAME);
		addView(mAppNameView);
		
	}

	private void initAppDetailLayout() {
		mAppDetailLayout = new RelativeLayout(getContext());
		LayoutParams layoutParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = AndroidUtils.dip2px(6);
		layoutParams.rightMargin = AndroidUtils.dip2px(72);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
		layoutParams.addRule(RelativeLayout.BELOW, ID_NAME);
		layoutParams.leftMargin = AndroidUtils.dip2px(3);
		mAppDetailLayout.setLayoutParams(layoutParams);
		// Starts hidden and sits in the same place as mAppDownLayout, right of the icon and below
		// the name, so showing both at once overlaps them.
		mAppDetailLayout.setVisibility(View.GONE);
		addView(mAppDetailLayout);

		mRatingView = new RatingBar(getContext(), null,
				android.R.attr.ratingBarStyleSmall);
		layoutParams = new LayoutParams(AndroidUtils.dip2px(60),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = AndroidUtils.dip2px(3);
		mRatingView.setLayoutParams(layoutParams);
		// Not clickable or focusable, so the rating takes no touches or focus from the list row; a
		// step of 1 with 5 stars shows whole stars only.
		mRatingView.setClickable(false);
		mRatingView.setFocusable(false);
		mRatingView.setNumStars(5);
		mRatingView.setStepSize(1f);
		mRatingView.setId(ID_RATING);
		mAppDetailLayout.addView(mRatingView);

		mAppSizeView = new TextView(getContext());
		layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, ID_RATING);
		layoutParams.leftMargin = AndroidUtils.dip2px(3);
		layoutParams.topMargin = AndroidUtils.dip2px(3);
		mAppSizeView.setLayoutParams(layoutParams);
		mAppSizeView.setSingleLine(true);
		mAppSizeView.setTextColor(0xFF666666);
		mAppSizeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		mAppSizeView.setGravity(Gravity.FILL);
		mAppDetailLayout.addView(mAppSizeView);

		mAppDescView = new TextView(getContext());
		layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, ID_RATING);
		layoutParams.leftMargin = AndroidUtils.dip2px(3);
		layoutParams.topMargin = AndroidUtils.dip2px(12);
		mAppDescView.setIncludeFontPadding(false);
		mAppDescView.setLayoutParams(layoutParams);		
		mAppDescView.setSingleLine(true);
		mAppDescView.setTextColor(0xFF808080);
		mAppDescView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mAppDescView.setGravity(Gravity.FILL);
		mAppDetailLayout.addView(mAppDescView);

	}

	private void initAppDownProgressLayout() {
		mAppDownLayout = new RelativeLayout(getContext());
		LayoutParams layoutParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// A 20 dp top margin, against 6 dp for the detail block, puts the progress bar lower in
		// the shared area.
		layoutParams.topMargin = AndroidUtils.dip2px(20);
		layoutParams.rightMargin = AndroidUtils.dip2px(72);
		layoutParams.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
		layoutParams.addRule(RelativeLayout.BELOW, ID_NAME);
		layoutParams.leftMargin = AndroidUtils.dip2px(3);
		mAppDownLayout.setLayoutParams(layoutParams);
		addView(mAppDownLayout);

		mDownProgress = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyleHorizontal);
		layoutParams = new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				AndroidUtils.dip2px(4));
		layoutParams.rightMargin = AndroidUtils.dip2px(20);
		mDownProgress.setLayoutParams(layoutParams);
		// Determinate mode, so setProgress values show as a filled part of the bar.
		mDownProgress.setIndeterminate(false);
		// Max 100, so progress is read as a value from 0 to 100; the 20 dp right margin keeps the
		// bar off the edge of the block.
		mDownProgress.setMax(100);
		mDownProgress.setId(ID_PROGRESS);
		mAppDownLayout.addView(mDownProgress);

		mDownTextView = new TextView(getContext());
		layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, ID_PROGRESS);
		layoutParams.leftMargin = AndroidUtils.dip2px(3);
		layoutParams.topMargin = AndroidUtils.dip2px(6);
		mDownTextView.setIncludeFontPadding(false);
		mDownTextView.setLayoutParams(layoutParams);
		mDownTextView.setTextColor(0xFF666666);
		mDownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mDownTextView.setGravity(Gravity.FILL);
		mAppDownLayout.addView(mDownTextView);

	}

	private void initDownBtnLayout() {

		// Column that holds the button and its label; it has no id and no field, so it is reached
		// only as the parent of mDownBtnView.
		RelativeLayout rl = new RelativeLayout(getContext());
		LayoutParams layoutParams = new LayoutParams(AndroidUtils.dip2px(60),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.rightMargin = AndroidUtils.dip2px(6);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.leftMargin = AndroidUtils.dip2px(3);
		rl.setLayoutParams(layoutParams);
		addView(rl);

		mDownBtnView = new ImageView(getContext());
		layoutParams = new LayoutParams(AndroidUtils.dip2px(40),
				AndroidUtils.dip2px(40));
		// The 40 dp button is centred in the 60 dp column, leaving 10 dp on each side.
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mDownBtnView.setLayoutParams(layoutParams);
		mDownBtnView.setImageDrawable(AssetsUtil
				.getDrawable(AssetsUtil.ic_down_start));
		mDownBtnView.setId(ID_DOWN_BTN);
		rl.addView(mDownBtnView);

		mDownStateView = new TextView(getContext());
		layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The state label sits under the button and reads Download until a caller changes it.
		layoutParams.addRule(RelativeLayout.BELOW, ID_DOWN_BTN);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.leftMargin = AndroidUtils.dip2px(3);
		layoutParams.topMargin = AndroidUtils.dip2px(3);
		mDownStateView.setIncludeFontPadding(false);
		mDownStateView.setLayoutParams(layoutParams);
		mDownStateView.setTextColor(0xFF949494);
		mDownStateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		mDownStateView.setGravity(Gravity.FILL);
		mDownStateView.setText("Download");
		rl.addView(mDownStateView);

	}

	/**
	 * The getters return the live child views built in init, so changes made through them show in
	 * this row at once; none of them is null after any constructor has run.
	 */
	public ImageView getIconView() {
		return mIconView;
	}

	public TextView getAppNameView() {
		return mAppNameView;
	}

	public RelativeLayout getAppDetailLayout() {
		return mAppDetailLayout;
	}

	public RatingBar getRatingView() {
		return mRatingView;
	}

	public TextView getAppSizeView() {
		return mAppSizeView;
	}

	public TextView getAppDescView() {
		return mAppDescView;
	}

	public RelativeLayout getAppDownLayout() {
		return mAppDownLayout;
	}

	public ProgressBar getDownProgress() {
		return mDownProgress;
	}

	public TextView getDownTextView() {
		return mDownTextView;
	}

	public ImageView getDownBtnView() {
		return mDownBtnView;
	}

	public TextView getDownStateView() {
		return mDownStateView;
	}

}
