package com.miritix.luckydube;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind to it. The reference is weak, so a bound client
 * does not keep a destroyed service alive.
 */
class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so every caller must check.
     */
    final WeakReference<T> reference;

    ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
