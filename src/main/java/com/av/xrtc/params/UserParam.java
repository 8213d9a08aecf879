/*
 * Wraps an int user id in a UUID, either held by a UserParam for engine calls or built bare by
 * create for callbacks. UUID keeps identity equality, so compare getUid values, not instances.
 */
package com.av.xrtc.params;

/**
 * 用户参数
 * */
public class UserParam {
    private final UUID user;

    public UserParam(int uid) {
        user = new UUID(uid);
    }

    public UUID getUser() {
        return user;
    }

    public static UUID create(int uid) {
        return new UUID(uid);
    }

    /**
     * 用户标识
     * */
    public static class UUID {
        private final int uid;

        public UUID(int uid) {
            this.uid = uid;
        }

        public int getUid() {
            return uid;
        }
    }
}
