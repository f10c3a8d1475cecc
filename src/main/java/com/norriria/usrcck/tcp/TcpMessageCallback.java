/*
 * Receives every message pushed by the server, on the main thread.
 */
package com.norriria.usrcck.tcp;

public interface TcpMessageCallback {
    void onMessage(String message);
}
