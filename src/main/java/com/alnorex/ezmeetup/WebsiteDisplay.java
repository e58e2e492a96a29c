package com.alnorex.ezmeetup;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The web page this side shares. A tap and a double tap reach their handlers as on the video
 * surfaces; the page still gets every touch.
 */
public class WebsiteDisplay extends WebView {

	private final TapListener tapListener = new TapListener();
	private final GestureDetector taps;

	public WebsiteDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		taps = new GestureDetector(context, tapListener);
	}

	public void setSingleHandler(Handler handler) {
		tapListener.single = handler;
	}

	public void setDoubleHandler(Handler handler) {
		tapListener.doubleTap = handler;
	}

	public void setUserAgentString(String userAgent) {
		getSettings().setUserAgentString(userAgent);
	}

	/** Back to the WebView's own user agent. */
	public void defaultUserAgentString() {
		getSettings().setUserAgentString(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		taps.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
