package com.inter.firesdklib.manager;

import android.content.pm.PackageInfo;
import android.database.Observable;

/**
 * 应用安装、卸载的观察者管理类
 */
public class PackageInfoManager extends Observable<PackageInfoChangeObserver> {

    private static PackageInfoManager mInstance;

    private PackageInfoManager() {
    }

    /**
     * 获取单例
     */
    public static PackageInfoManager getInstance() {
        if (mInstance == null) {
            synchronized (PackageInfoManager.class) {
                if (mInstance == null) {
                    mInstance = new PackageInfoManager();
                }
            }
        }
        return mInstance;
    }

    public void notifyAddPackageInfo(PackageInfo packageInfo) {
        // Observers are called in registration order. A callback must not register or unregister
        // an observer: changing the list mid-loop throws ConcurrentModificationException.
        synchronized (mObservers) {
            for (PackageInfoChangeObserver observer : mObservers) {
                observer.onAddPackageInfo(packageInfo);
            }
        }
    }

    public void notifyRemovePackageInfo(String packageName) {
        synchronized (mObservers) {
            for (PackageInfoChangeObserver observer : mObservers) {
                observer.onRemovePackageInfo(packageName);
            }
        }
    }
}
