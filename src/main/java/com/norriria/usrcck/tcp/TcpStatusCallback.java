/*
 * Receives lifecycle and protocol state names with details, on the main thread.
 */
package com.norriria.usrcck.tcp;

/**
 * TCP 生命周期与协议状态回调。
 */
public interface TcpStatusCallback {
    void onStatus(String state, String detail);
}
