package com.inter.firesdklib.download.listener;

import com.inter.firesdklib.download.core.DownloadTaskInfo;

import java.util.List;

/**
 * Hears tasks added or deleted, one at a time or as a list, each together with a task count.
 */
public interface DownloadTaskCountListener {

    void onDownloadTaskInfoAdded(DownloadTaskInfo downloadTaskInfo, int downloadTaskInfoCount);

    void onDownloadTaskInfoDeleted(DownloadTaskInfo downloadTaskInfo, int downloadTaskInfoCount);

    void onDownloadTaskInfoListAdded(List<DownloadTaskInfo> downloadTaskInfos, int downloadTaskInfoCount);

    void onDownloadTaskInfoListDeleted(List<DownloadTaskInfo> downloadTaskInfos, int downloadTaskInfoCount);
}
