/*
 * Saves a cache map on the IntentService worker thread by writing it into a Parcel and storing the
 * marshalled bytes in a private app file, which AudioCacheLoader reads back. The outcome is a
 * suffix appended to the broadcast action. It starts at ERROR and changes only on cancel or a
 * completed write, and a missing file name or map skips the write.
 */
package com.mivorio.dev599241.app626400;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the parceled AudioCacheMap of AUDIO_CACHE to the private file FILENAME, then broadcasts
 * SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set in onDestroy and read on the worker thread, hence volatile. It is checked only before
     * writing starts.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev599241.app626400.extra.AUDIO_CACHE");
        // The default outcome. It stays when an extra is missing or the write throws.
        String result = "ERROR";

        if (cancelled) {
            result = "CANCELLED";
        } else if (fileName != null && cache != null) {
            final Parcel parcel = Parcel.obtain();
            // MODE_PRIVATE replaces the file's contents, so an earlier, larger save leaves no
            // trailing bytes behind.
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cache.writeToParcel(parcel, 0);
                out.write(parcel.marshall());
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }

        // For example, a completed write sends the action ending in broadcast.SAVED, so receivers
        // need to register all three outcomes.
        final Intent bIntent = new Intent("com.mivorio.dev599241.app626400.AudioCacheSaver.broadcast." + result);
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
