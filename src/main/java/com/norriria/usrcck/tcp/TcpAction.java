/*
 * String action codes for TCP session messages, plus the heartbeat timeout. Note that
 * ACTION_FORCE_OFFLINE is "exit", which differs from ACTION_EXIT ("exit_app").
 */
package com.norriria.usrcck.tcp;

public class TcpAction {
    public static final String ACTION_FORCE_OFFLINE = "exit";
    public static final String ACTION_LOGOUT = "off_line";
    public static final String ACTION_ACCOUNT_LOGOUT = "logout";
    public static final String ACTION_EXIT = "exit_app";
    public static final String ACTION_EXIT_SMALL = "exit_small";
    public static final String ACTION_EXIT_ROLE = "exit_role";
    public static final String ACTION_LOGOUT_SUCCESS = "off_line_success";
    public static final String ACTION_EXIT_SUCCESS = "exit_app_success";
    /**
     * 3 * 60 * 1000 = 180000 ms, which is three minutes. It is not final, so it can be changed at
     * runtime.
     */
    public static long HEARTBEAT_TIMEOUT = 3 * 60 * 1000;

}
