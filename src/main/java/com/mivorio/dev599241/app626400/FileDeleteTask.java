/*
 * Removes files on a background thread and passes one combined result to a DeleteCallback on the
 * main thread.
 */
package com.mivorio.dev599241.app626400;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files named by its parameters off the main thread, then reports on the main thread
 * whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= always evaluates delete, so later files are still deleted after a failure; a path
            // naming no file also makes the result false, and no paths at all gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onResult(deleted);
    }
}
