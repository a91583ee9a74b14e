/*
 * Keeps the download task list for the SDK: it caches task and segment records loaded from
 * DownloadDataBase, creates, deletes, stops and resumes tasks, and hands them to
 * DownloadTaskScheduler for running. Most database work and every change that must follow an
 * earlier one goes through one serial executor, so queued jobs run in submission order. Callers
 * change a task's fields in memory at once and queue the matching database write, and results go
 * to DownloadListenerManager through SdkConfig.post. The constructor queues loading before state
 * repair, so later jobs see a filled cache.
 */
package com.inter.firesdklib.download.core;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.DownloadSettings;
import com.inter.firesdklib.download.listener.DownloadListenerManager;
import com.inter.firesdklib.manager.DownloadNotification;
import com.inter.firesdklib.manager.LogStatManager;
import com.inter.firesdklib.utils.AndroidUtils;
import com.inter.firesdklib.utils.FileUtils;
import com.inter.firesdklib.utils.LogUtils;
import com.inter.firesdklib.utils.SdcardUtils;
import com.inter.firesdklib.utils.ThreadPoolUtil;
import com.inter.firesdklib.utils.VersionController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class DownloaderManager {

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile DownloaderManager mInstance;

    private DownloadDataBase mDownloadDataBase;
    /**
     * Null until the first queued load job runs; from then on that job always stores a map, empty
     * if the query returned null.
     */
    private HashMap<String, DownloadTaskInfo> mDownloadTaskInfoMap;
    /**
     * Starts as an empty map and is only replaced by a non-null query result, so readers may see
     * it empty but never null.
     */
    private HashMap<String, List<DownloadTaskSegInfo>> mDownloadTaskSegInfoMap;
    private DownloadListenerManager mDownloadListenerManager;
    DownloadTaskScheduler mDownloadTaskScheduler;
    ThreadPoolUtil.SerialExecutor mSerialExecutor;

    private DownloaderManager() {
        LogUtils.i("DownloaderManager()!@!@@!!@!@@!");
        mDownloadTaskInfoMap = null;
        mDownloadTaskSegInfoMap = new HashMap<String, List<DownloadTaskSegInfo>>();
        mDownloadDataBase = DownloadDataBase.getInstance();
        mDownloadListenerManager = DownloadListenerManager.getInstance();
        mDownloadTaskScheduler = DownloadTaskScheduler.getInstance();
        mSerialExecutor = new ThreadPoolUtil.SerialExecutor();

        // These three jobs run in this order on the serial executor; the state repair needs the
        // task map that the first job fills, and would return at once if it ran before it.
        requestAllDownloadTaskInfo();
        requestAllDownloadTaskSegInfo();
        modifiedDownloadTaskInfoState();
    }

    /**
     * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
     * second check inside the lock stops two threads that both saw null from each building one.
     */
    public static DownloaderManager getInstance() {
        if (mInstance == null) {
            synchronized (DownloaderManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloaderManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns the live cache, not a copy, and null if the first load job has not run yet.
     */
    public HashMap<String, DownloadTaskInfo> getDownloadTaskInfoMap() {
        return mDownloadTaskInfoMap;
    }

    /**
     * Builds a new map with every loaded task whose state is not 7 and which is not a silent
     * download; the task objects themselves are shared with the cache. Returns null before the
     * first load.
     */
    public HashMap<String, DownloadTaskInfo> getDownloadTaskInfoExtMap() {
        HashMap<String, DownloadTaskInfo> downloadTaskInfoMap = new HashMap<String, DownloadTaskInfo>();
        if (mDownloadTaskInfoMap == null) {
            return null;
        }
        for (String key : mDownloadTaskInfoMap.keySet()) {
            DownloadTaskInfo downloadTaskInfo = mDownloadTaskInfoMap.get(key);
            if (null != downloadTaskInfo && downloadTaskInfo.getState() != 7 && !downloadTaskInfo.isSilenceDownload()) {
                downloadTaskInfoMap.put(key, downloadTaskInfo);
            }
        }
        return downloadTaskInfoMap;
    }

    public HashMap<String, List<DownloadTaskSegInfo>> getDownloadTaskSegInfoMap() {
        return mDownloadTaskSegInfoMap;
    }


    /**
     * Reads the database rather than the cache, then counts visible tasks with the same filter as
     * getDownloadTaskInfoExtMap. For example, one downloading task, one completed task and one
     * silent task give counts of 1 and 1.
     */
    public void refreshNotification() {
        Map<String, DownloadTaskInfo> map = mDownloadDataBase.queryAllDownloadTaskInfo();
        if (map == null) {
            return;
        }
        int downloadingCount = 0;
        int completedCount = 0;
        for (String key : map.keySet()) {
            DownloadTaskInfo downloadTaskInfo = map.get(key);
            if (null != downloadTaskInfo && downloadTaskInfo.getState() != 7 && !downloadTaskInfo.isSilenceDownload()) {
                if (downloadTaskInfo.isDownloading()) {
                    downloadingCount++;
                } else if (downloadTaskInfo.isCompleted()) {
                    completedCount++;
                }
            }
        }
        // The notification is only updated on API 16 and above; on older devices the counts are
        // computed and dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            DownloadNotification.getInstance(SdkConfig.mAppCtx).updateDownloadManagerStateNotification(SdkConfig.mAppCtx, downloadingCount, completedCount);
        }
    }

    public void requestAllDownloadTaskInfo() {
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, DownloadTaskInfo> downloadTaskInfoMap = mDownloadDataBase.queryAllDownloadTaskInfo();
                if (downloadTaskInfoMap == null) {
                    downloadTaskInfoMap = new HashMap<String, DownloadTaskInfo>();
                }
                // The map is swapped in whole, so jobs queued after this one always find a
                // non-null map.
                mDownloadTaskInfoMap = downloadTaskInfoMap;
            }
        });
    }

    /**
     * Runs once the load job has filled the cache, and fixes states that a previous run left
     * behind.
     */
    public void modifiedDownloadTaskInfoState() {
        LogUtils.i("modifiedDownloadTaskInfoState");
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mDownloadTaskInfoMap == null || mDownloadTaskInfoMap.isEmpty()) {
                    return;
                }
                Iterator<String> iterators = mDownloadTaskInfoMap.keySet().iterator();
                while (iterators.hasNext()) {
                    String key = iterators.next();
                    DownloadTaskInfo downloadTaskInfo = mDownloadTaskInfoMap.get(key);
                    // The state is read once here, so a task in state 1 or 2 whose bytes are all
                    // present gets both updates below, first 6 with error 13 and then 4.
                    int state = downloadTaskInfo.getState();
                    if (state == 1 || state == 2) {
                        updateDownloadTaskInfoState(downloadTaskInfo, 6, 13);
                    }
                    // 下载完成后暂停 将状态重置 重新打开程序后直接变成已下载
                    if (downloadTaskInfo.getDownloadSize() == downloadTaskInfo.getFileSize() && downloadTaskInfo.getFileSize() != 0 && state != 5) {
                        updateDownloadTaskInfoState(downloadTaskInfo, 4, 0);
                    }
                }
            }
        });

    }

    public void requestAllDownloadTaskSegInfo() {
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, List<DownloadTaskSegInfo>> downloadTaskSegInfoMap = mDownloadDataBase.queryAllDownloadTaskSegInfo();
                if (downloadTaskSegInfoMap != null) {
                    mDownloadTaskSegInfoMap = downloadTaskSegInfoMap;
                }
            }
        });
    }

    /**
     * Every outcome is posted to listeners: 1 for an empty URL, a missing SD card or a failed
     * insert, 2 with the stored record when the unique id is already known, and 3 once the row is
     * written and cached.
     */
    public void createDownloadTask(final DownloadTaskInfo downloadTaskInfo) {
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (downloadTaskInfo == null) {
                    LogUtils.e(DownloadSettings.DOWNLOAD_TAG, "downloadTaskInfo is null");
                    return;
                }
                String downloadUrl = downloadTaskInfo.getDownloadUrl();
                LogUtils.i(DownloadSettings.DOWNLOAD_TAG, "createDownloadTask " + downloadUrl);
                if (TextUtils.isEmpty(downloadUrl)) {
                    postDownloadTaskAdded(downloadTaskInfo, 1);
                    LogUtils.e(DownloadSettings.DOWNLOAD_TAG, "downloadUrl is null");
                    return;
                }
                // 如果有此downloadTaskInfo
                DownloadTaskInfo temp = queryDownloadTaskInfoByUniqueId(downloadTaskInfo.getUniqueId());
                if (null != temp) {
                    postDownloadTaskAdded(temp, 2);
                    LogUtils.e(DownloadSettings.DOWNLOAD_TAG, downloadTaskInfo.getShowName() + " is exist");
                    return;
                }
                if (!SdcardUtils.isSdcardAvaliable()) {
                    postDownloadTaskAdded(downloadTaskInfo, 1);
                    return;
                }

                downloadTaskInfo.setLocalPath(DownloadSettings.getDownloadFileLocalPath(downloadTaskInfo));
                downloadTaskInfo.setTempPath(DownloadSettings.getDownloadFileTmpPath(downloadTaskInfo));
                downloadTaskInfo.setTime(System.currentTimeMillis());
                // The insert call returning 0 is what this code treats as success; the cache is
                // only touched after that, so a failed insert leaves no record in memory.
                if (0 == mDownloadDataBase.insertDownloadTaskInfo(downloadTaskInfo)) {
                    mDownloadTaskInfoMap.put(downloadTaskInfo.getUniqueId(), downloadTaskInfo);
                    postDownloadTaskAdded(downloadTaskInfo, 3);
                    if (!downloadTaskInfo.isSilenceDownload()) {
                        LogStatManager.downloadStart(downloadTaskInfo.getPackageName());
                    }
                    LogUtils.i(DownloadSettings.DOWNLOAD_TAG, downloadTaskInfo.getShowName() + " is create successful");
                    // Queuing can still be skipped here, in which case the new task keeps its
                    // initial state.
                    addDownloadTaskInfoToQueue(downloadTaskInfo);
                } else {
                    postDownloadTaskAdded(downloadTaskInfo, 1);
                    LogUtils.e(DownloadSettings.DOWNLOAD_TAG, downloadTaskInfo.getShowName() + " is create fail");
                }
            }
        });
    }

    public void restartDownloadTaskInfo(final DownloadTaskInfo downloadTaskInfo) {
        // The delete is queued first, so it still sees the task running and stops it.
        deleteDownloadTask(downloadTaskInfo, true);
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The delete job has already run by now; if it removed the record,
                // createDownloadTask finds no task with this id and builds it again from the reset
                // fields, but if the delete failed, create posts code 2 with the record it still
                // finds.
                downloadTaskInfo.reset();

                createDownloadTask(downloadTaskInfo);
            }
        });

    }

    /**
     * Unlike the single create, entries with a null task, an empty URL or an id that already
     * exists are skipped without a callback. A missing SD card posts 11 with the whole input list;
     * otherwise only the accepted entries are reported, 4 after a good batch insert or 11 after a
     * failed one, and nothing is posted if none were accepted.
     */
    public void createDownloadTaskList(final List<DownloadTaskInfo> downloadTaskInfoList) {
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!SdcardUtils.isSdcardAvaliable()) {
                    postBatchDownloadTaskAdded(downloadTaskInfoList, 11);
                    return;
                }
                List<DownloadTaskInfo> insertDownloaTaskInfoList = new ArrayList<DownloadTaskInfo>();
                HashMap<String, DownloadTaskInfo> insertDownloadTaskInfoMap = new HashMap<String, DownloadTaskInfo>();

                for (DownloadTaskInfo downloadTaskInfo : downloadTaskInfoList) {
                    if (downloadTaskInfo == null) {
                        LogUtils.e(DownloadSettings.DOWNLOAD_TAG, "downloadTaskInfo is null");
                        continue;
                    }
                    if (TextUtils.isEmpty(downloadTaskInfo.getDownloadUrl())) {
                        LogUtils.e(DownloadSettings.DOWNLOAD_TAG, "downloadUrl is null");
                        continue;
                    }
                    // 如果有此downloadTaskInfo
                    DownloadTaskInfo temp = queryDownloadTaskInfoByUniqueId(downloadTaskInfo.getUniqueId());
                    if (null != temp) {
                        continue;
                    }

                    downloadTaskInfo.setLocalPath(DownloadSettings.getDownloadFileLocalPath(downloadTaskInfo));
                    downloadTaskInfo.setTempPath(DownloadSettings.getDownloadFileTmpPath(downloadTaskInfo));
                    downloadTaskInfo.setTime(System.currentTimeMillis());
                    insertDownloaTaskInfoList.add(downloadTaskInfo);
                    insertDownloadTaskInfoMap.put(downloadTaskInfo.getUniqueId(), downloadTaskInfo);
                }

                if (!insertDownloaTaskInfoList.isEmpty()) {
                    if (0 == mDownloadDataBase.batchInsertDownloadTaskInfo(insertDownloaTaskInfoList)) {
                        // The cache and the scheduler queue are only changed once the whole batch
                        // has been written.
                        mDownloadTaskInfoMap.putAll(insertDownloadTaskInfoMap);
                        postBatchDownloadTaskAdded(insertDownloaTaskInfoList, 4);

                        for (DownloadTaskInfo downloadTaskInfo : insertDownloaTaskInfoList) {
                            addDownloadTaskInfoToQueue(downloadTaskInfo);
                        }
                    } else {
                        postBatchDownloadTaskAdded(insertDownloaTaskInfoList, 11);
                    }
                }
            }
        });
    }

    /**
     * The lookup runs on the caller's thread, before the delete job is queued; a null result still
     * reaches the other overload, which then posts code 7.
     */
    public void deleteDownloadTask(String uniqueId, boolean delete) {
        DownloadTaskInfo downloadTaskInfo = queryDownloadTaskInfoByUniqueId(uniqueId);
        deleteDownloadTask(downloadTaskInfo, delete);
    }

    /**
     * On a batch delete that returns 0, each task gets state 7 set directly, not through
     * updateDownloadTaskInfoState, so no per-task state callback or state write happens; its files
     * are removed and it leaves the cache, then 9 is posted for the list. Any other result posts
     * 10 and changes nothing.
     */
    public void deleteAllDownloadedTask(final List<DownloadTaskInfo> downloadTaskInfoList, final boolean delete) {
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (0 == mDownloadDataBase.batchDeleteDownloadTaskInfo(downloadTaskInfoList)) {
                    for (DownloadTaskInfo downloadTaskInfo : downloadTaskInfoList) {
                        downloadTaskInfo.setState(7);
                        downloadTaskInfo.deleteFiles(delete);
                        mDownloadTaskInfoMap.remove(downloadTaskInfo.getUniqueId());
                    }
                    postBatchDownloadTaskDeleted(downloadTaskInfoList, 9);
                } else {
                    postBatchDownloadTaskDeleted(downloadTaskInfoList, 10);
                }
            }
        });
    }

    public void deleteDownloadTask(final DownloadTaskInfo downloadTaskInfo, final boolean deleteTempFile) {
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (downloadTaskInfo != null) {
                    LogUtils.i(DownloadSettings.DOWNLOAD_TAG, "deleteDownloadTask");
                    if (downloadTaskInfo.isDownloading()) {
                        // This stop runs inside the executor job, so the scheduler is told before
                        // the row and files go away.
                        stopDownloadTaskInfo(downloadTaskInfo.getUniqueId(), true);
                    }
                    // The state callback goes out at once, but its database write is queued behind
                    // this job, so it runs after the row delete below.
                    updateDownloadTaskInfoState(downloadTaskInfo, 7, 0);
                    if (0 == mDownloadDataBase.deleteDownloadTaskInfo(downloadTaskInfo.getUniqueId())) {
                        downloadTaskInfo.deleteFiles(deleteTempFile);
                        // The segment cache entry is dropped only when the segment rows were
                        // deleted; the task entry is dropped whenever the task row was.
                        if (0 == mDownloadDataBase.deleteDownloadTaskSegInfo(downloadTaskInfo.getUniqueId())) {
                            mDownloadTaskSegInfoMap.remove(downloadTaskInfo.getUniqueId());
                        }
                        mDownloadTaskInfoMap.remove(downloadTaskInfo.getUniqueId());
                        LogUtils.i("DownloadTaskChangeTag.DELETE_DTASK_SUCCESS");
                        postDownloadTaskDeleted(downloadTaskInfo, 8);
                    } else {
                        LogUtils.i("DownloadTaskChangeTag.DELETE_DTASK_FAILED");
                        postDownloadTaskDeleted(downloadTaskInfo, 6);
                    }
                } else {
                    LogUtils.i("DownloadTaskChangeTag.DELETE_DTASK_NOT_EXIST");
                    postDownloadTaskDeleted(null, 7);
                }
            }
        });
    }

    /**
     * Before the first load finishes the cache is null and each lookup goes to the database; after
     * that only the cache is used, so records written to the database by other code are not seen.
     */
    public DownloadTaskInfo queryDownloadTaskInfoByUniqueId(String uniqueId) {
        if (mDownloadTaskInfoMap != null) {
            return mDownloadTaskInfoMap.get(uniqueId);
        } else {
            return mDownloadDataBase.queryDownloadTaskInfoByUniqueId(uniqueId);
        }
    }

    /**
     * Before the segment load job runs, the map is empty and this returns null for every id.
     */
    public List<DownloadTaskSegInfo> queryDownloadTaskSegInfoListByUniqueId(String uniqueId) {
        if (mDownloadTaskSegInfoMap != null) {
            return mDownloadTaskSegInfoMap.get(uniqueId);
        } else {
            return mDownloadDataBase.queryDownloadTaskSegInfoListByUniqueId(uniqueId);
        }
    }

    public void stopDownloadTaskInfo(String uniqueId, boolean manual) {
        DownloadTaskInfo downloadTaskInfo = queryDownloadTaskInfoByUniqueId(uniqueId);
        stopDownloadTaskInfo(downloadTaskInfo, manual);
    }


    /**
     * A task in state 1 is first taken out of the scheduler's waiting queue; if that works it is
     * set to state 3 here, because the scheduler no longer holds it. If the removal fails, control
     * falls through to case 2 and the scheduler is asked to stop it. Any other state is ignored.
     */
    public void stopDownloadTaskInfo(DownloadTaskInfo downloadTaskInfo, boolean manual) {
        if (downloadTaskInfo != null) {
            LogUtils.i(DownloadSettings.DOWNLOAD_TAG, "stop download : " + downloadTaskInfo.getShowName() + " state:" + downloadTaskInfo.getState());
            switch (downloadTaskInfo.getState()) {
                case 1:
                    if (mDownloadTaskScheduler.removeDownloadTaskInfo(downloadTaskInfo)) {
                        //  直接在阻塞队列删除了 只能在这将其设置为暂停状态
                        updateDownloadTaskInfoState(downloadTaskInfo, 3, 0);
                        return;
                    }
                case 2:
                    mDownloadTaskScheduler.stopDownloadTaskInfo(downloadTaskInfo, manual);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * The state moves to 1 only when the scheduler accepts the task; in the GP version nothing is
     * queued and the state is left as it was.
     */
    public void addDownloadTaskInfoToQueue(DownloadTaskInfo downloadTaskInfo) {
        if (VersionController.isGpVersion()) {
            return;
        }
        if (mDownloadTaskScheduler.addDownloadTaskInfo(downloadTaskInfo)) {
            updateDownloadTaskInfoState(downloadTaskInfo, 1, 0);
        }
    }

    public void resumeDownloadTaskInfo(DownloadTaskInfo downloadTaskInfo) {
        if (downloadTaskInfo != null) {
            LogUtils.i(DownloadSettings.DOWNLOAD_TAG, "resume download : " + downloadTaskInfo.getShowName() + " state:" + downloadTaskInfo.getState());
            int state = downloadTaskInfo.getState();
            // Only states 3 and 6 can be resumed; a task in any other state is left as it is.
            if (state == 3 || state == 6) {
                addDownloadTaskInfoToQueue(downloadTaskInfo);
            }
        }
    }

    public void resumeDownloadTaskInfoList(List<DownloadTaskInfo> downloadTaskInfoList) {
        for (DownloadTaskInfo downloadTaskInfo : downloadTaskInfoList) {
            resumeDownloadTaskInfo(downloadTaskInfo);
        }
    }

    /**
     * Queued on the executor so it runs after the cache is loaded. Tasks whose isErrored is true
     * are resumed, and resumeDownloadTaskInfo still requires state 3 or 6. Changing a task's state
     * does not change the map's keys, so the iteration is not disturbed.
     */
    public void resumeAllErrorDownloadTaskInfo() {
        if (VersionController.isGpVersion()) {
            return;
        }
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mDownloadTaskInfoMap != null) {
                    Iterator<Map.Entry<String, DownloadTaskInfo>> downloadTaskInfoIterator = mDownloadTaskInfoMap.entrySet().iterator();
                    while (downloadTaskInfoIterator.hasNext()) {
                        Map.Entry<String, DownloadTaskInfo> downloadTaskInfoEntry = downloadTaskInfoIterator.next();
                        DownloadTaskInfo downloadTaskInfo = downloadTaskInfoEntry.getValue();
                        if (downloadTaskInfo.isErrored()) {
                            resumeDownloadTaskInfo(downloadTaskInfo);
                        }
                    }
                }
            }
        });
    }

    /**
     * drainTo empties the scheduler's waiting queue in one step, so none of these tasks can be
     * started later; each is marked state 6 with error 1. Tasks the scheduler has already started
     * are not touched here.
     */
    public void handleNetworkDisConnected() {
        LinkedBlockingQueue linkedBlockingQueue = mDownloadTaskScheduler.getDownloadQueue();
        List<DownloadTaskInfo> downloadTaskInfoList = new ArrayList<DownloadTaskInfo>();
        linkedBlockingQueue.drainTo(downloadTaskInfoList);
        for (DownloadTaskInfo downloadTaskInfo : downloadTaskInfoList) {
            updateDownloadTaskInfoState(downloadTaskInfo, 6, 1);
        }
    }

    /**
     * The field change and the listener callback happen at once on the calling thread; only the
     * database write is queued. Called from inside an executor job, that write runs after the
     * current job ends.
     */
    public void updateDownloadTaskInfoState(final DownloadTaskInfo downloadTaskInfo, final int state, final int errCode) {
        downloadTaskInfo.setState(state);
        downloadTaskInfo.setErrCode(errCode);
        postDownloadTaskInfoStateChange(downloadTaskInfo, state);
        LogUtils.i(DownloadSettings.DOWNLOAD_TAG, "update state : " + downloadTaskInfo.getShowName() + " state:" + state + " errorCode:" + errCode);
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int rows = mDownloadDataBase.updateDownloadTaskInfoState(downloadTaskInfo.getUniqueId(), state, errCode, downloadTaskInfo.writeExtendMap());
                refreshNotification();
                // When the state write returns 0 for state 4, the download is finalized: segment
                // records are removed, the temp file is renamed to the local path, package details
                // are read from the file when resType is 0, and the task is moved to state 5. That
                // last call queues one more write, and since the state is then 5, not 4, the chain
                // stops there.
                if (rows == 0 && state == 4) {
                    LogUtils.e(DownloadSettings.DOWNLOAD_TAG, "下载完成:" + downloadTaskInfo.getShowName() + " speed:" + String.format("%.2f", downloadTaskInfo.getAverageSpeed()));

                    if (0 == mDownloadDataBase.deleteDownloadTaskSegInfo(downloadTaskInfo.getUniqueId())) {
                        mDownloadTaskSegInfoMap.remove(downloadTaskInfo.getUniqueId());
                    }

                    FileUtils.renameFileOrDir(downloadTaskInfo.getTmpPath(), downloadTaskInfo.getLocalPath());
                    if (downloadTaskInfo.getResType() == 0
                            && FileUtils.isFileExist(downloadTaskInfo.getLocalPath())) {
                        // If the file cannot be parsed as a package, the stored package name and
                        // version are kept.
                        PackageInfo fileInfo = AndroidUtils.getPackageArchiveInfo(SdkConfig.mAppCtx, downloadTaskInfo.getLocalPath());
                        if (null != fileInfo) {
                            downloadTaskInfo.setPackageName(fileInfo.packageName);
                            downloadTaskInfo.setVersionName(fileInfo.versionName);
                            downloadTaskInfo.setVersionCode(fileInfo.versionCode);
                        }
                    }
                    updateDownloadTaskInfoState(downloadTaskInfo, 5, 0);
                }
            }
        });
    }

    /**
     * Progress is shown to listeners before it is stored; only the downloaded size is written, and
     * the speed stays in memory only.
     */
    public void updateDownloadTaskInfoSize(final DownloadTaskInfo downloadTaskInfo, final int downloadSize, final double downloadSpeed) {
        downloadTaskInfo.setDownloadSize(downloadSize);
        downloadTaskInfo.setDownloadSpeed(downloadSpeed);
        postDownloadTaskInfoSizeChange(downloadTaskInfo, downloadSize);
        LogUtils.i(DownloadSettings.DOWNLOAD_TAG, "update progress : " + downloadTaskInfo.getShowName() + " downloadSize:" + downloadSize + " speed:" + String.format("%.2f", downloadSpeed));
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mDownloadDataBase.updateDownloadTaskInfoDownloadSize(downloadTaskInfo.getUniqueId(), downloadSize);
            }
        });
    }

    /**
     * The fetch callback is posted only after the size and break-point flag are stored with a
     * return of 0; a failed write is only logged, and the in-memory fields keep the new values
     * either way.
     */
    public void updateDownloadTaskInfoSizeAndBP(final DownloadTaskInfo downloadTaskInfo, final int fileSize, final boolean bpSupport) {
        downloadTaskInfo.setFileSize(fileSize);
        downloadTaskInfo.setBpSupport(bpSupport);
        LogUtils.i(DownloadSettings.DOWNLOAD_TAG, "update SizeAndBP : " + downloadTaskInfo.getShowName() + " fileSize:" + fileSize + " bpSupport:" + bpSupport);
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (0 == mDownloadDataBase.updateDownloadTaskInfoSizeAndBP(downloadTaskInfo.getUniqueId(), fileSize, bpSupport)) {
                    LogUtils.e(DownloadSettings.DOWNLOAD_TAG, "下载开始:" + downloadTaskInfo.getShowName());
                    postDownloadTaskInfoFetch(downloadTaskInfo);
                } else {
                    LogUtils.e(DownloadSettings.DOWNLOAD_TAG, "下载开始发生写入数据错误:" + downloadTaskInfo.getShowName());
                }
            }
        });
    }

    /**
     * The cache is filled at once so that lookups on any thread see the segments, while the
     * database insert waits its turn on the executor.
     */
    public void createDownloadTaskSegInfoList(String uniqueId, final List<DownloadTaskSegInfo> downloadTaskSegInfoList) {
        mDownloadTaskSegInfoMap.put(uniqueId, downloadTaskSegInfoList);
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mDownloadDataBase.batchInsertDownloadTaskSegInfo(downloadTaskSegInfoList);
            }
        });
    }

    /**
     * Only the database is written here; the segment cache is not changed by this call.
     */
    public void updateDownloadTaskSegInfo(final List<DownloadTaskSegInfo> downloadTaskSegInfoList) {
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mDownloadDataBase.batchUpdateDownloadTaskSegInfo(downloadTaskSegInfoList);
            }
        });
    }

    /**
     * In the GP version, added events, single and batch, are never posted, while delete, fetch,
     * state and size events still are.
     */
    public void postDownloadTaskAdded(final DownloadTaskInfo downloadTaskInfo, final int resCode) {
        if (VersionController.isGpVersion()) {
            return;
        }
        SdkConfig.post(new Runnable() {
            public void run() {
                mDownloadListenerManager.notifyDownloadTaskInfoAdded(downloadTaskInfo, resCode);
            }
        });
    }

    public void postDownloadTaskDeleted(final DownloadTaskInfo downloadTaskInfo, final int resCode) {
        SdkConfig.post(new Runnable() {
            public void run() {
                mDownloadListenerManager.notifyDownloadTaskInfoDeleted(downloadTaskInfo, resCode);
            }
        });
    }

    public void postBatchDownloadTaskAdded(final List<DownloadTaskInfo> downloadTaskInfoList, final int resCode) {
        if (VersionController.isGpVersion()) {
            return;
        }
        SdkConfig.post(new Runnable() {
            public void run() {
                mDownloadListenerManager.notifyDownloadTaskInfoListAdded(downloadTaskInfoList, resCode);
            }
        });
    }

    public void postBatchDownloadTaskDeleted(final List<DownloadTaskInfo> downloadTaskInfoList, final int resCode) {
        SdkConfig.post(new Runnable() {
            public void run() {
                mDownloadListenerManager.notifyDownloadTaskInfoListDeleted(downloadTaskInfoList, resCode);
            }
        });
    }

    public void postDownloadTaskInfoFetch(final DownloadTaskInfo downloadTaskInfo) {
        SdkConfig.post(new Runnable() {
            public void run() {
                mDownloadListenerManager.notifyDownloadTaskInfoFetch(downloadTaskInfo);
            }
        });
    }

    public void postDownloadTaskInfoStateChange(final DownloadTaskInfo downloadTaskInfo, final int state) {
        SdkConfig.post(new Runnable() {
            public void run() {
                mDownloadListenerManager.notifyDownloadTaskInfoStateChange(downloadTaskInfo, state);
            }
        });
    }

    public void postDownloadTaskInfoSizeChange(final DownloadTaskInfo downloadTaskInfo, final int downloadSize) {
        SdkConfig.post(new Runnable() {
            public void run() {
                mDownloadListenerManager.notifyDownloadTaskInfoSizeChange(downloadTaskInfo, downloadSize);
            }
        });
    }

}
