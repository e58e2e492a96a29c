/*
 * Shows the startup splash and decides where the app goes next. On every launch it turns auto
 * sign-in off, resets the signed-in account row and, if the SIP service is not running, starts and
 * binds it and listens for its registration events. The splash exits through exitSplash after a
 * timer, a tap or a 2xx registration, whichever comes first. That exit either stops the service
 * when the SIP task reports a global failure or opens PageActivity.
 */
package com.alnorex.ezmeetup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import com.beldanix.amsip.AmsipTask;

/*
 *	Splash screen shown at startup
 */
public class SplashActivity extends Activity implements IAmsipServiceListener {

	SharedPreferences mConfiguration;
	
	/**
	 * Used only when the service was not already running; otherwise the exit is posted with no
	 * delay.
	 */
	protected int _splashTime = 3000; // time to display the splash screen in ms
	protected Handler _exitHandler = null;
	protected Runnable _exitRunnable = null;
	
	private ServiceConnection connection;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("SplashActivity", "lifecycle // onCreate");
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.aver_splash_layout);

		// With false, the XML defaults are applied only if they were not applied before, so
		// existing user settings stay.
		PreferenceManager.setDefaultValues(this.getApplicationContext(), R.xml.aver_pref_config, false); // apply defaults without re-reading
		mConfiguration = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()); // get preference
		SharedPreferences.Editor pref = mConfiguration.edit();
		// disable auto signin
		pref.putBoolean("aver_auto_signin", false);
		pref.commit();
		AVerAccountList.SiginAccountRowID = "-1";
		
		if (isTablet(this))
		{
			// Landscape orientation for tablet
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		//Apply exit delayer
		_exitRunnable = new Runnable() {
			@Override
			public void run() {
				exitSplash();
			}
		};
		_exitHandler = new Handler();
		
		IAmsipService _service = AmsipService.getService();
		if (_service != null) {
			// exit quickly
			_exitHandler.postDelayed(_exitRunnable, 0);
		} else {
			// apply timer
			_exitHandler.postDelayed(_exitRunnable, _splashTime);
			
			Intent intent = new Intent(this, AmsipService.class);
			startService(intent);
			
			// The connection is created only when this activity started the service, so onDestroy
			// unbinds only in that case.
			connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					Log.i("AmsipService", "Connected!");
					IAmsipService _service = ((AmsipServiceBinder)service).getService();
					// Registering as a listener lets a successful registration end the splash
					// early.
					_service.addListener(SplashActivity.this);
			    }

			    @Override
			    public void onServiceDisconnected(ComponentName name) {
			    	Log.i("AmsipService", "Disconnected!");
					
			    }
			};
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Override
	public void onDestroy() {
		Log.i("SplashActivity", "lifecycle // onDestroy");

		super.onDestroy();
		
		// Removes the listener, cancels the pending exit and unbinds, so no callback reaches a
		// destroyed splash.
		IAmsipService _service = AmsipService.getService();
		if (_service != null) {
			_service.removeListener(this);
		}
		_exitHandler.removeCallbacks(_exitRunnable);
		
		if (connection != null) {
			unbindService(connection);
			connection = null;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap cancels the timer and exits at once.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			_exitHandler.removeCallbacks(_exitRunnable);
			exitSplash();
		}
		return true;
	}
	
	private void exitSplash() {
		Log.i("SplashActivity", "lifecycle // exitSplash");
		// Both exits finish first, so a later tap or registration answer leaves at once.
		if (isFinishing())
			return;
		//Stop the service if AmsipTask reports a failure,
		//otherwise show PageActivity
		AmsipTask amsipTask = AmsipTask.getAmsipTask();
		// With a task present and a nonzero global failure, the service is stopped and no page
		// opens. A null task falls through to PageActivity.
		if(amsipTask != null && AmsipTask.global_failure != 0) { // initialization failed
			finish();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(getApplicationContext(), AmsipService.class);
			stopService(intent);
		}
		else {
			finish();
			Intent intent =new Intent(); 
			intent.setClass(this, PageActivity.class); 
			startActivity(intent);
		}
	}

	@Override
	public void onNewAmsipCallEvent(AmsipCall call) { }

	@Override
	public void onRemoveAmsipCallEvent(AmsipCall call) { }

	@Override
	public void onStatusAmsipCallEvent(AmsipCall call) { }
	
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

	@Override
	public void onRegistrationEvent(int rid, String remote_uri, final int code, String reason) {
		// Posted to the UI thread because the service may report from another thread. Only 2xx
		// codes end the splash; other codes leave the timer running.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (code >= 200 && code < 300) {
					_exitHandler.removeCallbacks(_exitRunnable);
					exitSplash();
				}
			}
		});
		
	}
}
