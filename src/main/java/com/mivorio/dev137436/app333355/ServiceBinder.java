package com.mivorio.dev137436.app333355;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; held weakly so a client cannot keep it alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
