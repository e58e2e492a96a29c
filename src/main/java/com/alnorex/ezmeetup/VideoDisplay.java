package com.alnorex.ezmeetup;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The surface that the engine renders the far side's video on. A tap sends the single-tap
 * handler a message.
 */
public class VideoDisplay extends SurfaceView {

	protected final TapListener tapListener = new TapListener();
	private final GestureDetector taps;

	public VideoDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		taps = new GestureDetector(context, tapListener);
	}

	public void setSingleHandler(Handler handler) {
		tapListener.single = handler;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return taps.onTouchEvent(event);
	}
}
