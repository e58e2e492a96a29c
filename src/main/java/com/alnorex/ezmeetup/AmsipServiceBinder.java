package com.alnorex.ezmeetup;

import android.os.Binder;

/**
 * Hands the running AmsipService to a client that binds it.
 */
public class AmsipServiceBinder extends Binder {
	private final AmsipService service;

	AmsipServiceBinder(AmsipService service) {
		this.service = service;
	}

	public AmsipService getService() {
		return service;
	}
}
