/*
 * Single-method callback that receives a success flag and a message.
 */
package com.norriria.usrcck.tcp;

public interface TcpReadyCallback {
    void onReady(boolean success, String message);
}
