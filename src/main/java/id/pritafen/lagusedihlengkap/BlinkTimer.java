/*
 * A self-reposting Runnable drives the tick. start, stop and the loop share only the running flag,
 * all on the main thread, and the tick itself may call stop.
 */
package id.pritafen.lagusedihlengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread, since the tick changes a view.
 */
public final class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The tick may have stopped the timer.
            if (running) {
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Called again while running (connect, pause, playlist loaded), so a second call adds no
     * second chain of ticks.
     */
    void start() {
        if (!running) {
            running = true;
            // The first tick comes one period after start, not at once.
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    void stop() {
        running = false;
        // Removing the pending post matters as well as clearing the flag: otherwise an already
        // queued loop would still run the tick once more.
        handler.removeCallbacks(loop);
    }
}
