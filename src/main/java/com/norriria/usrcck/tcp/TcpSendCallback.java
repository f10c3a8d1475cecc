/*
 * Tells whether a message was written to the socket, on the main thread.
 */
package com.norriria.usrcck.tcp;

public interface TcpSendCallback {
    void onResult(boolean success);
}
