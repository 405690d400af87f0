/*
 * A Binder holding only a weak reference to the service, so clients must handle serviceRef.get()
 * returning null once the service is collected.
 */
package com.elrebex.online13;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so a client cannot keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
