/*
 * Base for interstitial ad helpers that runs a caller's action at the point chosen by the
 * subclass's currentState: before the ad shows, right after it shows, on close, or on close or
 * dismiss. showInterstitial stores the action and runs it at once for the first two states, or
 * when isAvailableFor reports nothing to show. completeAndClose and completeOnDismiss cover the
 * close states, and AdHelper.resetInterstitial follows each time the action is run. A separate
 * static receiver records the current item when a playback-state broadcast reports Paused while
 * awaitingItem is set.
 */
package com.mivorio.dev599241.app626400;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    boolean enabled = true;

    /**
     * Action for the current showInterstitial call; it is cleared once run, so it runs at most
     * once.
     */
    private Runnable pendingAction;
    static boolean playing;
    /**
     * Static playback flags shared by all helpers; the receiver clears awaitingItem once a Paused
     * state delivers pausedItem.
     */
    static boolean awaitingItem;
    static AudioItem pausedItem;
    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers at most one receiver for the whole process, guarded by the static field; later
     * calls do nothing until unregisterStateReceiver clears it.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev599241.app626400.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // The field is cleared even when unregistering fails, so a later registerStateReceiver
            // can register afresh.
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Clearing after running stops the second check in showInterstitial from running the
            // same action again.
            pendingAction = null;
        }
    }

    protected abstract boolean isAvailableFor(Activity activity);
    protected abstract int currentState();
    protected abstract boolean isLoaded();
    protected abstract boolean canShow(Activity activity);

    protected final void completeAndClose() {
        // Closing runs the action for both close states, while dismissing runs it only for
        // RUN_ON_CLOSE_OR_DISMISS. Both methods reset the interstitial either way.
        if (currentState() == InterstitialState.RUN_ON_CLOSE || currentState() == InterstitialState.RUN_ON_CLOSE_OR_DISMISS) {
            runPendingAction();
        }
        AdHelper.resetInterstitial();
    }

    protected final void completeOnDismiss() {
        if (currentState() == InterstitialState.RUN_ON_CLOSE_OR_DISMISS) {
            runPendingAction();
        }
        AdHelper.resetInterstitial();
    }

    protected void onActivityReady(Activity activity) {}

    /**
     * Returns whether isAvailableFor found an ad for this activity. For example, with state
     * RUN_BEFORE_SHOW and no ad, the action runs at the first check and the second check finds it
     * already cleared.
     */
    public final boolean showInterstitial(Activity activity, Runnable onFinishAction) {
        // Save off the action to run when the ad completes.
        pendingAction = onFinishAction;

        // The action is meant to run before the ad is shown.
        if (currentState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdHelper.resetInterstitial();
        }

        boolean isAvailable = isAvailableFor(activity);

        // Nothing was shown, or the action is meant to run right after showing.
        if (!isAvailable || currentState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdHelper.resetInterstitial();
        }

        return isAvailable;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev599241.app626400.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String currentState = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.STATE");
                // valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(currentState);
                switch (playbackState) {
                    case Paused:
                        // Only a Paused state ends the wait; other states leave awaitingItem set.
                        if (awaitingItem) {
                            // We completed our wait.
                            pausedItem = intent.getParcelableExtra("com.mivorio.dev599241.app626400.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
