/*
 * Binds PackageInfo items to AppListItem rows. Each row shows either details (rating, size,
 * summary) or download progress with a state button, depending on whether a download task exists
 * for the item's id. Item ids are matched to task unique ids through String.valueOf(getId()). One
 * map keeps the tasks; another maps each item id to the holder last bound for it, so download
 * callbacks can redraw a single row without a full refresh. Clicking a row or its button opens the
 * item through AndroidUtils.startGpUrlIntent.
 */
package com.inter.firesdklib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.download.core.DownloadTaskInfo;
import com.inter.firesdklib.download.core.DownloaderManager;
import com.inter.firesdklib.image.core.ImageLoader;
import com.inter.firesdklib.utils.AndroidUtils;
import com.inter.firesdklib.utils.AssetsUtil;
import com.inter.firesdklib.utils.StringUtils;
import com.inter.firesdklib.widget.AppListItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private List<PackageInfo> mPackageInfo;
    /**
     * Holders keyed by item id. Recycled views mean one holder can sit under several ids, so
     * updateDownloadItemStatus confirms the button tag before redrawing.
     */
    private HashMap<String,ViewHolder> mViewHolder=new HashMap<String,ViewHolder>();
    HashMap<String,DownloadTaskInfo> mDownloadTaskInfoMap = new HashMap<String,DownloadTaskInfo>();

    public AppListAdapter(Context context, List<PackageInfo> packageInfo) {
        mContext = context;
        mPackageInfo = packageInfo;
        // Seeds the task map from the download manager.
        setDownloadData(null);
    }
    
    /**
     * A null argument reloads the whole map: it is cleared, then left empty if the manager has no
     * tasks. A non-null task is inserted, or replaces the entry with the same unique id.
     */
    public void setDownloadData(DownloadTaskInfo taskInfo) {
    	if (taskInfo == null) {
			DownloaderManager downloaderManager = DownloaderManager.getInstance();
			Map<String, DownloadTaskInfo> downloadTaskInfoExtMap = downloaderManager.getDownloadTaskInfoExtMap();
			mDownloadTaskInfoMap.clear();
			if (downloadTaskInfoExtMap == null || downloadTaskInfoExtMap.isEmpty()) {
				return;
			}
			mDownloadTaskInfoMap.putAll(downloadTaskInfoExtMap);
		} else {
			mDownloadTaskInfoMap.put(taskInfo.getUniqueId(), taskInfo);
		}
    }
    
	/**
	 * Redraws only if the holder found is still bound to this task's item, since its view may have
	 * been recycled for another row. Auto-install happens only when a holder exists, the task is
	 * completed and its local file exists.
	 */
	public void updateDownloadItemStatus(DownloadTaskInfo taskinfo) {
		ViewHolder holder = mViewHolder.get(taskinfo.getUniqueId());
		if(null!=holder){
			PackageInfo info = (PackageInfo) holder.downBtnView.getTag();
			if(null!=info&&String.valueOf(info.getId()).equals(taskinfo.getUniqueId())){
				setDownState(holder, taskinfo);
			}
			if(taskinfo.isCompleted()){
        	   File file= new File(taskinfo.getLocalPath());
        	   if(file.exists()){
        		   AndroidUtils.installedApk(mContext, file);
        	   }
			}
		}
		
	}
	
	@Override
    public int getCount() {
        if (mPackageInfo == null || mPackageInfo.isEmpty()) {
            return 0;
        }
        return mPackageInfo.size();
    }

    @Override
    public PackageInfo getItem(int position) {
        return mPackageInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final PackageInfo item = getItem(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = initView(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Registers the holder under this item's id; the button tag set at the end of this method
        // is what later checks compare against.
        mViewHolder.put(String.valueOf(item.getId()), holder);
        Log.e("", "->> "+item.getDownloadUrl());
        // Icon URLs with this prefix name bitmaps in assets; all others go through ImageLoader.
        if(!TextUtils.isEmpty(item.getIconUrl())&&item.getIconUrl().startsWith("com_iinmobi_adsdk")){
        	holder.iconView.setImageBitmap(AssetsUtil.getBitmap(item.getIconUrl()));
        }else {
        	ImageLoader.getInstance().displayImage(item.getIconUrl(), holder.iconView);
		}
        holder.appNameView.setText(item.getTitle());
        // The drawable is cleared in the else branch because a recycled view would otherwise keep
        // the hot badge from a previous item.
        if(item.getTagId()==1){
        	Drawable drawable = AssetsUtil.getDrawable(AssetsUtil.ic_hot);
        	holder.appNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }else {
        	holder.appNameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        holder.appSizeView.setText(" | "+StringUtils.getAppSize(item.getSize()));
        holder.appDescView.setText(item.getSdkSummary());
        float rateScore=StringUtils.dealWithStars(item.getRateScore());
        holder.ratingView.setRating(rateScore);
        
        DownloadTaskInfo taskInfo = mDownloadTaskInfoMap.get(String.valueOf(item.getId()));
        
        setDownState(holder, taskInfo);

        convertView.setOnClickListener(this);
        holder.downBtnView.setOnClickListener(this);
        // The tag carries the item to onClick and updateDownloadItemStatus.
        holder.downBtnView.setTag(item);
        return convertView;
    }
    
    /**
     * With no task, the details block is shown with a Download label. Otherwise progress is the
     * integer percent, computed in long arithmetic via 100L: 30 of 60 units gives 50. A zero file
     * size gives 0. States 0 and 7 show Download, 1 and 2 Stop, 5 Install, 3 and 6 Continue; any
     * other value leaves the previous button image and text in place.
     */
    private void setDownState(ViewHolder holder, DownloadTaskInfo taskInfo) {
    	 if(taskInfo==null){
		  	holder.appDetailLayout.setVisibility(View.VISIBLE);
		  	holder.appDownLayout.setVisibility(View.GONE);
		    holder.downBtnView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_down_start));
		    holder.downStateView.setText("Download");
		  }else {
			  holder.appDetailLayout.setVisibility(View.GONE);
			  holder.appDownLayout.setVisibility(View.VISIBLE);
			  int progress = 0;
			  if(taskInfo.getFileSize()!=0){
				  progress = (int) (taskInfo.getDownloadSize() *100L/ taskInfo.getFileSize());
			  }
			  
			  holder.downProgress.setProgress(progress);
			  holder.downTextView.setText(progress+"%");
			 switch (taskInfo.getState()) {
			 	case 0:
			 		holder.downBtnView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_down_start));
			 		holder.downStateView.setText("Download");
			 		break;
			 	case 1:
		     	case 2:
		     		holder.downBtnView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_down_stop));
		     		holder.downStateView.setText("Stop");
		     		break;
		     	case 5:
		     		holder.downBtnView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_down_install));
		     		holder.downStateView.setText("Install");
		     		break;
		     	case 3:
		     	case 6:
		     		holder.downBtnView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_down_contine));
		     		holder.downStateView.setText("Continue");
		     		break;
		     	case 7:
		     		holder.downBtnView.setImageDrawable(AssetsUtil.getDrawable(AssetsUtil.ic_down_start));
		     		holder.downStateView.setText("Download");
		     		break;
				} 
		  }
	}

	private View initView(ViewHolder holder){
        AppListItem appListItem = new AppListItem(mContext);
        holder.iconView = appListItem.getIconView();
        holder.appNameView = appListItem.getAppNameView();

        holder.appDetailLayout = appListItem.getAppDetailLayout();
        holder.ratingView = appListItem.getRatingView();
        holder.appSizeView = appListItem.getAppSizeView();
        holder.appDescView = appListItem.getAppDescView();
        
        holder.appDownLayout = appListItem.getAppDownLayout();
        holder.downProgress = appListItem.getDownProgress();
        holder.downTextView = appListItem.getDownTextView();
        holder.downBtnView = appListItem.getDownBtnView();
        holder.downStateView = appListItem.getDownStateView();
        return appListItem;
    }
    /**
     * Caches an AppListItem's child views so getView does not fetch them again for recycled rows.
     */
    private final class ViewHolder{
        public ImageView iconView;
        public TextView appNameView;
        
        public RelativeLayout appDetailLayout;
        public TextView appDescView;
        public TextView appSizeView;
        public RatingBar ratingView;
        
        public RelativeLayout appDownLayout;
        public ProgressBar downProgress;
        public TextView downTextView;
        public ImageView downBtnView;
        public TextView downStateView;
        
        
        
        
    }
	@Override
	public void onClick(View v) {
		ImageView openBtn = null;
		// A row click is treated as a click on that row's button; any other view is assumed to be
		// the button ImageView itself.
		if (v instanceof AppListItem){
			AppListItem itemView = (AppListItem) v;
			openBtn = itemView.getDownBtnView();
		}else {
			openBtn = (ImageView) v;
		}
		
		if(null==openBtn.getTag()) return;
		openGp((PackageInfo) openBtn.getTag());
		
	}
	/**
	 * 打开GPurl
	 * @param info
	 */
	private void openGp(PackageInfo info){
		try {
			AndroidUtils.startGpUrlIntent(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
