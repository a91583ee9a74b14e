/*
 * Keeps one process-wide pair of listener lists and forwards download events to them. Count
 * listeners hear when one task or a list of tasks is added or deleted, together with a count.
 * Change listeners hear when a single task is fetched or changes size or state. Registering and
 * unregistering lock the instance and then the target list. Each notify method locks only its own
 * list, so the list cannot be changed from another thread while it is being walked.
 */
package com.inter.firesdklib.download.listener;

import com.inter.firesdklib.download.core.DownloadTaskInfo;
import com.inter.firesdklib.manager.LogStatManager;

import java.util.ArrayList;
import java.util.List;

public class DownloadListenerManager {
    /**
     * Marked volatile so that double-checked locking is sound: a thread that reads a non-null
     * value also sees the constructed lists.
     */
    private static volatile DownloadListenerManager mInstance;
    /**
     * Listeners are called in registration order, and duplicates are refused, as judged by the
     * listener's equals.
     */
    private List<DownloadTaskChangeListener> mDownloadTaskChangeListeners;
    private List<DownloadTaskCountListener> mDownloadTaskCountListeners;

    private DownloadListenerManager() {
        this.mDownloadTaskChangeListeners = new ArrayList<>();
        this.mDownloadTaskCountListeners = new ArrayList<>();
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static DownloadListenerManager getInstance() {
        if (mInstance == null) {
            synchronized (DownloadListenerManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloadListenerManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * A null listener throws IllegalArgumentException. Registering an equal listener a second time
     * throws IllegalStateException rather than being ignored, so callers must pair each register
     * with exactly one unregister.
     */
    public synchronized void registerDownloadTaskChangeListener(DownloadTaskChangeListener downloadTaskChangeListener) {
        if (downloadTaskChangeListener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (this.mDownloadTaskChangeListeners) {
            if (this.mDownloadTaskChangeListeners.contains(downloadTaskChangeListener)) {
                throw new IllegalStateException("Listener " + downloadTaskChangeListener + " is already registered.");
            }
            this.mDownloadTaskChangeListeners.add(downloadTaskChangeListener);
        }
    }

    /**
     * Finds the listener with equals and removes it by index. Unregistering a listener that was
     * never added, or unregistering it twice, throws IllegalStateException.
     */
    public synchronized void unregisterDownloadTaskChangeListener(DownloadTaskChangeListener downloadTaskChangeListener) {
        if (downloadTaskChangeListener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (this.mDownloadTaskChangeListeners) {
            int indexOf = this.mDownloadTaskChangeListeners.indexOf(downloadTaskChangeListener);
            if (indexOf == -1) {
                throw new IllegalStateException("Listener " + downloadTaskChangeListener + " was not registered.");
            }
            this.mDownloadTaskChangeListeners.remove(indexOf);
        }
    }

    /**
     * Follows the same null and duplicate rules as change-listener registration, applied to the
     * count list.
     */
    public synchronized void registerDownloadTaskCountListener(DownloadTaskCountListener downloadTaskCountListener) {
        if (downloadTaskCountListener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (this.mDownloadTaskCountListeners) {
            if (this.mDownloadTaskCountListeners.contains(downloadTaskCountListener)) {
                throw new IllegalStateException("Listener " + downloadTaskCountListener + " is already registered.");
            }
            this.mDownloadTaskCountListeners.add(downloadTaskCountListener);
        }
    }

    /**
     * Follows the same not-registered rule as unregistering a change listener, applied to the
     * count list.
     */
    public synchronized void unregisterDownloadTaskCountListener(DownloadTaskCountListener downloadTaskCountListener) {
        if (downloadTaskCountListener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (this.mDownloadTaskCountListeners) {
            int indexOf = this.mDownloadTaskCountListeners.indexOf(downloadTaskCountListener);
            if (indexOf == -1) {
                throw new IllegalStateException("Listener " + downloadTaskCountListener + " was not registered.");
            }
            this.mDownloadTaskCountListeners.remove(indexOf);
        }
    }

    /**
     * Listeners run synchronously on the caller's thread while the list lock is held. A register
     * or unregister call from another thread waits until the loop ends, and a listener that throws
     * prevents the listeners after it from being called.
     */
    public void notifyDownloadTaskInfoAdded(DownloadTaskInfo downloadTaskInfo, int downloadTaskInfoCount) {
        synchronized (this.mDownloadTaskCountListeners) {
            for (DownloadTaskCountListener listener : this.mDownloadTaskCountListeners) {
                listener.onDownloadTaskInfoAdded(downloadTaskInfo, downloadTaskInfoCount);
            }
        }
    }

    public void notifyDownloadTaskInfoDeleted(DownloadTaskInfo downloadTaskInfo, int downloadTaskInfoCount) {
        synchronized (this.mDownloadTaskCountListeners) {
            for (DownloadTaskCountListener listener : this.mDownloadTaskCountListeners) {
                listener.onDownloadTaskInfoDeleted(downloadTaskInfo, downloadTaskInfoCount);
            }
        }
    }

    /**
     * Each listener receives the same list reference and count that the caller passed in.
     */
    public void notifyDownloadTaskInfoListAdded(List<DownloadTaskInfo> downloadTaskInfos, int downloadTaskInfoCount) {
        synchronized (this.mDownloadTaskCountListeners) {
            for (DownloadTaskCountListener listener : this.mDownloadTaskCountListeners) {
                listener.onDownloadTaskInfoListAdded(downloadTaskInfos, downloadTaskInfoCount);
            }
        }
    }

    public void notifyDownloadTaskInfoListDeleted(List<DownloadTaskInfo> downloadTaskInfos, int downloadTaskInfoCount) {
        synchronized (this.mDownloadTaskCountListeners) {
            for (DownloadTaskCountListener listener : this.mDownloadTaskCountListeners) {
                listener.onDownloadTaskInfoListDeleted(downloadTaskInfos, downloadTaskInfoCount);
            }
        }
    }

    /**
     * Change events go only to change listeners, under that list's own lock, so they never block
     * count-event dispatch.
     */
    public void notifyDownloadTaskInfoFetch(DownloadTaskInfo downloadTaskInfo) {
        synchronized (this.mDownloadTaskChangeListeners) {
            for (DownloadTaskChangeListener listener : this.mDownloadTaskChangeListeners) {
                listener.onDownloadTaskInfoFetch(downloadTaskInfo);
            }
        }
    }

    public void notifyDownloadTaskInfoSizeChange(DownloadTaskInfo downloadTaskInfo, int total) {
        synchronized (this.mDownloadTaskChangeListeners) {
            for (DownloadTaskChangeListener listener : this.mDownloadTaskChangeListeners) {
                listener.onDownloadTaskInfoSizeChange(downloadTaskInfo, total);
            }
        }
    }

    /**
     * The stats call runs after every listener has returned and still inside the lock. For
     * example, if state is 5, the task is not silent and all listeners return normally, its
     * package name is logged once.
     */
    public void notifyDownloadTaskInfoStateChange(DownloadTaskInfo downloadTaskInfo, int state) {
        synchronized (this.mDownloadTaskChangeListeners) {
            for (DownloadTaskChangeListener listener : this.mDownloadTaskChangeListeners) {
                listener.onDownloadTaskInfoStateChange(downloadTaskInfo, state);
            }
            // A task that is not silent is reported to the stats log when it completes (5).
            if (state == 5 && !downloadTaskInfo.isSilenceDownload()) {
                LogStatManager.logDownloadSuccess(downloadTaskInfo.getPackageName());
            }
        }
    }
}
