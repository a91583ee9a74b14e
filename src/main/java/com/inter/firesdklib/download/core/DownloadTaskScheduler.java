/*
 * Runs queued download tasks on a pool of worker threads whose size comes from a stored count.
 * addDownloadTaskInfo puts a task on one shared blocking queue and starts a new worker while fewer
 * live workers exist than the configured limit; each worker takes tasks one at a time and runs a
 * FileDownloader on its own thread. A change to that count in the default preferences blocks
 * surplus workers, or wakes and adds workers. The duplicate check and the stop call walk the
 * worker list and find a running task by its unique id.
 */
package com.inter.firesdklib.download.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.DownloadSettings;
import com.inter.firesdklib.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTaskScheduler implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Created on the first getInstance call with double-checked locking; volatile makes the fully
	 * built instance visible to other threads.
	 */
	private static volatile DownloadTaskScheduler mInstance;
	LinkedBlockingQueue<DownloadTaskInfo> mDownloadQueue = new LinkedBlockingQueue<DownloadTaskInfo>();
	private ArrayList<WorkThead> mWorkTheadQueue = new ArrayList<WorkThead>();
	/**
	 * Read once at construction; SdkConfig.mAppCtx must be set before the first getInstance call,
	 * or the constructor fails on a null context.
	 */
	private Context mContext = SdkConfig.mAppCtx;

	private DownloadTaskScheduler() {

		mContext.getSharedPreferences(PreferencesUtils.DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(this);

	}

	public static DownloadTaskScheduler getInstance() {
		if (mInstance == null) {
			synchronized (DownloadTaskScheduler.class) {
				if (mInstance == null) {
					mInstance = new DownloadTaskScheduler();
				}
			}
		}
		return mInstance;
	}

	public LinkedBlockingQueue<DownloadTaskInfo> getDownloadQueue() {
		return mDownloadQueue;
	}

	public boolean addDownloadTaskInfo(DownloadTaskInfo taskInfo) {
		try {
			// contains relies on equals, which DownloadTaskInfo does not override, so only the
			// very same object is caught here; a different object with the same unique id is
			// caught by the next check only once a worker has taken it.
			if (mDownloadQueue.contains(taskInfo)) {
				return false;
			}

			if (checkIsDownloading(taskInfo.getUniqueId())) {
				return false;
			}

			mDownloadQueue.put(taskInfo);

			// With a limit of 3 and 2 live workers a third is started; with 3 live the task waits
			// in the queue until a worker finishes its current one. Blocked workers count as live
			// here.
			int maxThead = DownloadSettings.getDownloadCount(SdkConfig.mAppCtx);

			// start another worker while below the configured limit
			if (checkAliveWorkThread() < maxThead) {
				addWorkThread();
			}

			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Drops finished threads from the list and returns how many remain, blocked ones included.
	 */
	public int checkAliveWorkThread() {
		Iterator<WorkThead> iterator = mWorkTheadQueue.iterator();
		while (iterator.hasNext()) {
			WorkThead thead = iterator.next();
			if (!thead.isAlive()) {
				iterator.remove();
			}
		}

		return mWorkTheadQueue.size();
	}

	public void addWorkThread() {
		WorkThead workThead = new WorkThead(mDownloadQueue);
		workThead.start();
		mWorkTheadQueue.add(workThead);
	}

	/**
	 * Only a task still waiting in the queue can be removed; once a worker has taken it, the queue
	 * no longer holds it and false is returned.
	 */
	public boolean removeDownloadTaskInfo(DownloadTaskInfo taskInfo) {
		if (taskInfo != null) {
			if (!mDownloadQueue.contains(taskInfo))
				return false;

			return mDownloadQueue.remove(taskInfo);
		}
		return false;
	}

	/**
	 * Passes the request to every worker; only the one running a task with the same unique id acts
	 * on it.
	 */
	public void stopDownloadTaskInfo(DownloadTaskInfo taskInfo, boolean stop) {
		if (taskInfo != null) {
			for (WorkThead thead : mWorkTheadQueue) {
				thead.stopDownloadTaskInfo(taskInfo, stop);
			}
		}
	}

	public boolean checkIsDownloading(String uniqueId) {
		for (WorkThead thead : mWorkTheadQueue) {
			synchronized (thead) {
				DownloadTaskInfo thread_task = thead.getDownloadTaskInfo();
				if (thread_task != null && thread_task.getUniqueId().equals(uniqueId)) {
					return true;
				}
			}
		}
		return false;
	}

	static class WorkThead extends Thread {
		/**
		 * Shared across all workers, so thread names are numbered in creation order: #0, #1 and so
		 * on.
		 */
		static final AtomicInteger mCount = new AtomicInteger(0);
		private LinkedBlockingQueue<DownloadTaskInfo> queue;
		private DownloadTaskInfo mDownloadTaskInfo;
		private FileDownloader mFileDownloader;
		private ConditionVariable mConditionVariable = new ConditionVariable();
		/**
		 * Checked only before taking the next task, so a worker blocked mid-download finishes that
		 * task first.
		 */
		private boolean isBlock = false;

		public WorkThead(LinkedBlockingQueue<DownloadTaskInfo> queue) {
			this.queue = queue;
			setName("WorkThead #" + mCount.getAndIncrement());
		}

		public boolean isBlock() {
			return isBlock;
		}

		/**
		 * Opening the condition releases a thread waiting in block(); closing it when the worker is
		 * blocked again rearms the gate.
		 */
		public void setBlock(boolean isBlock) {
			if (this.isBlock != isBlock) {
				this.isBlock = isBlock;
				if (this.isBlock) {
					mConditionVariable.close();
				} else {
					mConditionVariable.open();
				}
			}
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					if (isBlock) {
						mConditionVariable.block();
					}
					// take waits until a task is queued; an interrupt there ends the loop through
					// the catch and the thread dies, after which checkAliveWorkThread drops it.
					mDownloadTaskInfo = queue.take();
					mFileDownloader = new FileDownloader(mDownloadTaskInfo);
					if (mFileDownloader.startConnection()) {
						mFileDownloader.startSegRunnable();
					}
					// Clearing both fields marks the worker idle, so checkIsDownloading and
					// stopDownloadTaskInfo stop matching the finished task.
					mFileDownloader = null;
					mDownloadTaskInfo = null;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public DownloadTaskInfo getDownloadTaskInfo() {
			return mDownloadTaskInfo;
		}

		public void stopDownloadTaskInfo(DownloadTaskInfo taskInfo, boolean stop) {
			if (mFileDownloader != null && mDownloadTaskInfo != null) {
				if (mDownloadTaskInfo.getUniqueId().equals(taskInfo.getUniqueId())) {
					mFileDownloader.stopDownload(stop);
					// a deleted task is no longer this worker's, so it can be queued again at once
					if (stop) {
						mDownloadTaskInfo = null;
					}
				}
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Block the extra running workers or wake and add workers to match the new count. With 7
		// running and a limit of 5, the indexes 5 and 6 are blocked.
		if (DownloadSettings.KEY_DOWNLOAD_COUNT.equals(key)) {
			// A missing value reads as 5. With 3 live workers, none blocked, and a new limit of 5,
			// two workers are added; with 5 live, 2 of them blocked, and a limit of 6, indexes 3
			// and 4 are woken and one worker is added.
			int currentVal = sharedPreferences.getInt(key, 5);
			int activeThread = checkAliveWorkThread();
			int runningThreadCount = 0;
			for (int i = 0; i < activeThread; i++) {
				if (!mWorkTheadQueue.get(i).isBlock()) {
					runningThreadCount++;
				}
			}
			if (runningThreadCount > currentVal) {
				// Blocking goes by list position, which assumes the running workers sit before the
				// blocked ones in the list.
				for (int i = currentVal; i < runningThreadCount; i++) {
					WorkThead workThead = mWorkTheadQueue.get(i);
					workThead.setBlock(true);
				}
			} else if (runningThreadCount < currentVal) {
				int blockThreadCount = activeThread - runningThreadCount;
				if (blockThreadCount == 0) {
					int newUnblockThread = currentVal - runningThreadCount;
					for (int i = 0; i < newUnblockThread; i++) {
						addWorkThread();
					}
				} else {
					// Blocked workers are woken up to the limit, and new ones are added only for the
					// amount by which the limit exceeds the number of live workers.
					int unblockThread = currentVal - activeThread;
					for (int i = runningThreadCount; i < activeThread && i < currentVal; i++) {
						WorkThead workThead = mWorkTheadQueue.get(i);
						workThead.setBlock(false);
					}
					for (int i = 0; i < unblockThread; i++) {
						addWorkThread();
					}
				}
			}
		}
	}
}
