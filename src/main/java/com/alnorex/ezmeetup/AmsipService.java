package com.alnorex.ezmeetup;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.beldanix.amsip.AmsipTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the SIP layer while the application lives: starting the service starts the layer and
 * registers the signed-in account; the layer's events reach every listener and the account list.
 */
public class AmsipService extends Service implements IAmsipService, AmsipTask.EventListener {

	private static AmsipService instance = null;

	public int CPUnum = Runtime.getRuntime().availableProcessors();
	/** The bandwidth chosen for the current network type is the 64 kbps audio-only entry. */
	public boolean b64kbps = false;
	/** The caller cancelled an incoming call before it was answered. */
	public boolean bCallInCancel = false;

	private final List<IAmsipServiceListener> listeners = new CopyOnWriteArrayList<IAmsipServiceListener>();
	private final List<AmsipCall> calls = new CopyOnWriteArrayList<AmsipCall>();
	private final Handler ui = new Handler(Looper.getMainLooper());
	private AmsipTask task = null;

	public static AmsipService getService() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		StartAmsipLayer();
	}

	@Override
	public void onDestroy() {
		StopAmsipLayer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AmsipServiceBinder(this);
	}

	/** A new listener is handed the calls in progress. */
	@Override
	public void addListener(IAmsipServiceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			for (AmsipCall call : calls) {
				listener.onNewAmsipCallEvent(call);
			}
		}
	}

	@Override
	public void removeListener(IAmsipServiceListener listener) {
		listeners.remove(listener);
	}

	@Override
	public AmsipTask getAmsipTask() {
		return task;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	private static int port(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 5060;
		}
	}

	/**
	 * Signed in, the engine listens on the account's port and transport and registers the account;
	 * otherwise it listens on the direct-call port for IP calls.
	 */
	@Override
	public synchronized void StartAmsipLayer() {
		SharedPreferences p = preferences();
		boolean signedIn = p.getBoolean("aver_auto_signin", false);
		NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean wifi = network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
		b64kbps = "64".equals(p.getString(wifi ? "aver_bandwidth_wifi" : "aver_bandwidth_3g", ""));
		if (signedIn) {
			task = AmsipTask.start(p.getString("aver_transport_protocol", "UDP"), port(p.getString("aver_sip_port", "5060")),
					p.getString("aver_proxy_server", ""), this);
		} else {
			task = AmsipTask.start(p.getString("aver_transport_protocol_directcall", "UDP"),
					port(p.getString("aver_sip_port_directcall", "5060")), null, this);
		}
		if (task == null) {
			ui.post(new Runnable() {
				public void run() {
					showPortOccupied();
				}
			});
		} else if (signedIn) {
			task.register(p.getString("aver_username", ""), p.getString("aver_password", ""),
					p.getString("aver_register_server", ""), 3600);
		}
	}

	private void showPortOccupied() {
		AVerAccountList accounts = AVerAccountList.mAVerAccountList;
		AVerCallLogList logs = AVerCallLogList.mAVerCallLogList;
		if (accounts != null && accounts.isResumed()) {
			accounts.ShowPortOccupiedAlertDialog();
		} else if (logs != null && logs.isResumed()) {
			logs.ShowPortOccupiedAlertDialog();
		}
	}

	@Override
	public synchronized void StopAmsipLayer() {
		if (task != null) {
			task.unregister();
			task.close();
			task = null;
		}
	}

	@Override
	public void restartNetworkDetection() {
		StopAmsipLayer();
		StartAmsipLayer();
	}

	// The engine's events are handled on the main thread, so listeners may touch their views.

	@Override
	public void onRegistration(final int rid, final String remoteUri, final int code, final String reason) {
		ui.post(new Runnable() {
			public void run() {
				registration(rid, remoteUri, code, reason);
			}
		});
	}

	@Override
	public void onIncomingCall(final int id, final String remoteUri, final String displayName) {
		ui.post(new Runnable() {
			public void run() {
				incomingCall(id, remoteUri, displayName);
			}
		});
	}

	@Override
	public void onCallAnswer(final int id, final int code, final String reason) {
		ui.post(new Runnable() {
			public void run() {
				callAnswer(id, code);
			}
		});
	}

	@Override
	public void onCallClosed(final int id) {
		ui.post(new Runnable() {
			public void run() {
				callClosed(id);
			}
		});
	}

	private void registration(int rid, String remoteUri, int code, String reason) {
		for (IAmsipServiceListener l : listeners) {
			l.onRegistrationEvent(rid, remoteUri, code, reason);
		}
		AVerAccountList accounts = AVerAccountList.mAVerAccountList;
		if (accounts != null) {
			Message m = accounts.message.obtainMessage();
			if (code >= 200 && code < 300) {
				accounts.setServerID(preferences().getString("aver_pref_server_id", ""));
				m.arg1 = 0;
			} else {
				m.arg1 = 1;
				m.obj = code + " " + reason;
			}
			m.sendToTarget();
		}
	}

	/**
	 * A server id or number is called at the register server when signed in; a host[:port], or
	 * any target when not signed in, is called directly.
	 */
	@Override
	public void initiateOutgoingCall(String target) {
		if (task == null || target == null || target.length() == 0) {
			return;
		}
		SharedPreferences p = preferences();
		boolean signedIn = p.getBoolean("aver_auto_signin", false);
		String to = target.replaceFirst("^sips?:", ""); // a call history row holds the far side's SIP URI
		if (signedIn && !to.contains("@") && !to.contains(".") && !to.contains(":")) {
			to = to + "@" + p.getString("aver_register_server", "");
		}
		int id = task.amsessionstart(to);
		if (id < 0) {
			return;
		}
		AmsipCall call = new AmsipCall();
		call.tid = call.did = call.cid = id;
		call.mRemoteUri = "sip:" + to;
		calls.add(call);

		ContentValues values = new ContentValues();
		values.put("CallAccountDB_ID", signedIn ? AVerAccountList.SiginAccountRowID : "-1");
		values.put("CallIP", target);
		Date now = new Date();
		values.put("CallDate", new SimpleDateFormat("yyyy/MM/dd").format(now));
		values.put("CallTime", new SimpleDateFormat("HH:mm").format(now));
		values.put("CallStatus", "2");
		getContentResolver().insert(AVerCallLogTable.CONTENT_URI, values);

		for (IAmsipServiceListener l : listeners) {
			l.onNewAmsipCallEvent(call);
		}
		startActivity(new Intent(this, AVerInCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private AmsipCall call(int id) {
		for (AmsipCall call : calls) {
			if (call.cid == id) {
				return call;
			}
		}
		return null;
	}

	/** An incoming call rings and the popup shows it. */
	private void incomingCall(int id, String remoteUri, String displayName) {
		AmsipCall call = new AmsipCall();
		call.tid = call.did = call.cid = id;
		call.mIncomingCall = true;
		call.mRemoteUri = remoteUri;
		call.mDisplayName = displayName;
		calls.add(call);
		call.answer(180, 0);
		bCallInCancel = false;
		for (IAmsipServiceListener l : listeners) {
			l.onNewAmsipCallEvent(call);
		}
		startActivity(new Intent(this, PopupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private void callAnswer(int id, int code) {
		AmsipCall call = call(id);
		if (call == null) {
			return;
		}
		if (code < 200) {
			call.mState = 1;
		} else if (code < 300) {
			call.mState = 2;
			call.established_date = android.os.SystemClock.elapsedRealtime();
		} else {
			call.mState = 3;
		}
		for (IAmsipServiceListener l : listeners) {
			l.onStatusAmsipCallEvent(call);
		}
		if (call.mState == 3) {
			earlyRelease();
		}
	}

	/** The far side hung up or cancelled: the call ends and is released. */
	private void callClosed(int id) {
		AmsipCall call = call(id);
		if (call == null) {
			return;
		}
		if (call.mState == 2) {
			call.end_date = new Date().getTime();
		} else if (call.mIncomingCall) {
			bCallInCancel = true;
			call.description = getString(R.string.missed_call);
		}
		call.mState = 3;
		for (IAmsipServiceListener l : listeners) {
			l.onStatusAmsipCallEvent(call);
		}
		earlyRelease();
	}

	/**
	 * Releases every ended call, and every call the engine no longer holds (refused): listeners
	 * are told, the call goes into the history, the ringing stops, audio goes back to normal.
	 */
	@Override
	public void earlyRelease() {
		for (AmsipCall call : calls) {
			if (call.mState >= 3 || task == null || !task.amsessionexists(call.did)) {
				call.mState = Math.max(call.mState, 3);
				calls.remove(call);
				CallLogDB history = new CallLogDB(this).open();
				history.insertCallLog(call);
				history.close();
				for (IAmsipServiceListener l : listeners) {
					l.onRemoveAmsipCallEvent(call);
				}
			}
		}
		if (calls.isEmpty()) {
			stopPlayer();
			setAudioNormalMode();
		}
	}

	private AudioManager audio() {
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	/** Ringing and ringback are the engine's sound device; nothing plays here. */
	@Override
	public void stopPlayer() {
	}

	@Override
	public void setSpeakerModeOn() {
		audio().setSpeakerphoneOn(true);
	}

	@Override
	public void setSpeakerModeOff() {
		audio().setSpeakerphoneOn(false);
	}

	@Override
	public void setAudioInCallMode() {
		audio().setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	@Override
	public void setAudioNormalMode() {
		audio().setMode(AudioManager.MODE_NORMAL);
	}
}
