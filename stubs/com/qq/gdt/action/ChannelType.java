/*
 * Stand-in for the ad tracking SDK's channel type (no registry serves that SDK): only the value
 * that the plugin passes.
 */
package com.qq.gdt.action;

public enum ChannelType {
    CHANNEL_TENCENT
}
