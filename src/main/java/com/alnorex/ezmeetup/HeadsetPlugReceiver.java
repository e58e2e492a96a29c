package com.alnorex.ezmeetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ACTION_HEADSET_PLUG: the speaker is off while a headset is plugged in, and on when it is out.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		IAmsipService service = AmsipService.getService();
		if (service == null) {
			return;
		}
		if (intent.getIntExtra("state", 0) == 1) {
			service.setSpeakerModeOff();
		} else {
			service.setSpeakerModeOn();
		}
	}
}
