package com.valdelio.lgurayolaofln;

import android.os.Binder;

/**
 * Binder through which a bound client gets the service back.
 *
 * @param <T> the service's class.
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
