package com.melderio.primex1jt;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client a weak reference to the service, so the binder does not keep the service
 * alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
