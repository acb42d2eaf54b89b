/*
 * Wraps a service object in a Binder so that its onBind can return it. A client in the same
 * process casts the IBinder it receives back to ServiceBinder and calls getService.
 */
package com.welnovia.djkopidangdutviralremix;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
