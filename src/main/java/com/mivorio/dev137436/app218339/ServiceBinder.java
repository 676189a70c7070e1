package com.mivorio.dev137436.app218339;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process: the client takes the service itself from
 * {@link #serviceRef}.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        // Weak, so the binder does not keep the service alive; get() returns null once the service
        // has been collected.
        serviceRef = new WeakReference<>(service);
    }
}
