package com.melderio.primex1jt;

/**
 * Whether the app may use the network and start downloads. Held statically, since callers have no
 * Context; both are allowed until a setting turns them off.
 */
public final class NetworkPolicy {
    static volatile boolean networkAllowed = true;
    static volatile boolean downloadAllowed = true;

    private NetworkPolicy() {
    }

    public static boolean isAllowed() {
        return networkAllowed;
    }

    public static boolean isDownloadAllowed() {
        return networkAllowed && downloadAllowed;
    }
}
