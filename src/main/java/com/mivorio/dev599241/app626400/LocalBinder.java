/*
 * Hands a client bound in the same process a reference to its service.
 */
package com.mivorio.dev599241.app626400;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for a service bound in the same process. It holds the service weakly, so a binder kept
 * by a client does not keep a destroyed service alive.
 */
public class LocalBinder<T extends Service> extends Binder {

    /**
     * get() returns null once the service has been collected, so a client checks the result before
     * each use.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(final T service) {
        serviceReference = new WeakReference<>(service);
    }
}
