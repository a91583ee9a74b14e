/*
 * Shows a bitmap ad in a dialog with a close button in its top-right corner. The constructor
 * builds the view tree in code. onClick routes taps by view id: the close button cancels the
 * dialog, and a tap on the picture dismisses it and then acts on the banner's first package.
 * Depending on SdkConfig.isGP and the package's jump URL, that action opens a store intent, starts
 * a download of the URL, or opens the app list screen and queues a download task.
 */
package com.inter.firesdklib.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.inter.firesdklib.bean.BannerInfo;
import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.DownloadUtils;
import com.inter.firesdklib.download.ServiceConnectionManager;
import com.inter.firesdklib.download.core.DownloadTaskInfo;
import com.inter.firesdklib.manager.LogStatManager;
import com.inter.firesdklib.ui.AppListActivity;
import com.inter.firesdklib.utils.AndroidUtils;
import com.inter.firesdklib.utils.AssetsUtil;

import java.util.List;

public class PictureAdDialog extends Dialog implements OnClickListener{
	
	/**
	 * The views are created in code rather than XML, so these ids are set by hand and onClick
	 * switches on them.
	 */
	private final static int AD_DIALOG_CLOSE_BTN_ID = 1000000;
	private final static int AD_DIALOG_CONTENT_ID = 1000001;
	private ImageView pictrueAdClose;
	private ImageView pictrueAdContent;
	private BannerInfo mInfo;
	private Bitmap adBitmap;

	public PictureAdDialog(Context context, BannerInfo info, Bitmap adBitmap) {
		super(context);
		this.mInfo=info;
		this.adBitmap=adBitmap;
		// requestWindowFeature must run before setContentView, so this ordering in the constructor
		// matters.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// With both flags off, neither the back key nor an outside tap closes the dialog, so only
		// the close button can.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		View view=initDialogContentView(context);
		setContentView(view);
	}

	/**
	 * Only the first package is used, and a null or empty list does nothing, not even the click
	 * log. An exception from any branch is caught and printed.
	 */
	private void handleClick(BannerInfo info) {
		List<PackageInfo> packageInfos = info.getPackageInfos();
		if(packageInfos!=null&&packageInfos.size()>0){
			PackageInfo packageInfo= packageInfos.get(0);
			LogStatManager.btnPopupClick();
			try {
				if(SdkConfig.isGP == SdkConfig.GP) {
					AndroidUtils.startGpUrlIntent(packageInfo);

				}else {
					// A jump URL starting with "market" goes to the store intent even when not in
					// GP mode.
					if (!TextUtils.isEmpty(packageInfo.getJumpUrl()) && packageInfo.getJumpUrl().startsWith("market")) {
						AndroidUtils.startGpUrlIntent(packageInfo);
						return;
					}
					if (!TextUtils.isEmpty(packageInfo.getJumpUrl())) {
						// Without an application context, the download is skipped silently.
						if (SdkConfig.mAppCtx == null) {
							return;
						}
						AndroidUtils.startDownload(SdkConfig.mAppCtx, packageInfo.getJumpUrl());
						return;
					}
					// This branch is reached only when the jump URL is empty.
					gotoAPPlistActivity();
					DownloadTaskInfo mTaskInfo=DownloadUtils.createDownloadtaskInfo(packageInfo);
					ServiceConnectionManager.getInstance().getDownloadService().createDownloadTask(mTaskInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void  gotoAPPlistActivity(){
		if(SdkConfig.mAppCtx==null){
			return;
		}

		Intent intent=new Intent(SdkConfig.mAppCtx,AppListActivity.class);
		// NEW_TASK is needed because the activity is started from the application context rather
		// than from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SdkConfig.mAppCtx.startActivity(intent);
	}

	private View initDialogContentView(Context context) {
		RelativeLayout mainDialogLayout = new RelativeLayout(context);		
		mainDialogLayout.setPadding(0,AndroidUtils.dip2px(80), 0,AndroidUtils.dip2px(30));
		mainDialogLayout.setGravity(Gravity.CENTER);
		mainDialogLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		int dip20 = AndroidUtils.dip2px(20);
		// The picture keeps 20dp from the left, top and right, while the close button is aligned
		// to the parent's top-right within the padding, so it sits over the picture's top-right
		// corner.
		layoutParams.setMargins(dip20,dip20,dip20,0);
		pictrueAdContent = new ImageView(context);
		pictrueAdContent.setId(AD_DIALOG_CONTENT_ID);	
		pictrueAdContent.setScaleType(ScaleType.FIT_XY);
		pictrueAdContent.setBackgroundColor(Color.parseColor("#ffffff"));
		pictrueAdContent.setImageBitmap(adBitmap);
		pictrueAdContent.setOnClickListener(this);
		pictrueAdContent.setLayoutParams(layoutParams);
		mainDialogLayout.addView(pictrueAdContent);
		

		RelativeLayout.LayoutParams layoutParams2=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		pictrueAdClose = new ImageView(context);
		pictrueAdClose.setId(AD_DIALOG_CLOSE_BTN_ID);
		Drawable drawable=AssetsUtil.getDrawable(AssetsUtil.com_iinmobi_adsdk_close);
		pictrueAdClose.setImageDrawable(drawable);
		pictrueAdClose.setLayoutParams(layoutParams2);
		pictrueAdClose.setOnClickListener(this);
		
		mainDialogLayout.addView(pictrueAdClose);		
		return mainDialogLayout;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case AD_DIALOG_CLOSE_BTN_ID:
			// cancel() is used here rather than dismiss(), so any cancel listener on this dialog
			// is also notified.
			this.setCancelable(true);
			this.cancel();
			break;
		case AD_DIALOG_CONTENT_ID:
			// The dialog is dismissed before the click is handled, so it closes even if handling
			// fails or returns early.
			this.dismiss();	
			handleClick(mInfo);
			break;
		}
	}
	
}
