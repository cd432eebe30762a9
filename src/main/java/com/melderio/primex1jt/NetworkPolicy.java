package com.melderio.primex1jt;

/**
 * Whether the app may use the network and start downloads. The app has no setting that limits
 * either, so both are allowed.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    public static boolean isAllowed() {
        return true;
    }

    public static boolean isDownloadAllowed() {
        return true;
    }
}
