/*
 * A typed binder holding a service instance; it adds only a public constructor to LocalBinder.
 */
package com.dev.app.najwa.karam;

/** The binder AudioService and AudioCacheService return from onBind. */
public class ServiceBinder<T> extends LocalBinder<T>
{
    public ServiceBinder(T service)
    {
        super(service);
    }
}
