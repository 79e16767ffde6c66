/*
 * Repeats an action on the handler of the thread that built it: the task runs the action, then
 * posts itself again after interval milliseconds for as long as running stays true.
 */
package com.mivorio.dev599241.app626400;

import android.os.Handler;

/**
 * Runs an action every interval milliseconds while running is set. The screens post task on
 * handler to start it and remove it to stop it.
 */
public class BlinkController {
    final Handler handler = new Handler();
    final Runnable task;
    int interval = 500;
    boolean running;

    /**
     * running is checked after the action, so clearing it stops the loop once the current run
     * ends; interval is read at each repost, so a change applies to the next delay.
     */
    public BlinkController(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
