/*
 * Runs the incoming-call screen. It registers with the SIP service, collects the calls the service
 * reports, shows the first pending incoming caller, writes a call-log row and starts a ring
 * timeout that rejects the call with 408. The user answers or declines with the two buttons, the
 * back key, or by sliding a drawn shape across a SurfaceView. Answering answers that call with 200
 * and opens AVerInCallActivity; declining answers it with 603. The call list, the two
 * AlreadyHang/AlreadyAccept guards and the call-log row id are shared between the service
 * callbacks, the touch and click handlers and the timeout.
 */
package com.alnorex.ezmeetup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldanix.amsip.AmsipTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 *	Activity for incoming call (pop-up)
 */
public class PopupActivity extends FragmentActivity implements IAmsipServiceListener, SurfaceHolder.Callback {
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getActivity returns null whenever no popup
	 * instance is alive.
	 */
	private static PopupActivity mPopupActivity = null;
	/**
	 * A "pending incoming" call is one with cid > 0, mState < 2 and mIncomingCall true.
	 * TerminateCall, the slide-answer path, the accept button and the new-call handler all repeat
	 * this filter.
	 */
	private List<AmsipCall> mAmsipCalls = null;
	TextView mTextView;
	TextView mAccountTextView;
	SurfaceView mSurfaceView;
	SurfaceHolder mSurfaceHolder;
	private Drawable mLeftDrawable;
	private Drawable mRightDrawable;
	private ImageView DeclineButton;
	private ImageView AccetpButton;
	static Paint paint = new Paint();
	/**
	 * Width in pixels of each slide shape. The height is overwritten with the surface height in
	 * surfaceCreated.
	 */
	private int mDrawableWidth = 57;
	private int mDrawableHeight = 57;
	/**
	 * The click handlers and the back key check both guards, so the call is declined or accepted
	 * only once.
	 */
	private boolean AlreadyHang = false;
	private boolean AlreadyAccept = false;
	private Handler mHandler = new Handler();
	/**
	 * Row id of the call-log entry inserted for the current incoming call; the accept button uses
	 * it to mark that entry answered.
	 */
	private String CallLogRowID = null;
	
	public static PopupActivity getActivity()
	{
		return mPopupActivity;
	}

	/**
	 * Sets AlreadyHang even when no service or task is available, so later button or back presses
	 * are ignored. It answers only the first pending incoming call with the given SIP code (603
	 * from the user, 408 from the ring timeout) and no media, then calls earlyRelease. If no call
	 * matches, nothing is sent.
	 */
	private void TerminateCall(int code)
	{
		this.AlreadyHang = true;
		IAmsipService _service = AmsipService.getService();
		if (_service != null) {
			AmsipTask _amsipTask = _service.getAmsipTask();
			if (_amsipTask != null) {
				// get current call
				for (AmsipCall _pCall : mAmsipCalls) { 
					if (_pCall.cid <= 0 || _pCall.mState >= 2)
						continue;
					if (!_pCall.mIncomingCall)
						continue;
					_amsipTask.amsessionanswer(_pCall.tid, _pCall.did, code, 0); // (tid,did,code,media)
					AmsipService.getService().earlyRelease();
					return;
				}
			}
		}	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("PopupActivity", "lifecycle // onCreate");
		
		super.onCreate(savedInstanceState);
		
		mPopupActivity = this;
		
		// Wakes the screen, shows the popup above the lock screen and keeps the screen on while
		// ringing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (isTablet(this))
		{
			// Landscape orientation for tablet
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		IntentFilter userunlock = new IntentFilter(Intent.ACTION_USER_PRESENT);
		registerReceiver(unlockdone, userunlock);
				
		// The list exists before the listener is added below, so a call event arriving right after
		// registration has somewhere to go.
		if (mAmsipCalls == null)
			mAmsipCalls = new ArrayList<AmsipCall>();

		setContentView(R.layout.aver_popup_layout);
		mTextView = (TextView) findViewById(R.id.PopupTextView);
		mAccountTextView = (TextView) findViewById(R.id.SipAccountTextView);
		
		mSurfaceView = (SurfaceView) findViewById(R.id.surface_home);
		mSurfaceHolder = mSurfaceView.getHolder();
		// surfaceCreated then draws both shapes in their rest positions.
		mSurfaceHolder.addCallback(this);

		mLeftDrawable = getResources().getDrawable(R.drawable.green_shape);
		mRightDrawable = getResources().getDrawable(R.drawable.red_shape);
		
		DeclineButton = (ImageView) findViewById(R.id.Hang);
		AccetpButton = (ImageView) findViewById(R.id.Answer);
		DeclineButton.setOnClickListener(DeclineListener);
		AccetpButton.setOnClickListener(AcceptListener);
		// slide the green shape to the right edge to answer, the red shape to the left edge to decline
		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			private boolean hook_start = false;
			private boolean hang_start = false;
			private boolean hit_edge = false;

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				// Nothing is drawn and no gesture is tracked until the surface exists.
				if (!surfaceExists) //surfaceExists is used to mark whether surface exist.
					return true;
				Canvas rCanvas;
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						int x = (int) motionEvent.getX();
						if (x < 2 * mDrawableWidth)
							hook_start = true;
						else if (x > -2 * mDrawableWidth + mSurfaceView.getWidth())
							hang_start = true;
						return true;
					case MotionEvent.ACTION_MOVE:
						int x_new = (int) motionEvent.getX();
						// out of edge or beyond destination
						if(hook_start || hang_start) {
							if (hook_start) {
								// An answer slide counts as done once the finger is within two
								// widths of the right edge. On a 600-pixel surface, x_new = 490
								// gives 490 + 114 = 604 > 600.
								if (x_new + 2 * mDrawableWidth > mSurfaceView.getWidth())
									hit_edge = true;
								else
									hit_edge = false;
							}
							else if (hang_start) {
								// A decline slide counts as done once x_new < 114, that is, within
								// two widths of the left edge.
								if (x_new - 2 * mDrawableWidth < 0)
									hit_edge = true;
								else
								hit_edge = false;
							}
							// Clamps the finger position so a shape centered on it stays inside
							// the surface: with width 57, x_new is kept between 28 and surface
							// width minus 28.
							if(x_new - mDrawableWidth/2 < 0)
								x_new = mDrawableWidth / 2;
							if(x_new + mDrawableWidth/2 > mSurfaceView.getWidth())	
								x_new = mSurfaceView.getWidth() - mDrawableWidth / 2;	
							// draw canvas
							if (mSurfaceHolder == null)
								return true;
							rCanvas = mSurfaceHolder.lockCanvas(); //Get canvas.
							if (rCanvas == null)
								return true;
							rCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							// left
							int posx = x_new - mDrawableWidth / 2;
							int posh = 0;
							if(hook_start) {
								mLeftDrawable.setBounds(0, posh, mDrawableWidth + posx, mDrawableHeight + posh);
								mLeftDrawable.draw(rCanvas);
							}
							// right
							if(hang_start) {
								mRightDrawable.setBounds(posx, posh, mSurfaceView.getWidth(), mDrawableHeight + posh);
								mRightDrawable.draw(rCanvas);
							}
							
							mSurfaceHolder.unlockCanvasAndPost(rCanvas);
						}
						return true;
					case MotionEvent.ACTION_UP:
						// A release after reaching the edge answers or declines; any other release
						// resets the gesture and redraws the rest state.
						if(hook_start && hit_edge)
						{
							// answer
							for (AmsipCall _pCall : mAmsipCalls) {
								if (_pCall.cid <= 0 || _pCall.mState >= 2)
									continue;
								if (!_pCall.mIncomingCall)
									continue;
								// Answers with 200 and media 1. The player is stopped and audio
								// switched to in-call mode only when answer returns a non-negative
								// value.
								int i = _pCall.answer(200, 1);
								IAmsipService _service = AmsipService.getService();
								if (_service != null) {
									if (i >= 0) {
										_service.stopPlayer();
										_service.setSpeakerModeOff();
										_service.setAudioInCallMode();
									}
								}
								break;
							}
							
							// The in-call screen is started whether or not a pending call was
							// found; on API 11+ it replaces the existing task.
							Intent intent = new Intent();
							if (Build.VERSION.SDK_INT >= 11)
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.setClass(getApplicationContext(), AVerInCallActivity.class);
							startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							finish();
						}	
						else if(hang_start && hit_edge)
						{
							TerminateCall(603);
							finish();
						}
						else
						{
							// Resets the gesture and redraws the green shape at the left edge and
							// the red one at the right edge, each one shape width wide.
							hook_start = false;
							hang_start = false;
							// draw canvas
							if (mSurfaceHolder == null) 
								return true;
							rCanvas = mSurfaceHolder.lockCanvas(); // Get a canvas for drawing.
							if (rCanvas == null) 
								return true;
							rCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							// left
							int posh = 0;
							mLeftDrawable.setBounds(0, posh, mDrawableWidth + 0, mDrawableHeight + posh);
							mLeftDrawable.draw(rCanvas);
							
							// right
							mRightDrawable.setBounds(-mDrawableWidth + mSurfaceView.getWidth(), posh, mSurfaceView.getWidth(), mDrawableHeight + posh);
							mRightDrawable.draw(rCanvas);
							mSurfaceHolder.unlockCanvasAndPost(rCanvas);
						}
						return true;
					default:
						return false;
				}
			}
        });
		
		// Registered only after the list and views exist, because call events touch both.
		IAmsipService _service = AmsipService.getService();
		if (_service != null)
			_service.addListener(this);
		
		AlreadyHang = false;
		AlreadyAccept = false;
	}
	
	/**
	 * Ring timeout. newAmsipCallEvent schedules it, and onDestroy removes it so it cannot fire
	 * after the popup is gone.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
       public void run() {
          // Reject the call!!!
    	   TerminateCall(408);
		   finish();
       }
    };

	@Override
	public void onResume() {
		super.onResume();
		Log.i("PopupActivity", "lifecycle // onResume");
		AmsipService mAmsipService  = AmsipService.getService();
		if(mAmsipService != null)
		{
		   // If the service flagged the incoming call as cancelled before the popup resumed, the
		   // flag is consumed and the popup closes.
		   if(mAmsipService.bCallInCancel == true)
		   {
			   mAmsipService.bCallInCancel = false;
		       mPopupActivity.finish();
		       Log.d("Robin", "Force to close PopupActivity!!!!");
		   }
		   else
		   {
			   Log.d("Robin", "[PopupActivity] onResume!!!!!"); 
		   }
		}
		else
		   Log.e("Robin", "Error???????");
			
	}
	
	@Override
	public void onPause() {
	   super.onPause();
	   Log.i("PopupActivity", "lifecycle // onPause");
	}

	@Override
	public void onDestroy() {
		mPopupActivity = null;
	    // The timeout is removed first so it cannot call TerminateCall on a closing popup.
	    mHandler.removeCallbacks(mUpdateTimeTask);
		Log.i("PopupActivity", "lifecycle // onDestroy");
		unregisterReceiver(unlockdone);
	    
		IAmsipService _service = AmsipService.getService();
		if (_service != null)
			_service.removeListener(this);
		
		// The listener is removed before the list is dropped, so the service no longer adds calls
		// to it.
		mAmsipCalls.clear();
		mAmsipCalls = null;

		super.onDestroy();
	}

	@Override
	public void onNewAmsipCallEvent(AmsipCall call) { 
		// The service may call this off the UI thread, so only the list update happens here and
		// the view work is posted.
		if (call != null) {
			mAmsipCalls.add(call);
			runOnUiThread(newAmsipCallEvent);
		}
	}
	
	private Runnable newAmsipCallEvent = new Runnable() {
		@SuppressLint("SimpleDateFormat") 
		@Override
		public void run() {
			String tCall = "";

			// Takes the remote URI of the first pending incoming call. With none, nothing is
			// shown, logged or timed.
			for (AmsipCall subCall : mAmsipCalls) {
				if (subCall.cid > 0 && subCall.mState < 2 && subCall.mIncomingCall) {
					tCall = subCall.mRemoteUri;
					break;
				}
			}
			
			if (tCall != "") {
				SharedPreferences tPreferences = PreferenceManager.getDefaultSharedPreferences(PopupActivity.this.getApplicationContext());

				String tSip = tCall.replaceAll("[<>]", ""); // strip angle brackets
				mTextView.setText(tSip);

				String[] tArray = tSip.replace('@', ':').split(":");
				// Call logs
				ContentValues tValues = new ContentValues();
				boolean tIsSignIn = tPreferences.getBoolean("aver_auto_signin", false);
				String tServerIp = tPreferences.getString("aver_register_server", "");
				// The proxy server is compared instead when no registrar is configured.
				if ("".equals(tServerIp))
					tServerIp = tPreferences.getString("aver_proxy_server", "");
				String tHost = (tArray.length > 2) ? tArray[2] : "";
				// The call is tied to the signed-in account only with auto sign-in on and a host
				// equal (ignoring case) to the configured server.
				if (tIsSignIn == true && tArray.length > 2 && tHost.equalsIgnoreCase(tServerIp) == true){
					String tAccountName = tPreferences.getString("aver_account_name", "");
					String tServerId = tPreferences.getString("aver_pref_server_id", "");
					mAccountTextView.setVisibility(View.VISIBLE);
					mAccountTextView.setText(tAccountName);
					//account id for call log
					if(AVerAccountList.SiginAccountRowID != null)
					  tValues.put("CallAccountDB_ID", AVerAccountList.SiginAccountRowID);
					else
					  tValues.put("CallAccountDB_ID", "-1");
					// A user part equal to the stored server id is logged as "#Server" instead of
					// the address.
					if(tArray[1].equalsIgnoreCase(tServerId) == true)
					   tValues.put("CallIP", "#Server");
				    else
				       tValues.put("CallIP", tArray[1]); //call IP
					
				} else { //other IP
					mAccountTextView.setVisibility(View.GONE);
					tValues.put("CallAccountDB_ID", "-1");
					String tIpPort = tHost + ":";
					if (4 <= tArray.length)
						tIpPort += tArray[3];
					else
						tIpPort += "5060";
					tValues.put("CallIP", tIpPort);
				}
				
				String tDate = new SimpleDateFormat("yyyy/MM/dd").format(new Date()); //date
				tValues.put("CallDate", tDate);
				String tTime = new SimpleDateFormat("HH:mm").format(new Date()); //time
				tValues.put("CallTime", tTime);

				// Status "1" is written on insert; the accept button later changes it to "0".
				tValues.put("CallStatus", "1");
			    ContentResolver tResolver = getContentResolver();
			    Uri tUri = tResolver.insert(AVerCallLogTable.CONTENT_URI, tValues);
			    // The row id is the third element of the returned path split on "/": a path like
			    // "/table/12" gives ["", "table", "12"] and so "12".
			    CallLogRowID = tUri.getPath().split("/")[2];
			    
				// Timer
				String string = tPreferences.getString("key_ringer_duration", "40");
				long tDelay = 40000;
				try { tDelay = (Integer.valueOf(string) * 1000); } catch (Exception execption) { }
				if (tDelay < 10000 /*10 secs*/) { tDelay = 10000; } else if (tDelay > 180000 /*3 mins*/) { tDelay = 180000; }
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, tDelay);
			}
		}
	};
	
	boolean surfaceExists = false;
	
	/**
	 * Sets unlock_has_been_done on the first user-present broadcast after the popup opens; later
	 * broadcasts change nothing.
	 */
	BroadcastReceiver unlockdone = new BroadcastReceiver() {
		public static final String present = "android.intent.action.USER_PRESENT";

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(present)) {
				if ( !unlock_has_been_done)
				{
					Log.v("PopupActivity", "dismiss user present - sending to back");
					unlock_has_been_done = true;
				}
			}
		}
	};


	public boolean unlock_has_been_done = false;

	@Override
	public void onRemoveAmsipCallEvent(AmsipCall call) {
		// Runs on the UI thread so list changes do not race the UI handlers. The popup closes once
		// its last tracked call is removed.
		runOnUiThread(
				new Runnable() {

					@Override
					public void run() {
						if (call != null) {
							mAmsipCalls.remove(call);
							if(mAmsipCalls.size() == 0)
								finish();
						}
					}

				});
	}
	
	@Override
	public void onStatusAmsipCallEvent(AmsipCall call) { }
	
	@Override
	public void onRegistrationEvent(int rid, String remote_uri, int code, String reason) { }
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) { 
		// Touch handling checks this flag before drawing; surfaceDestroyed clears it again.
		surfaceExists = true; 
		if (mSurfaceHolder != null) {
			Canvas rCanvas = mSurfaceHolder.lockCanvas(); //Get a canvas for drawing.
			if (rCanvas != null) {
				rCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// left
				mDrawableHeight = mSurfaceView.getHeight();
				int posh = 0;
				mLeftDrawable.setBounds(0, posh, mDrawableWidth + 0, mDrawableHeight + posh);
				mLeftDrawable.draw(rCanvas);
				// right
				mRightDrawable.setBounds(-mDrawableWidth + mSurfaceView.getWidth(), posh, mSurfaceView.getWidth(), mDrawableHeight + posh);
				mRightDrawable.draw(rCanvas);
				mSurfaceHolder.unlockCanvasAndPost(rCanvas);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) { surfaceExists = false; }
	/**
	 * Declines only if the call is not already handled, and also closes an open in-call screen.
	 */
	private View.OnClickListener DeclineListener = new View.OnClickListener()
	{

	    public void onClick(View v)
	    {
	    	if(AlreadyHang == false && AlreadyAccept == false)
	    	{	
	    		TerminateCall(603);	
	    		finish();
	    		AVerInCallActivity mAVerInCallActivity =  AVerInCallActivity.getActivity();
	    		if(mAVerInCallActivity != null)
	    			mAVerInCallActivity.finish();
	    	}
	    }
	};
	
	private View.OnClickListener AcceptListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
						
			// Ignored once the call is handled, or while an in-call or call-end screen is open.
			if(AlreadyAccept == true || AlreadyHang == true || AVerInCallActivity.getActivity() != null 
					|| AVerCallEndActivity.getActivity() != null)
			{
				 		Log.d("Robin", "[Popup]CallEnd != null");
			    		return;
			}
										
			for (AmsipCall _pCall : mAmsipCalls) { 
				if (_pCall.cid <= 0 || _pCall.mState >= 2)
						continue;
						if (!_pCall.mIncomingCall)
							continue;
				// Set before answering so a second tap cannot answer again.
				AlreadyAccept = true;		
				int i = _pCall.answer(200, 1);

				Log.i("Quinn", "AcceptListener  startbfcpcallproc() ");
				_pCall.startbfcpcallproc();
				_pCall.getAudioOnlyFlag();
				IAmsipService _service = AmsipService.getService();
					if (_service != null)
					{
						if (i >= 0) {
							_service.stopPlayer(); 
							_service.setSpeakerModeOff();
							_service.setAudioInCallMode();
						}
					}
					// mark the call log entry as answered
					ContentResolver cr = getContentResolver();
				    // Marks the call-log row written in newAmsipCallEvent as answered.
				    Uri uri = Uri.parse(AVerCallLogTable.CONTENT_URI + "/" + CallLogRowID);
				    ContentValues values = new ContentValues();
					values.put("CallStatus", "0");					
				    cr.update(uri, values, null, null);						    
					Intent intent =new Intent();

					intent.setClass(getApplicationContext(), AVerInCallActivity.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            startActivity(intent);
					// Only the first pending call is answered. The popup finishes below even when
					// none matched.
					break;
	        				
			}
			
			finish();
		}	
    };
   
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back acts like the decline button and is always consumed, so it never leaves the
            // popup through the default handling.
            case KeyEvent.KEYCODE_BACK:
            	if(AlreadyHang == false && AlreadyAccept == false)
    	    	{	
    	    		TerminateCall(603);	
    	    		finish();
    	    		AVerInCallActivity mAVerInCallActivity =  AVerInCallActivity.getActivity();
    	    		if(mAVerInCallActivity != null)
    	    			mAVerInCallActivity.finish();
    	    	}
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * True when the screen-size bits of screenLayout are LARGE or bigger.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }  
}
