package com.brivoro.KpopSongRedVelvet;

import android.os.Binder;

/**
 * Hands a bound caller in the same process the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    /**
     * The object itself is returned, so this works only within one process.
     */
    public T getService() {
        return this.service;
    }
}
