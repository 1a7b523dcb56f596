/*
 * Lets a local service hand itself to clients that bind to it; clients read it through
 * serviceReference.
 */
package com.syratix.SodaisAndShuraim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. The service is held weakly, so a client that
 * outlives it reads null from serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    /**
     * Only a weak reference is kept, so the binder does not keep the service from being garbage
     * collected.
     */
    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
