package com.mivorio.dev455392.app967411;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients, which read the service back through serviceRef. The reference is weak
 * so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
