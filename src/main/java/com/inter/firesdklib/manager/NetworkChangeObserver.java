package com.inter.firesdklib.manager;

/**
 * 网络状态变化的观察者
 */
public interface NetworkChangeObserver {

    /**
     * type is the ConnectivityManager.TYPE_* of the new connection.
     */
    void onNetWorkStateConnected(int type);

    void onNetWorkStateDisConnected();
}
