/*
 * Owns one MediaPlayer per track. The constructor sends completion, error and seek-complete
 * callbacks straight to AudioService, while preparation comes back here first. Calls must go
 * setDataSource, then prepare, then the asynchronous onPrepared, which seeks when a start position
 * was given and then calls the service's onPlayerPrepared. The prepared flag gates supports, and
 * release clears it and frees the MediaPlayer, after which this object cannot be reused.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * A thin wrapper over MediaPlayer for one source. Once prepared it seeks to the start position it
 * was given and hands on to the service, which decides whether it starts.
 */
final class AudioPlayer implements MediaPlayer.OnPreparedListener {
    enum Operation {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private final boolean liveStream;
    private int startPosition;
    private boolean prepared;

    AudioPlayer(AudioService service, boolean liveStream) {
        this.service = service;
        this.liveStream = liveStream;
        // Set before any data source, because the stream type must be chosen before preparing.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        mediaPlayer.setOnSeekCompleteListener(service);
    }

    void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    void setDataSource(AssetFileDescriptor afd) throws IOException {
        // The descriptor is closed even when setDataSource throws. The player no longer needs it
        // once the call returns.
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally {
            afd.close();
        }
    }

    void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    void prepare(int startPosition) {
        // Kept for onPrepared, because seeking is only possible after preparation completes.
        this.startPosition = startPosition;
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A start of 0 or less skips the seek. For a live stream, supports refuses SEEK_TO, so the
        // start position is ignored.
        if (startPosition > 0 && supports(Operation.SEEK_TO)) {
            mediaPlayer.seekTo(startPosition);
        }
        // Called right after the seek is issued, not after it completes. The seek's completion
        // arrives separately at the service's onSeekComplete.
        service.onPlayerPrepared(mp);
    }

    /**
     * Nothing is supported before the source is prepared. A live stream has no position to seek to.
     */
    boolean supports(Operation operation) {
        // For example, a prepared file gives true, a prepared live stream asked for SEEK_TO gives
        // false, and anything unprepared gives false.
        return prepared && !(operation == Operation.SEEK_TO && liveStream);
    }

    boolean isPrepared() {
        return prepared;
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void release() {
        // Cleared first, so isPrepared reads false for this object after release.
        prepared = false;
        mediaPlayer.release();
    }
}
