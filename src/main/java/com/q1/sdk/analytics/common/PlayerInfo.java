package com.q1.sdk.analytics.common;

import com.q1.sdk.internal.ActorInfo;
import com.q1.sdk.internal.AppInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Role values for analytics, read from the role the game last reported.
 */
public class PlayerInfo {
    public static Map<String, Object> getRoleProperties() {
        Map<String, Object> prop = new HashMap<String, Object>();
        prop.put("role_id", ActorInfo.getActorId());
        prop.put("role_name", getRoleName());
        prop.put("role_level", getLevel());
        prop.put("report_is_first", isFirst());
        return prop;
    }

    public static int getLevel() {
        return ActorInfo.getActorLevel();
    }

    /**
     * The game reports no VIP level, so it stays 0.
     */
    public static int getVipLevel() {
        return 0;
    }

    public static String getRoleName() {
        return ActorInfo.getActorName();
    }

    /**
     * True on the first start of the game.
     */
    public static boolean isFirst() {
        return AppInfo.getStartNum() == 1;
    }
}
