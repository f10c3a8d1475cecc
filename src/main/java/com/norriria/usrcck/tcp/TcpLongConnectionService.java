/*
 * Eager singleton of TcpSessionProtocol; the private constructor makes getInstance the only way to
 * reach it.
 */
package com.norriria.usrcck.tcp;

public final class TcpLongConnectionService extends TcpSessionProtocol {
    private static final TcpLongConnectionService INSTANCE = new TcpLongConnectionService();

    private TcpLongConnectionService() {

    }

    public static TcpLongConnectionService getInstance() {
        return INSTANCE;
    }

}
