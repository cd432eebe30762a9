package com.melderio.primex1jt;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the toggle every interval on the main thread for as long as running is set.
 */
public class BlinkTimer {
    boolean running;
    long interval = 500;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;

    public BlinkTimer(final Runnable toggle) {
        runnable = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
