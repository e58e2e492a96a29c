package com.alnorex.ezmeetup;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

/**
 * The surface that the engine renders the content the far side shares on; a double tap toggles
 * full screen through its handler.
 */
public class ContentDisplay extends VideoDisplay {

	public ContentDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDoubleHandler(Handler handler) {
		tapListener.doubleTap = handler;
	}
}
