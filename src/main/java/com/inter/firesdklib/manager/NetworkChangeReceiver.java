package com.inter.firesdklib.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.inter.firesdklib.utils.LogUtils;
import com.inter.firesdklib.utils.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "NetworkChangeBroadcast";

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = NetworkUtils.getConnectivityType(context);
        NetworkInfoManager manager = NetworkInfoManager.getInstance();
        // A repeated broadcast for the same type is dropped, so observers hear only real changes.
        if (type == manager.getNetWorkType()) {
            return;
        }
        LogUtils.i(TAG, "CONNECTIVITY_ACTION " + type);
        // Stored before notifying, so an observer reading getNetWorkType sees the new value.
        manager.setNetWorkType(type);
        // -1 is getConnectivityType's value for no connection.
        if (type == -1) {
            manager.notifyNetWorkStateDisConnected();
        } else {
            manager.notifyNetWorkStateConnected(type);
        }
    }
}
