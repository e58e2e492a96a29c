/*
 * Stand-in for the amsip engine's per-device video orientation table, which cannot be had here:
 * the rotations the user chose are kept in the given preferences, by screen orientation and
 * camera, and are 0 until one is chosen.
 */
package com.beldanix.amsip;

import android.content.SharedPreferences;

public class VideoOrientationCompatibility {

	private final SharedPreferences preferences;

	public VideoOrientationCompatibility(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	private static String key(String what, int requestedOrientation, boolean frontCamera) {
		return "video_" + what + "_rotation_" + requestedOrientation + (frontCamera ? "_front" : "_back");
	}

	public Integer getDisplayRotation(int requestedOrientation, boolean frontCamera) {
		return preferences.getInt(key("display", requestedOrientation, frontCamera), 0);
	}

	public void setDisplayRotation(int requestedOrientation, boolean frontCamera, Integer value) {
		preferences.edit().putInt(key("display", requestedOrientation, frontCamera), value).commit();
	}

	public Integer getImageRotation(int requestedOrientation, boolean frontCamera) {
		return preferences.getInt(key("image", requestedOrientation, frontCamera), 0);
	}

	public void setImageRotation(int requestedOrientation, boolean frontCamera, Integer value) {
		preferences.edit().putInt(key("image", requestedOrientation, frontCamera), value).commit();
	}
}
