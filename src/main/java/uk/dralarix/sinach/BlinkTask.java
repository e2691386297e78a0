package uk.dralarix.sinach;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread twice a second until stopped (the players blink their time
 * with it while paused).
 */
public class BlinkTask implements Runnable {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    public BlinkTask(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        blink.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
