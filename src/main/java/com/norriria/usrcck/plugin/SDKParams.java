/*
 * A channel plugin's own parameters, given by the game when it creates the plugin.
 */
package com.norriria.usrcck.plugin;

public class SDKParams {
    public String appId;
    public String appKey;
}
