/*
 * Shows a scrolling list of apps and extends it page by page from the network as the user nears
 * the end of the list. The first items come from existing download tasks, followed by the
 * configured app list; when no configured list exists, a preset list from assets is used instead.
 * In onCreate the activity registers with the download, network and package-change managers, and
 * in onDestroy it unregisters; download callbacks are passed on to the adapter so single rows
 * refresh. Paging state (mPage, isLoading, noMoreData) is shared by loadNetData, onScroll and the
 * two response callbacks. Intent extras can also trigger an install of a finished download and a
 * notification-click stat.
 */
package com.inter.firesdklib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Toast;

import com.inter.firesdklib.bean.BannerListInfo;
import com.inter.firesdklib.bean.PackageInfo;
import com.inter.firesdklib.common.Constants;
import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.DownloadUtils;
import com.inter.firesdklib.download.core.DownloadTaskInfo;
import com.inter.firesdklib.download.core.DownloaderManager;
import com.inter.firesdklib.download.listener.DownloadListenerManager;
import com.inter.firesdklib.download.listener.DownloadTaskChangeListener;
import com.inter.firesdklib.download.listener.DownloadTaskCountListener;
import com.inter.firesdklib.manager.LogStatManager;
import com.inter.firesdklib.manager.NetworkChangeObserver;
import com.inter.firesdklib.manager.NetworkInfoManager;
import com.inter.firesdklib.manager.PackageInfoChangeObserver;
import com.inter.firesdklib.manager.PackageInfoManager;
import com.inter.firesdklib.request.BannerListRequest;
import com.inter.firesdklib.request.Request;
import com.inter.firesdklib.utils.AndroidUtils;
import com.inter.firesdklib.utils.AssetsUtil;
import com.inter.firesdklib.utils.FileUtils;
import com.inter.firesdklib.utils.LogUtils;
import com.inter.firesdklib.utils.NetworkUtils;
import com.inter.firesdklib.widget.AppListLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;

public class AppListActivity extends Activity implements View.OnClickListener, DownloadTaskChangeListener, DownloadTaskCountListener, OnScrollListener, Request.ResponseCallbackListener<BannerListInfo> ,PackageInfoChangeObserver ,NetworkChangeObserver {
	
	/**
	 * Intent extra keys read by loadNotification: the unique id of a download task and the package
	 * name to record as a click.
	 */
	public static final String KEY_UNIQUEID = "uniqueId";
	public static final String KEY_PACKAGENAME = "packageName";
    private AppListLayout mLayout;
    /**
     * Backing list handed to the adapter; rows change by editing this list and then calling
     * notifyDataSetChanged.
     */
    private List<PackageInfo> mPackageInfo;
    private Map<String,DownloadTaskInfo> mAllTaskInfo;
    /**
     * Items converted from existing download tasks. They stay at the head of the list, and any
     * config or network item for which contains() matches one of them is skipped, so PackageInfo
     * equality decides what counts as a duplicate.
     */
    private List<PackageInfo> mShowInfo ;
    private AppListAdapter mAdapter;
    /**
     * Index of the next page to request. loadNetData uses getAndIncrement, so once the first
     * request (page 0) is sent this reads 1, which onResponseSuccess treats as the first-page
     * case.
     */
    private AtomicInteger mPage=new AtomicInteger();
    /**
     * True when the list was filled from asset presets; the first network page is then stored with
     * FileUtils.storeAppList instead of replacing the list.
     */
    private boolean loadPresetData ;
    /**
     * Set when a response is empty or shorter than PAGE_COUNT; once set, onScroll stops asking for
     * more pages.
     */
    private boolean noMoreData;
    private Toast mToast;
    /**
     * Allows only one page request at a time; it is cleared by either response callback.
     */
    private boolean isLoading;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
        mLayout = new AppListLayout(this);
        setContentView(mLayout);
        // initData creates mAdapter before the listeners are registered, because every download
        // callback dereferences mAdapter.
        initData();
        loadNotification();
        DownloadListenerManager.getInstance().registerDownloadTaskChangeListener(this);
        DownloadListenerManager.getInstance().registerDownloadTaskCountListener(this);
        NetworkInfoManager.getInstance().registerObserver(this);
        PackageInfoManager.getInstance().registerObserver(this);
    }

    @Override
    protected void onDestroy() {
        DownloadListenerManager.getInstance().unregisterDownloadTaskChangeListener(this);
        DownloadListenerManager.getInstance().unregisterDownloadTaskCountListener(this);
        NetworkInfoManager.getInstance().unregisterObserver(this);
        PackageInfoManager.getInstance().unregisterObserver(this);
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// loadNotification reads getIntent(), so the new intent must be stored first or the
    	// original launch extras would be processed again.
    	setIntent(intent);
    	loadNotification();
    }
    
    /**
     * Both extras are optional. An id whose task is not found, or whose file is missing, does
     * nothing, and any exception is printed and swallowed.
     */
    private void loadNotification(){
    	Bundle bundle = getIntent().getExtras();
    	if(bundle==null) return;
    	
    	try {
			String uniqueId = bundle.getString(AppListActivity.KEY_UNIQUEID);
			this.packageName = bundle.getString(AppListActivity.KEY_PACKAGENAME);

			if(!TextUtils.isEmpty(uniqueId)){
				DownloadTaskInfo info = DownloaderManager.getInstance().queryDownloadTaskInfoByUniqueId(uniqueId);
				if(info!=null){
					File file = new File(info.getLocalPath());
					System.err.println(info.getLocalPath());
					if(file.exists()) AndroidUtils.installedApk(this, file);
				}
			}
			
			if(!TextUtils.isEmpty(this.packageName)){
	    		LogStatManager.clickNotify(this.packageName);
	    	}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Builds the initial list in this order: download-task items, then config items that are not
     * duplicates. For example, with tasks {A,B} and config [B,C], the list is A,B,C, with the task
     * order following the map's iteration order. A non-null but empty config list adds nothing,
     * while a null list loads the presets.
     */
    private void initData() {
    	mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	mPackageInfo = new ArrayList<PackageInfo>();
    	mAllTaskInfo = DownloaderManager.getInstance().getDownloadTaskInfoExtMap();
    	mShowInfo=new ArrayList<PackageInfo>();
    	if(mAllTaskInfo!=null&&!mAllTaskInfo.isEmpty()){
    		Iterator<Entry<String, DownloadTaskInfo>> it = mAllTaskInfo.entrySet().iterator();
    		while (it.hasNext()) {
    			Entry<String, DownloadTaskInfo> entry = it.next();
    			DownloadTaskInfo taskInfo = entry.getValue();
    			PackageInfo info=DownloadUtils.swapDownloadTaskInfo(taskInfo);
    			mShowInfo.add(info);
			}
    	}
    	List<PackageInfo> list = SdkConfig.getAppList();
    	if(list!=null){
    		if(!mShowInfo.isEmpty()){
    			mPackageInfo.addAll(mShowInfo);
    			for (PackageInfo packageInfo : list) {
    				if(!mShowInfo.contains(packageInfo)){
    					mPackageInfo.add(packageInfo);
    				}
				}
    		}else {
    			mPackageInfo.addAll(list);
    		}
    		
    	}else {
			//加载预制APPs
    		List<PackageInfo> prefabricatedAppsList = AssetsUtil.getPrefabricatedAppsList();
    		mPackageInfo.addAll(prefabricatedAppsList);
			loadPresetData=true;
		}
    	mAdapter = new AppListAdapter(this, mPackageInfo);
        mLayout.getListView().setAdapter(mAdapter);
        mLayout.getBackView().setOnClickListener(this);
        mLayout.getListView().setOnScrollListener(this);
        isLoading=false;
        // Resets paging so the following loadNetData requests offset 0.
        mPage.set(0);
        loadNetData();
    }
    
    /**
     * The request offset is PAGE_COUNT times the page index; page 2 asks for offset 2*PAGE_COUNT.
     * The load-more view stays visible until a response callback hides it.
     */
    private void loadNetData() {
    	if(isLoading){
    		return;
    	}
    	isLoading=true;
        int page = mPage.getAndIncrement();
		mLayout.getLoadMoreView().setVisibility(View.VISIBLE);
		BannerListRequest.createRequest(AppListActivity.this, this,BannerListRequest.PAGE_COUNT*page).sendRequest();
	}

	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case AppListLayout.ID_BACK:
                onBackPressed();
                break;
        }
    }

	@Override
	public void onDownloadTaskInfoStateChange(DownloadTaskInfo taskInfo,
			int currentState) {
		// The new state is copied onto the task object before the row is redrawn, since
		// setDownState reads it from there.
		taskInfo.setState(currentState);
		mAdapter.updateDownloadItemStatus(taskInfo);
	}

	@Override
	public void onDownloadTaskInfoSizeChange(DownloadTaskInfo taskInfo,
			int currentSize) {
		taskInfo.setDownloadSize(currentSize);
		mAdapter.updateDownloadItemStatus(taskInfo);
	}

	@Override
	public void onDownloadTaskInfoFetch(DownloadTaskInfo taskInfo) {
		
	}

	@Override
	public void onDownloadTaskInfoAdded(DownloadTaskInfo taskInfo, int downloadTaskCount) {
		// A new task is stored in the adapter's map first, so the row can switch from the details
		// view to the progress view.
		mAdapter.setDownloadData(taskInfo);
		mAdapter.updateDownloadItemStatus(taskInfo);
	}

	@Override
	public void onDownloadTaskInfoListAdded(List<DownloadTaskInfo> taskinfoList, int downloadTaskCount) {}

	@Override
	public void onDownloadTaskInfoDeleted(DownloadTaskInfo taskInfo, int downloadTaskCount) {}

	@Override
	public void onDownloadTaskInfoListDeleted(List<DownloadTaskInfo> taskinfoList, int downloadTaskCount) {}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		 // Fires at or near the last row. For example, first=5, visible=4, total=10 gives 9 >= 9,
		 // so it triggers. Each guard below must pass before another page is requested.
		 if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
			 if (isLoading) return;
			 if (mPackageInfo == null || mPackageInfo.isEmpty()) return;
			 if (noMoreData) return;
			 if(!NetworkUtils.networkIsAvailable(this)) return;
			 LogUtils.d("加载更多数据mPage="+mPage.get());
			 loadNetData();
		 }
	}

	@Override
	public void onResponseSuccess(BannerListInfo result, Object tag) {
		// The load-more view is hidden first, so it is gone on every outcome, including an empty
		// page.
		isLoading=false;
		mLayout.getLoadMoreView().setVisibility(View.GONE);
		if(result!=null&&result.getBannersInfos()!=null&&!result.getBannersInfos().isEmpty()){
			// Only the first banner's package list is used.
			List<PackageInfo> packageInfos = result.getBannersInfos().get(0).getPackageInfos();
			if(packageInfos==null||packageInfos.isEmpty()){
				noMoreData=true;
				return;
			}
			if(BannerListRequest.PAGE_COUNT>packageInfos.size()){
				noMoreData=true;
			}
			// mPage is 1 only when the first request (page 0) is the one being answered, because
			// isLoading allows just one request in flight.
			if(loadPresetData&&1==mPage.get()){
				FileUtils.storeAppList(this, packageInfos);
			}
			// When the list came from config rather than presets, the first network page replaces
			// the config items but keeps the download-task items.
			if(!loadPresetData&&1==mPage.get()){
				mPackageInfo.clear();
				mPackageInfo.addAll(mShowInfo);
			}
			
			// Only items that duplicate download-task items are skipped; duplicates between
			// network pages are not filtered.
			for (PackageInfo packageInfo : packageInfos) {
				if(mShowInfo.contains(packageInfo)){
					continue;
				}
				mPackageInfo.add(packageInfo);
			}
			
			mAdapter.notifyDataSetChanged();
		}else {
			noMoreData=true;
		}
	}

	@Override
	public void onResponseFailure(Exception exception, Object tag) {
		// The UI work is posted with runOnUiThread and skipped entirely once the activity is
		// finishing.
		if(this.isFinishing()) return;
		runOnUiThread( new Runnable() {
		    @Override
		    public void run() {
		    	if(mLayout==null) return;
		    	mLayout.getLoadMoreView().setVisibility(View.GONE);
		        if (!NetworkUtils.networkIsAvailable(AppListActivity.this)) {
		            mToast.setText(Constants.NETWORK_UNAVAILABLE);
		            mToast.show();
		        }
		        isLoading=false;
		        // Rolls back the increment made in loadNetData, so a retry asks for the same
		        // offset. For example, after page 2 fails, mPage goes from 3 back to 2.
		        int page = mPage.decrementAndGet();
		        LogUtils.d("返回请求上一页="+page);
		    }
		});
	}

	/**
	 * Called when a package is installed: removes the first list item whose package name matches,
	 * ignoring case. The size comparison detects whether anything was removed, and only then is a
	 * refresh posted to the UI thread.
	 */
	@Override
	public void onAddPackageInfo(android.content.pm.PackageInfo packageInfo) {
		String pkgName = packageInfo.packageName;
		int size = mPackageInfo.size();
		Iterator<PackageInfo> iterator = mPackageInfo.iterator();
		while (iterator.hasNext()) {
			PackageInfo info = iterator.next();
			if(info.getPackageName().equalsIgnoreCase(pkgName)){
				iterator.remove();
				break;
			}
		}
		if(size>mPackageInfo.size()){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onRemovePackageInfo(String pkgName) {
	}

	@Override
	public void onRestPackageInfos() {
	}

	@Override
	public void onNetWorkStateConnected(int networkType) {
		// A reconnect retries loading; the isLoading guard in loadNetData prevents overlapping
		// requests.
		loadNetData();
	}

	@Override
	public void onNetWorkStateDisConnected() {}
}
