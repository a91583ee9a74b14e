/*
 * Runs as an Android service that accepts download commands and passes them to the process-wide
 * DownloaderManager singleton, which does the actual work. Commands arrive two ways: in-process
 * clients bind, take the LocalBinder and call the public methods, or a start intent carries one of
 * two test actions. The managers are fetched in onCreate, so methods that use mDownloaderManager
 * without a check need onCreate to have run. While the service is alive it is registered as a
 * network observer: it retries failed tasks when the network returns and reports when it is lost.
 */
package com.inter.firesdklib.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.inter.firesdklib.download.core.DownloadTaskInfo;
import com.inter.firesdklib.download.core.DownloaderManager;
import com.inter.firesdklib.download.core.WriteThreadManager;
import com.inter.firesdklib.manager.NetworkChangeObserver;
import com.inter.firesdklib.manager.NetworkInfoManager;
import com.inter.firesdklib.utils.FileUtils;
import com.inter.firesdklib.utils.LogUtils;
import com.inter.firesdklib.utils.VersionController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 类描述：下载业务Service
 */
public class DownloadService extends Service implements NetworkChangeObserver {

	/**
	 * Actions read by onStartCommand: the download action takes a "downloadUrl" string extra and
	 * an optional "downloadResType" int extra (default 0), and the delete action takes only
	 * "downloadUrl".
	 */
	public static final String ACTION_9APPSPRO_TEST_DOWNLOAD = "action_9appspro_test_download";
	public static final String ACTION_9APPSPRO_TEST_DELETE = "action_9appspro_test_delete";

	/**
	 * onBind returns this same binder to every client, and its getService() hands out this
	 * instance directly for in-process calls.
	 */
	private final IBinder mBinder = new LocalBinder();
	private DownloaderManager mDownloaderManager;
	private WriteThreadManager mWriteThreadManager;

	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtils.i("DownloadService:onCreate()");

		mDownloaderManager = DownloaderManager.getInstance();
		mWriteThreadManager = WriteThreadManager.getInstance();
		// Registered here and removed in onDestroy, so network callbacks reach only a service that
		// is still live.
		NetworkInfoManager.getInstance().registerObserver(this);
	}

	@Override
	public void onDestroy() {
		NetworkInfoManager.getInstance().unregisterObserver(this);
		LogUtils.i("DownloadService:onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtils.i("DownloadService:onUnbind()");
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				// The task's unique id is the URL itself, and its name is the URL's file name with
				// the extension removed.
				if (action.equals(ACTION_9APPSPRO_TEST_DOWNLOAD)) {

					String appName, downUrl;
					int resType;

					// 应用url
					downUrl = intent.getStringExtra("downloadUrl");

					appName = FileUtils.getFileNameWithoutExtension(FileUtils
							.getFileNameFromUrl(downUrl));
					resType = intent.getIntExtra("downloadResType", 0);

					DownloadTaskInfo info = new DownloadTaskInfo();
					info.setUniqueId(downUrl);
					info.setDownloadUrl(downUrl);
					info.setShowName(appName);
					info.setResType(resType);
					// Fixed version values that DownloadSettings.getDownloadFileName puts into the
					// local file name next to the package name.
					info.setVersionCode(1);
					info.setVersionName("1.0.0");

					// 包名设置成应用Name
					info.setPackageName(appName);

					createDownloadTask(info);

				} else if (action.equals(ACTION_9APPSPRO_TEST_DELETE)) {
					String appUrl = intent.getStringExtra("downloadUrl");
					// Passes the URL as the unique id, matching the id the download action set,
					// and asks for the file to be removed too.
					deleteDownloadTask(appUrl, true);
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed; the restart may
		// deliver a null intent, which the checks above skip.
		return START_STICKY;
	}

	/***
	 * 创建一个下载任务
	 * 
	 * @param downloadInfo
	 */
	public void createDownloadTask(DownloadTaskInfo downloadInfo) {
		// Creation and resume do nothing while VersionController.isGpVersion() is true, but stop
		// and delete still work.
		if (VersionController.isGpVersion()) {
			return;
		}
		if (downloadInfo != null) {
			mDownloaderManager.createDownloadTask(downloadInfo);
		}
	}

	/**
	 * 重新下载任务
	 */
	public void restartDownloadTaskInfo(DownloadTaskInfo downloadInfo) {

		mDownloaderManager.restartDownloadTaskInfo(downloadInfo);
	}

	/***
	 * 停止某个任务的下载
	 * 
	 * @param appID
	 */
	public void stopDownloadTask(String appID) {
		mDownloaderManager.stopDownloadTaskInfo(appID, false);
	}

	/***
	 * 停止某个任务的下载
	 * 
	 * @param info
	 */
	public void stopDownloadTask(DownloadTaskInfo info) {
		if (info != null) {
			mDownloaderManager.stopDownloadTaskInfo(info, false);
		}
	}

	/***
	 * 继续某个任务下载
	 * 
	 * @param info
	 */
	public void resumeDownloadTask(DownloadTaskInfo info) {
		if (VersionController.isGpVersion()) {
			return;
		}
		if (info != null) {
			mDownloaderManager.resumeDownloadTaskInfo(info);
		}
	}

	/**
	 * Delete Download task
	 * 
	 * @param uniqueId
	 * @param removeFile
	 */
	public void deleteDownloadTask(String uniqueId, boolean removeFile) {
		// Does nothing if onCreate has not yet set the manager.
		if (mDownloaderManager != null) {
			mDownloaderManager.deleteDownloadTask(uniqueId, removeFile);
		}
	}

	/**
	 * Delete the first download task with the given package name
	 * 
	 * @param packageName
	 * @param removeFile
	 */
	public void deleteDownloadTaskByPackageName(String packageName, boolean removeFile) {
		// Scans the singleton's map in HashMap order, which is unspecified, and break stops at the
		// first match. If several tasks share a package name, which one is deleted is not fixed.
		HashMap<String, DownloadTaskInfo> downloadInfoMap = DownloaderManager.getInstance()
				.getDownloadTaskInfoMap();
		if (downloadInfoMap != null) {
			Iterator<String> iterator = downloadInfoMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				DownloadTaskInfo info = downloadInfoMap.get(key);
				if (info.getPackageName() != null && info.getPackageName().equals(packageName)) {
					if (mDownloaderManager != null) {
						mDownloaderManager.deleteDownloadTask(info.getUniqueId(), removeFile);
					}
					break;
				}
			}
		}
	}

	/**
	 * 删除List中所有任务
	 * 
	 * @param downList
	 * @param delFlag
	 */
	public void deleteAllDownloadedTask(List<DownloadTaskInfo> downList, boolean delFlag) {
		mDownloaderManager.deleteAllDownloadedTask(downList, delFlag);
	}

	/**
	 * 批量创建下载任务
	 * 
	 * @param list
	 */
	public void createDownloadTaskList(List<DownloadTaskInfo> list) {
		mDownloaderManager.createDownloadTaskList(list);
	}

	/***
	 * 恢复多个下载
	 * 
	 * @param list
	 */
	public void resumeDownloadTaskInfoList(List<DownloadTaskInfo> list) {
		mDownloaderManager.resumeDownloadTaskInfoList(list);
	}

	/***
	 * 继续所有错误的任务
	 */
	public void resumeAllErrorDownloadTaskInfo() {
		if (mDownloaderManager != null) {
			mDownloaderManager.resumeAllErrorDownloadTaskInfo();
		}
	}

	@Override
	public void onNetWorkStateConnected(int type) {
		// A regained connection retries every task in the error state, the same call made right
		// after binding.
		if (mDownloaderManager != null) {
			mDownloaderManager.resumeAllErrorDownloadTaskInfo();
		}
	}

	@Override
	public void onNetWorkStateDisConnected() {
		if (mDownloaderManager != null) {
			mDownloaderManager.handleNetworkDisConnected();
		}
	}
}
