/*
 * Process-wide static record of the game's last reported role, read by analytics. It starts as id
 * 0, empty name and level 0, and clear restores exactly those values.
 */
package com.q1.sdk.internal;

/**
 * The last role the game reported.
 */
public class ActorInfo {
    private static int actorId;
    private static String actorName = "";
    private static int actorLevel;

    public static void setActor(int id, String name, int level) {
        actorId = id;
        actorName = name;
        actorLevel = level;
    }

    /**
     * Returns the same field as getActorId.
     */
    public static int getId() {
        return actorId;
    }

    public static int getActorId() {
        return actorId;
    }

    public static String getActorName() {
        return actorName;
    }

    public static int getActorLevel() {
        return actorLevel;
    }

    public static void clear() {
        setActor(0, "", 0);
    }
}
