package com.alnorex.ezmeetup;

/**
 * Receives the SIP layer's call and registration events from AmsipService, on the engine's
 * thread.
 */
public interface IAmsipServiceListener {
	public void onNewAmsipCallEvent(AmsipCall call);

	public void onRemoveAmsipCallEvent(AmsipCall call);

	public void onStatusAmsipCallEvent(AmsipCall call);

	public void onRegistrationEvent(int rid, String remote_uri, int code, String reason);
}
