package com.alnorex.ezmeetup;

import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Hands a tap and a double tap of a display view to their handlers, a message each.
 */
class TapListener extends GestureDetector.SimpleOnGestureListener {

	Handler single = null;
	Handler doubleTap = null;

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (single != null) {
			single.sendEmptyMessage(0);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (doubleTap != null) {
			doubleTap.sendEmptyMessage(0);
		}
		return true;
	}
}
