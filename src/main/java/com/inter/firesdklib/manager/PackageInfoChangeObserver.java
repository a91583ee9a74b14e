package com.inter.firesdklib.manager;

import android.content.pm.PackageInfo;

/**
 * 应用安装、卸载的观察者
 */
public interface PackageInfoChangeObserver {

    /**
     * Called from PackageInfoManager's notify methods while it holds the observer list's lock.
     */
    void onAddPackageInfo(PackageInfo packageInfo);

    void onRemovePackageInfo(String packageName);

    void onRestPackageInfos();
}
