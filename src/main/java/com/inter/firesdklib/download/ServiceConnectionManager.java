/*
 * A process-wide singleton that binds DownloadService from the application context and holds the
 * bound instance for callers. getDownloadService returns null until the system calls
 * onServiceConnected, which also retries every failed download. unbindDownloadService acts only
 * after a connection has been recorded.
 */
package com.inter.firesdklib.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.utils.LogUtils;

/**
 * 
 * 类描述：服务链接类
 */
public class ServiceConnectionManager {

	private DownloadService mDownloadService;
	private static ServiceConnectionManager mInstance;
	private Context mContext;

	private ServiceConnectionManager() {
		mContext = SdkConfig.mAppCtx;
	}

	public DownloadService getDownloadService() {
		return mDownloadService;
	}

	/**
	 * @return the mInstance
	 */
	public static ServiceConnectionManager getInstance() {
		// Creates the instance lazily with double-checked locking. The context is read once at
		// construction, so SdkConfig.mAppCtx must be set before the first call, or binding will do
		// nothing.
		if (mInstance == null) {
			synchronized (ServiceConnectionManager.class) {
				if (mInstance == null) {
					mInstance = new ServiceConnectionManager();
				}
			}
		}
		return mInstance;
	}

	private ServiceConnection mDownloadServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LogUtils.i("onServiceConnected");
			Log.e("", "->> " + service.getClass().getSimpleName());
			// Cast the IBinder to get the DownloadService instance
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mDownloadService = binder.getService();
			mDownloadServiceBound = true;

			mDownloadService.resumeAllErrorDownloadTaskInfo();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtils.i("onServiceDisconnected");
			mDownloadServiceBound = false;
			mDownloadService = null;
		}
	};

	/**
	 * Becomes true only when the connection callback arrives, and unbindDownloadService unbinds
	 * only while it is true.
	 */
	boolean mDownloadServiceBound = false;

	public void bindDownloadService() {
		if (mContext == null) {
			return;
		}
		LogUtils.i("bindDownloadService");
		// BIND_AUTO_CREATE creates the service if it does not exist; the result arrives later
		// through mDownloadServiceConnection.
		mContext.bindService(new Intent(mContext, DownloadService.class), mDownloadServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void unbindDownloadService() {
		if (mDownloadServiceBound) {
			mContext.unbindService(mDownloadServiceConnection);
			mDownloadServiceBound = false;
		}
	}

}
