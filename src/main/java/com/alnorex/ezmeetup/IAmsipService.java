/*
 * Declares what screens and receivers ask of the SIP layer: adding and removing listeners,
 * starting and stopping the engine, placing calls, releasing ended calls, and audio routing.
 * AmsipService implements it.
 */
package com.alnorex.ezmeetup;

import com.beldanix.amsip.AmsipTask;

/**
 * What the screens ask of the SIP layer.
 */
public interface IAmsipService {
	public void addListener(IAmsipServiceListener listener);

	public void removeListener(IAmsipServiceListener listener);

	public void StartAmsipLayer();

	public void StopAmsipLayer();

	public AmsipTask getAmsipTask();

	public void initiateOutgoingCall(String target);

	public void earlyRelease();

	public void stopPlayer();

	public void setSpeakerModeOn();

	public void setSpeakerModeOff();

	public void setAudioInCallMode();

	public void setAudioNormalMode();

	public void restartNetworkDetection();
}
