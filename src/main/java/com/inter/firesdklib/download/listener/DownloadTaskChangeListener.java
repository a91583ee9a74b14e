package com.inter.firesdklib.download.listener;

import com.inter.firesdklib.download.core.DownloadTaskInfo;

/**
 * Callbacks for a task's fetch, size change and state change.
 */
public interface DownloadTaskChangeListener {

    void onDownloadTaskInfoFetch(DownloadTaskInfo downloadTaskInfo);

    void onDownloadTaskInfoSizeChange(DownloadTaskInfo downloadTaskInfo, int total);

    void onDownloadTaskInfoStateChange(DownloadTaskInfo downloadTaskInfo, int state);
}
