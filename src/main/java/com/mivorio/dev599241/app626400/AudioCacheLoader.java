/*
 * Restores the saved cache map on the IntentService worker thread. The whole private file is read
 * into a byte array, unmarshalled into a Parcel, rewound and rebuilt through
 * AudioCacheMap.CREATOR. The result intent starts with the ERROR action and is switched only on
 * cancel or success, so any exception leaves ERROR in place. Every outcome carries the file name
 * back, so receivers can match the reply to their request.
 */
package com.mivorio.dev599241.app626400;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap parceled in the private file FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE, or CANCELLED or ERROR (a missing or unreadable file), each with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written in onDestroy and read on the worker thread, hence volatile. It is checked only
     * before reading starts.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");
        final Intent bIntent = new Intent("com.mivorio.dev599241.app626400.AudioCacheLoader.broadcast.ERROR");

        if (cancelled) {
            bIntent.setAction("com.mivorio.dev599241.app626400.AudioCacheLoader.broadcast.CANCELLED");
        } else {
            final Parcel parcel = Parcel.obtain();
            try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
                // Sized to the file's length on disk so that readFully reads it all. A missing
                // file makes openFileInput throw first, which leaves the ERROR action.
                final byte[] bytes = new byte[(int) getFileStreamPath(fileName).length()];
                in.readFully(bytes);
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the position at the end, so the parcel must be rewound before
                // the creator reads the entry count.
                parcel.setDataPosition(0);
                bIntent.putExtra("com.mivorio.dev599241.app626400.extra.AUDIO_CACHE",
                                 AudioCacheMap.CREATOR.createFromParcel(parcel));
                bIntent.setAction("com.mivorio.dev599241.app626400.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Recycled on every path. The rebuilt map copies the values it reads and keeps no
                // reference to the parcel.
                parcel.recycle();
            }
        }

        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.mivorio.dev599241.app626400.extra.FILENAME", fileName);
        sendBroadcast(bIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
