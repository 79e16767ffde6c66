/*
 * Answers two yes-or-no questions without a caller's context: whether the active network is
 * connected, found through the process's application, and whether external storage is mounted.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks for a network connection and for mounted external storage.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * Asks the process's application for the active network. The application is found through
     * ActivityThread, as the callers hold no context.
     */
    public static boolean isConnected() {
        try {
            // currentApplication is static, so invoke takes null as its receiver; any
            // ReflectiveOperationException, such as a missing class or method, gives false.
            final Context context = (Context) Class.forName("android.app.ActivityThread")
                                                   .getMethod("currentApplication")
                                                   .invoke(null);
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo is null when there is no default network, which also counts as
            // not connected.
            final NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED, which is read and write, counts; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
