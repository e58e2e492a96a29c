/*
 * Displays the end text and the call duration that arrive as intent extras, then finishes itself
 * two seconds later; a static reference lets other code reach the open screen.
 */
package com.alnorex.ezmeetup;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

/**
 * Shows why the call ended and how long it lasted, then closes.
 */
public class AVerCallEndActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points here, so an older screen
	 * being destroyed cannot clear a newer one.
	 */
	private static AVerCallEndActivity activity = null;
	private final Handler handler = new Handler();

	public static AVerCallEndActivity getActivity() {
		return activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.aver_endcall_layout);
		((TextView) findViewById(R.id.TextView_call_ended)).setText(getIntent().getStringExtra("text"));
		((TextView) findViewById(R.id.TextView_callTime)).setText(getIntent().getStringExtra("duration"));
		// 2000 ms after creation the screen closes itself.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}
}
