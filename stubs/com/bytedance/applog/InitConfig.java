/*
 * Stand-in for the ad-attribution SDK's start settings (com.bytedance.applog). Not part of the
 * SDK's jar: the game bundles the real SDK.
 */
package com.bytedance.applog;

public class InitConfig {
    final String appId;
    final String channel;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }
}
