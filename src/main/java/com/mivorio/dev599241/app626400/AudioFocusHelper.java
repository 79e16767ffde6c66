/*
 * Wraps the AudioManager focus calls around one fixed listener, so abandon releases focus held by
 * the same listener that requested it.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for the player service.
 */
final class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Returns true if focus was granted for the given stream type.
     */
    boolean request(int streamType) {
        // Always asks for permanent focus with AUDIOFOCUS_GAIN. Any result other than granted,
        // including a failed request, returns false.
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandon() {
        // Abandons by the stored listener, matching the one passed to the request above.
        audioManager.abandonAudioFocus(listener);
    }
}
