/*
 * Stand-in for the ad tracking SDK's entry point (no registry serves that SDK): each call only
 * logs its name and arguments under the tag GDTAction.
 */
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

public final class GDTAction {
    private GDTAction() {
    }

    public static void init(Context context, String appId, String appKey, ChannelType channelType, String channelId) {
        Log.i("GDTAction", "init(" + appId + ", " + appKey + ", " + channelType + ", " + channelId + ")");
    }

    public static void start() {
        Log.i("GDTAction", "start()");
    }
}
