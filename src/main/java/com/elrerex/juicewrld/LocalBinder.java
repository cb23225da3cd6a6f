package com.elrerex.juicewrld;

import android.os.Binder;

/**
 * Hands a service to a client bound from the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
