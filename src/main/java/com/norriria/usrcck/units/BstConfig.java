/*
 * Settings that the game sets before it calls the SDK.
 */
package com.norriria.usrcck.units;

public final class BstConfig {
    /**
     * The game's app id on the platform, sent in the TCP init and with every report.
     */
    public static String APP_ID = "";
    /**
     * The platform server's HTTP base address, such as http://host:port.
     */
    public static String DOMAIN = "";

    private BstConfig() {
    }
}
