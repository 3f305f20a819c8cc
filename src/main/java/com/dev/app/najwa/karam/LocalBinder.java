/*
 * Holds the service weakly, so the binder never keeps it alive; once the service is collected, a
 * client gets null from the reference.
 */
package com.dev.app.najwa.karam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A binder for a service in this process: it hands the service itself to the bound client. */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
