package com.mivorio.dev137436.app218339;

import android.os.Handler;

/**
 * Runs an action every {@link #interval} milliseconds while {@link #running} is set; the owner
 * posts {@link #task} once to start and removes it to stop.
 */
final class Blinker {

    boolean running;
    final Handler handler = new Handler();
    final long interval = 500;
    final Runnable task;

    Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after each run, so clearing running lets an already queued run happen
                // once more and then stops the repeat.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
