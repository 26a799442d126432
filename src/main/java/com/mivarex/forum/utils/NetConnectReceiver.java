/*
 * Broadcast receiver that calls back its listener when a broadcast arrives while the device is
 * connected.
 */
package com.mivarex.forum.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.NetworkUtils;

public class NetConnectReceiver extends BroadcastReceiver {
    /**
     * Matches the system connectivity-change action; onReceive does not check the intent's action,
     * so it reacts to any broadcast it is registered for.
     */
    public static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    private INetChangeRefreshState mNetChangeRefreshState;

    public NetConnectReceiver(INetChangeRefreshState netChangeRefreshState) {
        mNetChangeRefreshState = netChangeRefreshState;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isConnected() && null != mNetChangeRefreshState) {
            mNetChangeRefreshState.refreshState();
        }
    }

    public interface INetChangeRefreshState {
        void refreshState();
    }
}
