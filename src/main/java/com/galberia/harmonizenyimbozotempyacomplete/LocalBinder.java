/*
 * A Binder for clients in this process: getService returns the service itself.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.os.Binder;

public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
