/*
 * Holds what the channel plugins share; the game sets the promote id of its package.
 */
package com.norriria.usrcck.plugin;

public final class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();

    private String promoteId = "";

    private PluginManager() {
    }

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public String getPromoteId() {
        return promoteId;
    }

    public void setPromoteId(String promoteId) {
        this.promoteId = promoteId;
    }
}
