/*
 * Singleton Observable that broadcasts network connect and disconnect events to registered
 * NetworkChangeObserver instances. It also stores the last known connection type. That type is
 * read from SdkConfig.mAppCtx when the singleton is built, so that context must be set before the
 * first getInstance call.
 */
package com.inter.firesdklib.manager;

import android.database.Observable;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.utils.NetworkUtils;

/**
 * 网络状态变化的观察者管理类
 */
public class NetworkInfoManager extends Observable<NetworkChangeObserver> {

    private static volatile NetworkInfoManager mInstance;

    /** 当前网络连接类型 */
    protected int mNetWorkType = NetworkUtils.getConnectivityType(SdkConfig.mAppCtx);

    /**
     * The notify methods never change this value; callers must update it through setNetWorkType.
     */
    public int getNetWorkType() {
        return mNetWorkType;
    }

    public void setNetWorkType(int netWorkType) {
        mNetWorkType = netWorkType;
    }

    private NetworkInfoManager() {
    }

    /**
     * 获取单例
     */
    public static NetworkInfoManager getInstance() {
        // Double-checked locking on the volatile field creates only one instance when several
        // threads call at once.
        if (mInstance == null) {
            synchronized (NetworkInfoManager.class) {
                if (mInstance == null) {
                    mInstance = new NetworkInfoManager();
                }
            }
        }
        return mInstance;
    }


    /**
     * 网络连接的时候，通知观察者进行处理
     * @param networkType
     */
    public void notifyNetWorkStateConnected(int networkType) {
        // Holding the lock on mObservers blocks registration changes while observers are being
        // called.
        synchronized (mObservers) {
            for (NetworkChangeObserver observer : mObservers) {
                observer.onNetWorkStateConnected(networkType);
            }
        }
    }

    /**
     * 网络断开的时候，通知观察者进行处理
     */
    public void notifyNetWorkStateDisConnected() {
        synchronized (mObservers) {
            for (NetworkChangeObserver observer : mObservers) {
                observer.onNetWorkStateDisConnected();
            }
        }
    }



}
