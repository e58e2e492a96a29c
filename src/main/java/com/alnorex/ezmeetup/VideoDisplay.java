package com.alnorex.ezmeetup;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The surface that the engine renders the far side's video on. A tap sends the single-tap
 * handler a message, a double tap the double-tap handler.
 */
public class VideoDisplay extends SurfaceView {

	private Handler singleHandler = null;
	protected Handler doubleHandler = null;
	private final GestureDetector taps;

	public VideoDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (singleHandler != null) {
					singleHandler.sendEmptyMessage(0);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleHandler != null) {
					doubleHandler.sendEmptyMessage(0);
				}
				return true;
			}
		});
	}

	public void setSingleHandler(Handler handler) {
		singleHandler = handler;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return taps.onTouchEvent(event);
	}
}
