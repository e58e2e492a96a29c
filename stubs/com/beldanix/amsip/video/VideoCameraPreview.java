/*
 * Stand-in for the amsip engine's camera preview view, which cannot be had here: a SurfaceView
 * that shows the camera's preview and hands its frames, in callback buffers, to the given
 * callback.
 */
package com.beldanix.amsip.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

@SuppressWarnings("deprecation")
public class VideoCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera = null;
	private Camera.PreviewCallback callback = null;
	private boolean surfaceReady = false;
	private int userWidth = 0, userHeight = 0;

	public VideoCameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setPreviewCallback(Camera.PreviewCallback callback) {
		this.callback = callback;
	}

	/** Shows this camera's preview here; null lets go of the camera. */
	public void setCamera(Camera camera) {
		this.camera = camera;
		if (camera == null) {
			return;
		}
		if (callback != null) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			int bytes = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
			camera.addCallbackBuffer(new byte[bytes]);
			camera.addCallbackBuffer(new byte[bytes]);
			camera.setPreviewCallbackWithBuffer(callback);
		}
		startPreview();
	}

	public void switchCamera(Camera camera) {
		setCamera(camera);
	}

	private void startPreview() {
		if (camera != null && surfaceReady) {
			try {
				camera.setPreviewDisplay(getHolder());
				camera.startPreview();
			} catch (Exception ignored) {
			}
		}
	}

	public void setHide(boolean hide) {
		setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
	}

	/** A size of 0 by 0 follows the layout. */
	public void setUserSize(int width, int height) {
		userWidth = width;
		userHeight = height;
	}

	public void setRotateValue(int degrees) {
		if (camera != null) {
			camera.setDisplayOrientation(degrees);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (userWidth > 0 && userHeight > 0) {
			setMeasuredDimension(userWidth, userHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
}
