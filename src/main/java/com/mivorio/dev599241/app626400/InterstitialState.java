/*
 * Holds the int codes 0 to 3 for when an interstitial's pending action runs; they are plain
 * constants compared by value.
 */
package com.mivorio.dev599241.app626400;

/**
 * When an interstitial's pending action runs: before the ad shows, right after it shows, when it
 * is closed, or when it is closed or dismissed.
 */
public final class InterstitialState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_CLOSE = 2;
    public static final int RUN_ON_CLOSE_OR_DISMISS = 3;

    private InterstitialState() {
    }
}
