package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.os.Binder;

/**
 * Binder handing a local service to the components bound to it.
 */
public class ServiceBinder<S> extends Binder {
	private final S service;

	public ServiceBinder(S service) {
		this.service = service;
	}

	/**
	 * This returns the same instance that was given, so all bound callers share it.
	 */
	public S getService() {
		return service;
	}
}
