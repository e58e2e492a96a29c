package com.alnorex.ezmeetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

/**
 * The call in progress: far side and state, and hang-up. Once the call is established the video
 * screen opens; when the call ends, the end screen shows.
 */
public class AVerInCallActivity extends Activity implements IAmsipServiceListener {

	private static AVerInCallActivity activity = null;
	/** The duration shown on the end screen. */
	public static String duration_time = "00:00";

	private AmsipCall currentCall = null;
	private boolean alreadyHang = false;
	private TextView state;

	/** A message whose obj is a text shows the end screen with it. */
	public Handler message = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof String) {
				showEnd((String) msg.obj);
			}
		}
	};

	public static AVerInCallActivity getActivity() {
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		duration_time = "00:00";
		setContentView(R.layout.aver_incall_layout);
		state = (TextView) findViewById(R.id.TextView_calling);
		findViewById(R.id.Button_Hang).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hang();
				showEnd(getString(R.string.call_ended));
			}
		});
		IAmsipService service = AmsipService.getService();
		if (service != null) {
			service.addListener(this);
			if (currentCall == null) { // its call ended before this screen opened
				alreadyHang = true;
				showEnd(getString(R.string.call_ended));
			}
		}
	}

	@Override
	protected void onDestroy() {
		IAmsipService service = AmsipService.getService();
		if (service != null) {
			service.removeListener(this);
		}
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	public AmsipCall getCurrentCall() {
		return currentCall;
	}

	public boolean get_AlreadyHang() {
		return alreadyHang;
	}

	/** Ends the current call, once. */
	public void hang() {
		if (alreadyHang) {
			return;
		}
		alreadyHang = true;
		if (currentCall != null) {
			currentCall.stop();
		}
		IAmsipService service = AmsipService.getService();
		if (service != null) {
			service.earlyRelease();
		}
	}

	/** The proximity sensor is a device; this screen holds none of it. */
	public void turnOffProximitySensor() {
	}

	/** The video screen of this call, if open, records its duration, stops its checks and closes. */
	private void showEnd(String text) {
		InVideoCallActivity video = InVideoCallActivity.getActivity();
		if (video != null) {
			video.stopCallDurationTimer();
			video.stopDetectConnect();
			video.finish();
		}
		startActivity(new Intent(this, AVerCallEndActivity.class).putExtra("text", text).putExtra("duration", duration_time));
		finish();
	}

	private void show(AmsipCall call) {
		state.setText(call.mRemoteUri + "\n" + getString(call.mState == 2 ? R.string.state_established : R.string.aver_calling));
	}

	@Override
	public void onNewAmsipCallEvent(final AmsipCall call) {
		if (currentCall == null) {
			currentCall = call;
			onStatusAmsipCallEvent(call);
		}
	}

	@Override
	public void onRemoveAmsipCallEvent(AmsipCall call) {
	}

	@Override
	public void onStatusAmsipCallEvent(AmsipCall call) {
		if (call != currentCall) {
			return;
		}
		show(call);
		if (call.mState == 2) {
			call.startbfcpcallproc();
			call.getAudioOnlyFlag();
			startActivity(new Intent(this, InVideoCallActivity.class)
					.putExtra("did", call.did).putExtra("OpenCamera", true)
					.putExtra("frontCamera", true).putExtra("MicOn", true));
		} else if (call.mState >= 3 && !alreadyHang) {
			alreadyHang = true;
			showEnd(getString(R.string.call_ended));
		}
	}

	@Override
	public void onRegistrationEvent(int rid, String remote_uri, int code, String reason) {
	}
}
