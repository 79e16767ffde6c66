/*
 * Wraps a context and an intent in a Runnable, so starting the screen can be deferred until run is
 * called, on the calling thread.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the given activity intent when run.
 */
public class IntentLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
