/*
 * Keeps one lazily created interstitial in a static field shared by all callers.
 * showInterstitialThen builds it on first use and hands it the activity and the action, and
 * resetInterstitial clears it so the next call builds a fresh one. The content ad layout is always
 * hidden, and the pause and restart hooks do nothing.
 */
package com.mivorio.dev599241.app626400;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN AD NETWORK: no ad service is linked into this app. The network never has an ad, so
 * the content ad layout stays hidden and showInterstitialThen runs its action at once.
 */
public final class AdHelper {
    /**
     * Static, so every activity in the process uses the same instance until resetInterstitial sets
     * it back to null.
     */
    private static InterstitialHelperBase interstitial;

    private AdHelper() {
    }

    /**
     * Runs the action around an interstitial. With no ad available it runs at once.
     */
    public static void showInterstitialThen(Activity activity, Runnable action) {
        if (interstitial == null) {
            interstitial = new StandInInterstitial();
        }
        interstitial.showInterstitial(activity, action);
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        // A null layout is skipped, and the activity argument is not used.
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void pauseAds(Activity activity) {
    }

    public static void onRestart() {
    }

    /**
     * Drops the used interstitial; the next show starts from a new one.
     */
    public static void resetInterstitial() {
        interstitial = null;
    }

    /**
     * Reports no ad as loaded, available or showable, and gives RUN_ON_CLOSE as its state.
     */
    static final class StandInInterstitial extends InterstitialHelperBase {
        @Override
        protected boolean isAvailableFor(Activity activity) {
            return false;
        }

        @Override
        protected int currentState() {
            return InterstitialState.RUN_ON_CLOSE;
        }

        @Override
        protected boolean isLoaded() {
            return false;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return false;
        }
    }
}
