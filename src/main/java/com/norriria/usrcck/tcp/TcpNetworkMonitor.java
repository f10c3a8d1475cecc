/*
 * start drops any earlier registration and, only when the service's limit is enabled, registers a
 * default-network callback. That callback forwards real switches and losses to onNetworkChanged.
 * All fields are guarded by the monitor's own lock, which the callbacks also take.
 */
package com.norriria.usrcck.tcp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.norriria.usrcck.units.BstLog;

// 监听系统默认网络的切换与断开，并通知长连接服务。
public final class TcpNetworkMonitor {
    private ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;
    /**
     * The default network seen last, or null after it was lost.
     */
    private Network current;

    public synchronized void start(Context context) {
        // Stopping first keeps repeated start calls from leaving an older callback registered.
        stop();
        if (!TcpLongConnectionService.getInstance().isLimitEnabled()) {
            return;
        }
        manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        // Seeding with the current network stops the first onAvailable for that same network from
        // reporting a false switch.
        current = manager.getActiveNetwork();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                synchronized (TcpNetworkMonitor.this) {
                    // Drops events from a callback that stop or a later start has already
                    // replaced.
                    if (callback != this) {
                        return;
                    }
                    if (current != null && current.equals(network)) {
                        return;
                    }
                    current = network;
                    TcpLongConnectionService.getInstance().onNetworkChanged("默认网络切换：" + network);
                }
            }

            @Override
            public void onLost(Network network) {
                synchronized (TcpNetworkMonitor.this) {
                    // Only the loss of the tracked network counts; losing an older network after a
                    // switch is ignored.
                    if (callback != this || current == null || !current.equals(network)) {
                        return;
                    }
                    current = null;
                    TcpLongConnectionService.getInstance().onNetworkChanged("默认网络断开：" + network);
                }
            }
        };
        try {
            manager.registerDefaultNetworkCallback(callback);
        } catch (Exception e) {
            // Clearing the callback keeps stop from unregistering a callback that was never
            // registered.
            callback = null;
            BstLog.e("TcpNetworkMonitor", "网络监听注册失败", e);
        }
    }

    public synchronized void stop() {
        if (manager != null && callback != null) {
            try {
                manager.unregisterNetworkCallback(callback);
            } catch (Exception e) {
                BstLog.e("TcpNetworkMonitor", "网络监听释放失败", e);
            }
        }
        callback = null;
        manager = null;
        current = null;
    }
}
