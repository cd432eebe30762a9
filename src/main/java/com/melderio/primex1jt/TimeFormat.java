package com.melderio.primex1jt;

/**
 * Formats a time in milliseconds as "m:ss". Negative times show as "0:00".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
