/*
 * Runs the in-call video screen. It opens a camera, copies each preview frame into a pooled buffer
 * and passes it through a Handler to a background poster thread, which streams the raw YUV bytes
 * over a local loopback socket; audio-only calls send a resource image instead. A timer that fires
 * once a second hides the control box and status banners, polls the signalling task for connection
 * loss and floor-token changes, and switches between a full-screen remote layout and a split
 * content-sharing layout. While this side shares content, snapshots of the capture area (a photo,
 * a web page captured through MediaProjection, or annotations) go to a poster object. Call order
 * matters: onCreate builds views and threads, onResume opens the camera and schedules a reopen
 * after 3 s, onPause stops the poster and releases the camera, and onDestroy quits the looper
 * threads and unregisters listeners.
 */
package com.alnorex.ezmeetup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import com.beldanix.amsip.VideoOrientationCompatibility;
import com.beldanix.amsip.video.VideoCameraPreview;
import com.alnorex.canvas.CanvasController;
import com.alnorex.canvas.CanvasView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class InVideoCallActivity extends Activity implements IAmsipServiceListener{
    /**
     * Background thread with its own Looper that receives preview frames as messages and writes
     * them to the socket. It holds the activity only through a weak reference. The activity knows
     * the thread is ready once imagePosterHandler becomes non-null.
     */
    static class AsyncImagePoster extends Thread {
        final WeakReference<InVideoCallActivity> myWeakRef;

        public AsyncImagePoster(InVideoCallActivity activity) {
            myWeakRef = new WeakReference<InVideoCallActivity>(activity);
        }

        @Override
        public void run()
        {
            Log.d(TAG, "AsyncImagePoster.getId()=" + this.getId());

        	// The resource image is read once into a 1 MiB buffer and wrapped as a 640x480 YUY2
        	// YuvImage, and only its byte array is kept for the audio-only branch. A failed or
        	// short read leaves the rest of the buffer zero-filled, and a null stream is caught
        	// and only logged.
        	if(bytesStaticImage == null){
        		byte[] buffer=new byte[1024*1024];
		    	try{
		    		is.read(buffer);
				}
				catch (Exception e){
					e.printStackTrace();
				}
		    	yuvImage = new YuvImage(buffer, ImageFormat.YUY2, 640, 480, null);
		    	bytesStaticImage = yuvImage.getYuvData();
        	}

    		// The Looper must be prepared before the Handler is built so the handler binds to this
    		// thread. asyncImageLooper is stored so onPause and onDestroy can quit this loop from
    		// the UI thread.
    		Looper.prepare();
    		asyncImageLooper = Looper.myLooper();

            final AsyncImagePoster self = this;
            final InVideoCallActivity activity = myWeakRef.get();
            // Publishing the handler is what lets the preview callback start sending frames. Until
            // this assignment, every frame is handed straight back to the camera.
            activity.imagePosterHandler = new ImageHandler() {
                @Override
                public void handleMessage(Message msg)
                {
                	// A stop request takes effect only when the next frame message arrives: the
                	// socket is closed here and the loop quits, so the message's pool object is
                	// not returned.
                	if(mRemoteVideoSender == null || !imagePosterRunning) {
                		self.releaseressource();
						Looper.myLooper().quit();
						return;
                	}

                	// The pooled frame buffer filled by the preview callback. It must reach
                	// available_object again, or the callback finds the pool empty and drops every
                	// later frame.
                	AsyncImageObject lAsyncImageObject = (AsyncImageObject) msg.obj;

                	try {
                        // Every frame is preceded by the four bytes of bSize, followed by the
                        // pixel bytes chosen by the branches below.
                        mRemoteVideoSenderStream.write(bSize);
                		int len;
                		if(!activity.b64kbps){
	                		// Code 6 writes the luma plane (y_stride*height bytes) first, then
	                		// chroma. uv_stride rounds half the width up to a multiple of 16:
	                		// width 176 gives (88+15)&~15 = 96 and width 640 gives 320. On each
	                		// pass the inner loop writes uv_stride - y_stride/2 further bytes (8
	                		// and 0 in those examples), and zoff then advances by a full y_stride.
	                		if (msg.what == 6){
	                			final int y_stride = msg.arg1;
	                			final int uv_stride = (y_stride / 2 + 15) & ~15;
	                			final int y_size = y_stride * msg.arg2;
	                			final int uv_size = uv_stride * msg.arg2 / 2;
	
	                			int zoff = 0;
	                			// crcb is 1.5 times the luma size. For 640x480 it is 460800, which
	                			// matches the NV21 frame length computed in the preview callback.
	                			final int crcb = (3 * y_size)/2;
	                			int i;
	                			for (i = 0; i < y_size ; i++) {
	                			    	mRemoteVideoSenderStream.write(lAsyncImageObject.data[i]);
	                			}
	                			i = 0;
	                			while (i < uv_size) {
	    				                   mRemoteVideoSenderStream.write(lAsyncImageObject.data[zoff+y_size+i]);
	                                               i++;
	                				for (int j = 0; j < uv_stride - y_stride / 2 ; j++) {
	                				           mRemoteVideoSenderStream.write(lAsyncImageObject.data[zoff+crcb+i]);
	                				    i++;
	                				}
	                			    	zoff += y_stride;
	                			}
	                		}
	                		else if (msg.what == 8){
	                			final int y_stride = msg.arg1;
	                			final int uv_stride = (y_stride / 2 + 15) & ~15;
	                			final int y_size = y_stride * msg.arg2;
	                			final int uv_size = uv_stride * msg.arg2 / 2;
	
	                			int zoff = 0;
	                			final int crcb = (3 * y_size)/2;
	                			int i;
	                			for (i = 0; i < y_size ; i++) {
	                			    	mRemoteVideoSenderStream.write(lAsyncImageObject.data[i]);
	                			}
	                			i = 0;
	                			while (i < uv_size) {
	                			   // As in the variant below, chroma bytes past the end of the
	                			   // frame are skipped rather than ending the poster thread.
	    				                   if(lAsyncImageObject.data.length > zoff+crcb+i+1) mRemoteVideoSenderStream.write(lAsyncImageObject.data[zoff+crcb+i+1]);
	                                               i++;
	                				for (int j = 0; j < uv_stride - y_stride / 2 ; j++) {
	                				           if(lAsyncImageObject.data.length > zoff+crcb+i-1) mRemoteVideoSenderStream.write(lAsyncImageObject.data[zoff+crcb+i-1]);
	                				    i++;
	                				}
	                			    	zoff += y_stride;
	                			}
	                		}
	                		else if (msg.what == 9){
	                			final int y_stride = msg.arg1;
	                			final int uv_stride = (y_stride / 2 + 15) & ~15;
	                			final int y_size = y_stride * msg.arg2;
	                			final int uv_size = uv_stride * msg.arg2 / 2;
	
	                			int zoff = 0;
	                			final int crcb = (3 * y_size)/2;
	                			int i;
	                			for (i = 0; i < y_size ; i++) {
	                			    	mRemoteVideoSenderStream.write(lAsyncImageObject.data[i]);
	                			}
	                			i = 0;
	                			while (i < uv_size) {
	                                			   len = zoff+crcb+i;
	                                			   if(lAsyncImageObject.data.length > len){
	                                                                  mRemoteVideoSenderStream.write(lAsyncImageObject.data[len]);
	                                			   }
	                                               i++;
	                				for (int j = 0; j < uv_stride - y_stride / 2 ; j++) {
	                				    len = zoff+crcb+i;
	                				    if(lAsyncImageObject.data.length > len){
	                				           mRemoteVideoSenderStream.write(lAsyncImageObject.data[len]);
	                				    }
	                				    i++;
	                				}
	                			    	zoff += y_stride;
	                			}
	                		}
	                	}
	                	else if(activity.b64kbps){
		                	final int y_size = 640 * 480;
		                	final int uv_size = y_size / 2;		 
		                	final int crcb = y_size;
		                	int i = 0;
		                		mRemoteVideoSenderStream.write(bytesStaticImage, 0, crcb);
		                	i = 0;
		                	while(i < uv_size){
		                		// Traced with these sizes, the loop makes one pass. len is 614400
		                		// and len3 is 460800, so both guards come out negative (460800 -
		                		// 614400 and 384000 - 460800), and i then jumps past uv_size.
		                		len = i + crcb + y_size;
		                		if((y_size / 2 + y_size )-len >= 1)
		                			mRemoteVideoSenderStream.write(bytesStaticImage, len, y_size / 2);
		                		int len3 = i + (y_size / 2) + crcb;
				                if(len > crcb && ((uv_size / 2) + crcb)-len3 >= 1)
				                    mRemoteVideoSenderStream.write(bytesStaticImage, crcb + i, uv_size / 2);
		                		i+=uv_size;
		                	}
                		}
	                	// Whichever branch ran, the object goes back to the pool so the preview
	                	// callback can reuse it. A full queue only makes offer return false, which
	                	// is logged.
	                	if (msg.what == 8){
	                		if(!activity.available_object.offer(lAsyncImageObject)) Log.e(TAG, "available_object.offer // bug");
	                	} else {
		                	if(!activity.available_object.offer((AsyncImageObject) msg.obj)) Log.i(TAG, "available_object.offer // bug");
		                	}
	                	activity.mStat_nb_outgoing_image++;
                	}catch(IOException e){
						if(!activity.available_object.offer((AsyncImageObject) msg.obj)) Log.i(TAG, "available_object.offer // newtry");
                        e.printStackTrace();

                        mRemoteVideoSender = null;
                        mRemoteVideoSenderStream = null;
                    	self.releaseressource();
						Looper.myLooper().quit();
						return;
                    }
                }
            };
            // Set before connecting. If the connection fails, mRemoteVideoSender is null while
            // this flag is true, so the first frame message takes the stop path above.
            imagePosterRunning = true;

            this.connect();

            // Blocks until the looper is quit, either by the handler above or by onPause or
            // onDestroy.
            Looper.loop();
        }

        /**
         * Socket state is used by the poster thread and by releaseressource, which onPause also
         * calls from the UI thread.
         */
        OutputStream mRemoteVideoSenderStream = null;
        Socket mRemoteVideoSender = null;
        boolean imagePosterRunning = false;
        /**
         * Four-byte prefix written before every frame. releaseressource sets it to null.
         */
        byte[] bSize = new byte[4];
        /**
         * Per-thread copy of the resource image. Each new poster reads it again from the static
         * stream is, which onResume reopens after onPause clears it.
         */
        byte[] bytesStaticImage = null;
		YuvImage yuvImage = null;

        /**
         * Only lowers a flag. The thread acts on it when it handles its next message, or when
         * onPause quits its looper.
         */
        public void stopthread() {
        	imagePosterRunning = false;
        }

        /**
         * Closes the socket and drops the activity reference and the buffers. It can run on the
         * poster thread (stop and error paths) or on the UI thread (onPause).
         */
        public void releaseressource() {
        	if(mRemoteVideoSender != null) {
        		try {
					mRemoteVideoSender.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        		mRemoteVideoSender=null;
        	}

            // Clearing the weak reference keeps this thread from holding the activity after
            // release.
            myWeakRef.clear();
			bytesStaticImage = null;

            bSize = null;
        }

        /**
         * Opens the loopback connection to port 5676 once, then takes its output stream. On any
         * failure both socket fields end up null, which the handler treats as a stop signal.
         */
        final void connect() {
	        if(mRemoteVideoSender == null) {

	        	try {
					mRemoteVideoSender = new Socket(InetAddress.getByName ("127.0.0.1"), 5676);
				} catch (IOException e1) {
					e1.printStackTrace();
					mRemoteVideoSender = null;
				}
	        }

	        if(mRemoteVideoSender != null && mRemoteVideoSender != null) {
	            try {
	                mRemoteVideoSenderStream = mRemoteVideoSender.getOutputStream();
	            } catch(IOException io) {
                    io.printStackTrace();
	                mRemoteVideoSenderStream = null;
                    try {
                        mRemoteVideoSender.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mRemoteVideoSender = null;
	            }
	        }
        }
    }

    /**
     * Handler subtype used for imagePosterHandler. The poster thread supplies handleMessage
     * through an anonymous subclass.
     */
    static class ImageHandler extends Handler {};

	/**
	 * Floor-token ids compared with getbfcptokenid() in detectConnect: SLAVE_ID switches to
	 * received content, MASTER_ID starts posting local content, and NONE_ID returns to the normal
	 * layout. MASTER_ID is also used as the remote view's id.
	 */
	public static final int MASTER_ID = 1;
	public static final int SLAVE_ID = 0;
	public static final int NONE_ID = -1;

    /**
     * View types held in viewType. Values from CONTENT_VIEW (16) upward select the split layout in
     * showLayout, and values from PHOTO_VIEW upward are the local content that timer500 posts.
     */
    public static final int NONE_VIEW = 0;
    public static final int CONTENT_VIEW = 16;
    public static final int PHOTO_VIEW = 256;
    public static final int WEBSITE1_VIEW = 512;
    public static final int WEBSITE2_VIEW = 1024;
    public static final int WEBSITE3_VIEW = 2048;

    /**
     * Pending-selection markers kept in viewType while a picker or the capture-permission screen
     * is open. They stay below 16, so the normal layout is kept meanwhile, and loadWebsite maps
     * each website marker to its view value.
     */
    public static final int PHOTO_INTENT = 1;
    public static final int WEBSITE1_INTENT = 2;
    public static final int WEBSITE2_INTENT = 4;
    public static final int WEBSITE3_INTENT = 8;

    /**
     * Request codes that onActivityResult uses to tell the photo picker from the screen-capture
     * permission result.
     */
    public static final int SELECT_PHOTO = 100;
    public static final int CAPTURE_SCREEN = 200;

    /**
     * Y offset used to move views off screen instead of changing their visibility.
     */
    public static final int HIDE_POSITION = 10000;
    /**
     * Milliseconds that the start and end banners stay visible before timer1000 hides them.
     */
    public static final int BFCP_MESSAGE_TIME = 3000;

    public static final String TAG = "InVideoCallActivity";
    public static final String CAPTURE_NAME = "InVideoCallActivity_Capture";
    public static final String TEACHING_CLOSE = "InVideoCallActivity.TeachingClose";
    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy.
     */
    private static InVideoCallActivity mInVideoCallActivity = null;
    public static InVideoCallActivity getActivity()
	{
		return mInVideoCallActivity;
	}

    private SharedPreferences mSP;
    private SharedPreferences.Editor mEditor;

	private Thread notifyThread;
	/**
	 * UI thread priority saved in onResume and restored in onPause.
	 */
	private int oldpriority=Process.THREAD_PRIORITY_DISPLAY;
	/**
	 * Dialog id from the launching intent, -1 when there are no extras. onCreate restarts audio
	 * only when it is above 0, and onStatusAmsipCallEvent matches calls against it.
	 */
	private int did=-1;

	/**
	 * Camera-off state. While true, showViewCamera moves the local preview off screen.
	 */
	boolean mPrivacy=false;
	private Chronometer mChronometer_duration;
	private boolean speaker_mode = true;
	private boolean bCloseCamera = false;
	/**
	 * True for an audio-only call. It disables the camera controls, makes FindFrontFacingCamera
	 * return null, and makes the poster send the resource image.
	 */
	private boolean b64kbps = false;

	// For Camera.FindFrontFacingCamera() 
	static boolean useFrontFacingCamera = true;

	// for onPreviewFrame
	int mCurrentLength;
    /**
     * Preview geometry filled by the first frame after resetCameraFormat. A width of 0 means it
     * must be read again from the camera parameters.
     */
    int mCurrentFormat;
    int mCurrentWidth;
    int mCurrentHeight;
    int numberOfCameras;
    int frontFacingCameraId;


    /**
     * Posts reStartCamera once, 3 s after each onResume. onPause removes it.
     */
    private Handler reStartCameraHandler=new Handler();
    Camera mCamera;
    VideoOrientationCompatibility videoOrientationCompatibility;
    AsyncImagePoster imagePoster;
    ImageHandler imagePosterHandler=null;
    /**
     * Pool of frame buffers shared by the preview callback (poll) and the poster thread (offer).
     * It has capacity 2 and holds one object.
     */
    BlockingQueue<AsyncImageObject> available_object;
    /**
     * Frame counter, reset in onCreate and onResume. Both the preview callback and the poster
     * thread increment it.
     */
    private int mStat_nb_outgoing_image=0;
    /**
     * Static stream for the resource image. It is opened in onCreate and onResume, set to null in
     * onPause, and read by the poster thread.
     */
    static InputStream is = null;
    /**
     * True while the user has hidden the local preview with the picture-in-picture button.
     */
    private Boolean hideLoacl = false;
    /**
     * Consecutive one-second polls with a failed connection check. At 30 the call ends, and a
     * negative value (set by stopDetectConnect) stops timer1000 from rescheduling.
     */
    private int nDisconnect = 0;
    /**
     * Frame counter used only on SDK 4 or lower to thin out frames.
     */
    int drop=0;

    /**
     * Runs for each camera preview frame. When a pool object is free it hands the frame to the
     * poster, and otherwise drops it. On SDK 8 and above every exit with non-null data gives the
     * buffer back to the camera, so preview keeps running.
     */
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback(){
        @Override
        public void onPreviewFrame(byte[] data, Camera camera)  {
        	// Measure the camera FPS while the stored value is below 30
        	if(AmsipService.getService().CPUnum > 1){
        		// Measures the camera rate on multi-core devices while the stored local_fps is
        		// below 30. The first frame only sets prevTime, frames 1 to 200 add up their
        		// instant rates, and at frame 200 the mean is snapped to 30, 25, 20, 15, 10 or 7.
        		// A mean of 26.4 snaps to 25.
        		if(mSP.getFloat("local_fps", 0.0f) < 30.0f && count_previewcallback <= 200){
                	curTime = System.currentTimeMillis();
                   	deltaTime = curTime - prevTime;
                   	if (deltaTime != 0)
                   		aproxFps = 1000.0 / deltaTime;
                   	prevTime = curTime;
                   	// When deltaTime is 0, aproxFps keeps its previous value and that value is
                   	// added again.
                   	if(count_previewcallback > 0 && count_previewcallback <= 200){
                   		meanFps += aproxFps;
                   		if(count_previewcallback % 200 == 0){
                       		meanFps = meanFps / 200.0f;

                       		if(meanFps >= 28){
                       			meanFps = 30;
                       		} else if(meanFps >= 23){
                       			meanFps = 25;
                       		} else if(meanFps >= 18){
                       			meanFps = 20;
                       		} else if(meanFps >= 13){
                       			meanFps = 15;
                       		}  else if(meanFps >= 8){
                       			meanFps = 10;
                       		} else {
                       			meanFps = 7;
                       		}

                       		// The snapped rate is stored only when it is higher than the stored
                       		// one, so local_fps never decreases here. After frame 200 the counter
                       		// stops at 201, and measuring stays off until onCreate resets it.
                       		if(mSP.getFloat("local_fps", 0.0f) < meanFps){
                       			mEditor.putFloat("local_fps", meanFps);
                    			mEditor.commit();
                    			Log.i("Marlo", "Camera real meanFps = " + meanFps);
                       		}
                       	}
                   	}

                  	count_previewcallback++;
                }
        	}

            // Very old platforms pass on only every 15th frame (drop values 15, 30, ...) and
            // discard the rest.
            if(Build.VERSION.SDK_INT <= 4) {
            	drop++;
            	if(drop%15 != 0)
            	{
            		if(Build.VERSION.SDK_INT>=8) camera.addCallbackBuffer(data);
            		return;
            	}
            }

			if (data == null) {
				Log.i(TAG, "Empty data provided");
				return;
			}

			// Logged every 100 frames as a rough send-rate check.
			mStat_nb_outgoing_image++;
			if(mStat_nb_outgoing_image % 100 == 0){
				Log.i(TAG, "stat: nb_outgoing_image="+mStat_nb_outgoing_image);
			}

            // Geometry is read once per camera open. A failure to read the parameters skips the
            // frame and leaves width 0, so the next frame tries again.
            if(mCurrentWidth == 0){
				try{
					Camera.Parameters mParameters = camera.getParameters();
					Camera.Size mCurrentSize=mParameters.getPreviewSize();
					mCurrentWidth = mCurrentSize.width;
					mCurrentHeight = mCurrentSize.height;
					mCurrentFormat = mParameters.getPreviewFormat();
				}catch(Exception e){
					Log.i(TAG, "camera is most probably in a wrong state");
					if(Build.VERSION.SDK_INT >= 8) camera.addCallbackBuffer(data);
					return;
				}
				// Only NV21 is accepted. Any other format resets all four fields, so every frame
				// is rejected and retried until the format changes.
				if(mCurrentFormat != ImageFormat.NV21) {
					mCurrentWidth = 0;
					mCurrentHeight = 0;
					mCurrentFormat = 0;
					mCurrentLength = 0;

					if(Build.VERSION.SDK_INT >= 8) camera.addCallbackBuffer(data);
					return;
				}
				// Frame length is width*height*bitsPerPixel/8: 640x480 NV21 at 12 bits gives
				// 460800 bytes. On SDK 8+ the bit count is looked up through reflection, and older
				// platforms assume 12 bits. If reflection fails, mCurrentLength stays 0 and frames
				// are copied as empty arrays.
				if(Build.VERSION.SDK_INT>=8) {
					try {
						Class<?> cameraClass = Class.forName("android.graphics.ImageFormat");
						Method getBitsPerPixelMethod = cameraClass.getMethod("getBitsPerPixel",int.class);
						if(getBitsPerPixelMethod != null){
							mCurrentLength = mCurrentWidth*mCurrentHeight*((Integer)getBitsPerPixelMethod.invoke(null, mCurrentFormat)).intValue()/8;
						}
					} catch (ClassNotFoundException e) {
						Log.e(TAG, "ClassNotFoundException"+e.getLocalizedMessage());
					} catch (NoSuchMethodException e) {
						Log.e(TAG, "NoSuchMethodException"+e.getLocalizedMessage());
					} catch (IllegalAccessException e) {
						Log.e(TAG, "IllegalAccessException"+e.getLocalizedMessage());
					} catch (InvocationTargetException e) {
						Log.e(TAG, "InvocationTargetException"+e.getLocalizedMessage());
					} catch (SecurityException e) {
						Log.e(TAG, "SecurityException"+e.getLocalizedMessage());
					}
				} else {
					mCurrentLength = mCurrentWidth*mCurrentHeight*12/8;
				}
			}
			// The poster thread and its pool are created lazily with one object, so only one frame
			// is in flight at a time. onPause clears imagePoster, so each resume creates a new
			// thread and a new pool.
			if (imagePoster == null) {
				available_object = new ArrayBlockingQueue<AsyncImageObject>(2);
				AsyncImageObject obj = new AsyncImageObject();
				boolean added = available_object.add(obj);
				if (!added)
					Log.e(TAG, "available_object.add failure");
				imagePoster = new AsyncImagePoster(InVideoCallActivity.this);
				imagePoster.start();
			}

      		// The poster publishes its handler only after its Looper is ready, so the first frames
      		// after start are returned unused.
      		if(imagePosterHandler == null) {
       			if(android.os.Build.VERSION.SDK_INT>=8) camera.addCallbackBuffer(data);
       			return;
      		}

			// poll does not block. An empty pool means the poster still holds the previous frame,
			// so this one is dropped.
			AsyncImageObject lAsyncImageObject = available_object.poll();
			if (lAsyncImageObject == null) {
				Log.e(TAG, "available_object is empty?");
				if(Build.VERSION.SDK_INT>=8) camera.addCallbackBuffer(data);
				return;
			}
			try {
				// update_image throws when data is shorter than mCurrentLength. The object is then
				// put back so the pool is not drained.
				lAsyncImageObject.update_image(data, mCurrentLength);
			} catch (Exception e) {
				Log.e(TAG, "Failed to copy data into lAsyncImageObject -- Exception:"+e.getMessage());
				if(!available_object.offer(lAsyncImageObject)) Log.i(TAG, "available_object.offer // bug");
				if(Build.VERSION.SDK_INT>=8) camera.addCallbackBuffer(data);
				return;
			}

      		// what selects the chroma layout the poster writes: 8 for SDK 4 or lower and for NV21,
      		// 9 for NV21 on one named device model, and 6 for YUY2. Any other case leaves what at
      		// 0, and the poster then writes only the prefix.
      		Message m = Message.obtain();
      		if(android.os.Build.VERSION.SDK_INT <= 4) {
      			m.what = 8;
      		} else if(mCurrentFormat == ImageFormat.NV21){
      			if(Build.MODEL.equalsIgnoreCase("Titanium")){
      				m.what = 9;
      			} else {
      				m.what = 8;
      			}
      		} else if(mCurrentFormat == ImageFormat.YUY2){
      			m.what = 6;
      		}

      		// arg1 and arg2 carry width and height. The poster uses width as the luma stride.
      		m.arg1 = mCurrentWidth;
      		m.arg2 = mCurrentHeight;
      		m.obj = lAsyncImageObject;

      		imagePosterHandler.sendMessage(m);

      		// The buffer is returned right after queuing. The copy made by update_image is what
      		// the poster reads, so the camera can refill this one.
      		if(Build.VERSION.SDK_INT>=8) camera.addCallbackBuffer(data);
        }
    };

    /**
     * Returns 0 when neither camera feature is declared. Otherwise it returns 1, unless reflection
     * on SDK 9+ reports the real count. Reflection errors are logged and leave the count at 1.
     */
    private int GingerBread_getNumberOfCamerasMethod() {
    	PackageManager pm = this.getPackageManager();
    	if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
    		return 0;
    	}

    	int numberOfCameras = 1;
    	if(Build.VERSION.SDK_INT >= 9) {
	    	try {
	            Class<?> cameraClass = Class.forName("android.hardware.Camera");
	            Method getNumberOfCamerasMethod = cameraClass.getMethod("getNumberOfCameras");
	            if(getNumberOfCamerasMethod != null){
	            	numberOfCameras = ((Integer)getNumberOfCamerasMethod.invoke(null, null)).intValue();
	            }
	         } catch (ClassNotFoundException e) {
	             Log.e(TAG, "ClassNotFoundException"+e.getLocalizedMessage());
	         } catch (NoSuchMethodException e) {
	             Log.e(TAG, "NoSuchMethodException"+e.getLocalizedMessage());
	         } catch (IllegalAccessException e) {
	             Log.e(TAG, "IllegalAccessException"+e.getLocalizedMessage());
	         } catch (InvocationTargetException e) {
	        	 Log.e(TAG, "InvocationTargetException"+e.getLocalizedMessage());
	         } catch (SecurityException e) {
	        	 Log.e(TAG, "SecurityException"+e.getLocalizedMessage());
	         }
    	}
        return numberOfCameras;
    }

    /**
     * Returns the first index whose facing field is 1, or index 0 when only one camera exists. It
     * returns -1 when there is no camera feature, on SDK below 9, or on any reflection error.
     * numberOfCameras must be set first because it bounds the loop.
     */
    private int GingerBread_getFrontFacingCameraId(){
    	PackageManager pm = this.getPackageManager();
    	if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
    		return -1;
    	}

    	if(android.os.Build.VERSION.SDK_INT >= 9){
	    	try {
	            Class<?> cameraClass = Class.forName("android.hardware.Camera");
	            Class<?> cameraInfoClass = null;
	            Object cameraInfo = null;
	            Field field = null;

	            cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
	            if(cameraInfoClass != null) {
	            	cameraInfo = cameraInfoClass.newInstance();
	            }

	            if(cameraInfo != null) {
	            	field = cameraInfo.getClass().getField("facing");
	            }

	            Method getCameraInfoMethod = cameraClass.getMethod("getCameraInfo", int.class, cameraInfoClass);
	            if(getCameraInfoMethod != null && cameraInfoClass != null && field != null) {
	            	for(int camIdx = 0; camIdx < numberOfCameras; camIdx++) {
	            		getCameraInfoMethod.invoke(null, camIdx, cameraInfo);
	            		int facing = field.getInt(cameraInfo);
	            		if(facing ==1 || numberOfCameras == 1){
	            			try {
	            				Method cameraOpenMethod = cameraClass.getMethod("open", int.class);
	            		         if(cameraOpenMethod != null) {
	            		        	 return camIdx;
	            		        }
	            			}catch(RuntimeException e) {
	            				Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
	            			}
	            		}
	            	}
	            }
	        } catch (ClassNotFoundException e) {
	            Log.e(TAG, "ClassNotFoundException"+e.getLocalizedMessage());
	        } catch (NoSuchMethodException e) {
	            Log.e(TAG, "NoSuchMethodException"+e.getLocalizedMessage());
	        } catch (NoSuchFieldException e) {
	            Log.e(TAG, "NoSuchFieldException"+e.getLocalizedMessage());
	        } catch (IllegalAccessException e) {
	            Log.e(TAG, "IllegalAccessException"+e.getLocalizedMessage());
	        } catch (InvocationTargetException e) {
	        	Log.e(TAG, "InvocationTargetException"+e.getLocalizedMessage());
	        } catch (InstantiationException e) {
	        	Log.e(TAG, "InstantiationException"+e.getLocalizedMessage());
	        } catch (SecurityException e) {
	        	Log.e(TAG, "SecurityException"+e.getLocalizedMessage());
	        }
    	}
    	// Also reached when no camera reports facing 1 and there is more than one camera.
    	return -1;
    }

    /**
     * Opens the camera with the given index through reflection on SDK 9+. It then sets the display
     * rotation from videoOrientationCompatibility, passing whether the index is the front camera.
     * Returns null below SDK 9 or on any failure.
     */
    private Camera GingerBread_openCamera(int cameraId){
    	PackageManager pm = this.getPackageManager();
    	if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
    		return null;
    	}

    	Camera camera = null;
    	if(android.os.Build.VERSION.SDK_INT >= 9) {
	    	try {
	            Class<?> cameraClass = Class.forName("android.hardware.Camera");

	            try {
		            Method cameraOpenMethod = cameraClass.getMethod("open", int.class);
		            if(cameraOpenMethod != null) {
		            	camera = (Camera) cameraOpenMethod.invoke(null /* because method is static */, cameraId);
		            	// initialise the display orientation AFTER having "opened" the corresponding camera
		            }

		            // The rotation can only be applied to an opened camera, so a failed open skips
		            // it and returns null.
		            if(camera != null) {
		            	Method cameraSetDisplayOrientationMethod = cameraClass.getMethod("setDisplayOrientation", int.class);
		            	if(cameraSetDisplayOrientationMethod != null) {
		            		Integer rotation = videoOrientationCompatibility.getDisplayRotation(getRequestedOrientation(), frontFacingCameraId == cameraId);
		            		cameraSetDisplayOrientationMethod.invoke(camera  /* because method is not static */, rotation);
						}
					}
	            }catch(RuntimeException e) {
					Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
				}
	         } catch (ClassNotFoundException e) {
	             Log.e(TAG, "ClassNotFoundException"+e.getLocalizedMessage());
	         } catch (NoSuchMethodException e) {
	             Log.e(TAG, "NoSuchMethodException"+e.getLocalizedMessage());
	         } catch (IllegalAccessException e) {
	             Log.e(TAG, "IllegalAccessException"+e.getLocalizedMessage());
	         } catch (InvocationTargetException e) {
	        	 Log.e(TAG, "InvocationTargetException"+e.getLocalizedMessage());
	         } catch (SecurityException e) {
	        	 Log.e(TAG, "SecurityException"+e.getLocalizedMessage());
	         }
    	}
        return camera;
    }

    /**
     * Chooses and opens a camera. It returns null for audio-only calls and when no camera is
     * present. On SDK 9+ a front request opens frontFacingCameraId and any other request opens
     * (frontFacingCameraId + 1) % numberOfCameras; for example, front id 1 with 2 cameras gives 0.
     * Older platforms try device-specific classes through reflection, then fall back to
     * Camera.open().
     */
    private Camera FindFrontFacingCamera() {
    	if(b64kbps){
    		return null;
    	}

    	PackageManager pm = this.getPackageManager();
    	// Below SDK 9 only the general camera feature is checked, because the front-camera feature
    	// flag is checked only from SDK 9 on.
    	if(numberOfCameras < 1 || (Build.VERSION.SDK_INT>=9?(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)):!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)))
    	{
    		return null;
    	}

    	Camera mCamera = null;
        if(useFrontFacingCamera) {
        	if(android.os.Build.VERSION.SDK_INT >= 9) {
        		return GingerBread_openCamera(frontFacingCameraId);
        	}
        	// Each device-specific front-camera class is tried in turn. Any exception leaves
        	// mCamera null so the next attempt runs.
        	try {
        		// HTC Support
          	  	Class<?> clazz = Class.forName("android.hardware.HtcFrontFacingCamera");
          	  	Method mFrontFacingCameraGetCamera = clazz.getDeclaredMethod("getCamera", null);
				mCamera = (Camera) mFrontFacingCameraGetCamera.invoke(null, null);
				Log.i(TAG, "camera selected: android.hardware.HtcFrontFacingCamera");
			} catch (Exception e) {
				mCamera = null;
			}

        	if(mCamera == null)
        	{
        		try{
					Class<?> clazz = Class.forName("com.sprint.hardware.twinCamDevice.FrontFacingCamera");
					Method mFrontFacingCameraGetCamera = clazz.getDeclaredMethod("getFrontFacingCamera", null);
					if(mFrontFacingCameraGetCamera != null) {
						mCamera = (Camera) mFrontFacingCameraGetCamera.invoke(null, null);
						Log.i(TAG, "camera selected: com.sprint.hardware.twinCamDevice.FrontFacingCamera");
					}
        		} catch (Exception e) {
        			mCamera = null;
        		}
        	}

        	if(mCamera == null)
        	{
        		try{
					Class<?> clazz = Class.forName("android.hardware.CameraSlave");
					Method mFrontFacingCameraGetCamera = clazz.getDeclaredMethod("open", null);
					if(mFrontFacingCameraGetCamera != null) {
						mCamera = (Camera) mFrontFacingCameraGetCamera.invoke(null, null);
						Log.i(TAG, "camera selected: android.hardware.CameraSlave");
					}
        		} catch (Exception e) {
        			mCamera = null;
        		}
        	}
        }

        try {
        if(mCamera == null)
        {
        	// Back camera, or no front camera found: on SDK 9+ the index after the front one is
        	// opened, with no fallback if that fails.
        	if(android.os.Build.VERSION.SDK_INT >= 9) {
        		return GingerBread_openCamera((frontFacingCameraId+1)%numberOfCameras);
        	}

    		// Default Camera
    		mCamera = Camera.open();
            // After opening the default camera on older platforms, front selection is tried
            // through a reflective switch method. Failing that, devices whose names start with
            // certain prefixes get a camera-id parameter.
            if(useFrontFacingCamera)
            {
            	Method lDualCameraSwitchMethod;
            	try {
	            	Class<?> cameraClass = Class.forName("android.hardware.Camera");
	            	lDualCameraSwitchMethod = cameraClass.getMethod("DualCameraSwitch", int.class);
            	} catch (Exception exception) {
            		lDualCameraSwitchMethod = null;
            	}

            	if(lDualCameraSwitchMethod != null) {
					lDualCameraSwitchMethod.invoke(mCamera, 1);
					Log.i(TAG, "camera selected: android.hardware.Camera");
				}
            	else if(Build.DEVICE.toUpperCase(Locale.US).startsWith("GT-") || Build.DEVICE.toUpperCase(Locale.US).startsWith("SHW-"))
            	{
            		Camera.Parameters parameters = mCamera.getParameters();
            		parameters.set("camera-id", 2);
            		mCamera.setParameters(parameters);
            		Log.i(TAG, "camera selected: camera-id 2 as parameter");
            	}
            }
        }
        } catch (Exception exception) {
        	exception.printStackTrace();
        	// Any failure while switching releases the half-set-up camera so it is not left open,
        	// and null is returned.
        	if(mCamera != null) {
        		mCamera.release();
        	}
        	mCamera = null;
        }
        return mCamera;
    }

    /**
     * timer500 posts content snapshots every 500 ms while sharing, and timer1000 drives the
     * once-a-second housekeeping. onDestroy removes both.
     */
    private Handler timer500Handler = new Handler();
    private Handler timer1000Handler = new Handler();


    /**
     * Static, so onPause and onDestroy can quit whichever poster loop is current.
     */
    private static Looper asyncImageLooper;

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Published first, so that callers of getActivity() see this instance while it is being
        // set up.
        mInVideoCallActivity = this;
        did=-1;

        Log.i(TAG, "lifecycle // onCreate");

        useFrontFacingCamera = true;
		// The frame-rate measurement restarts with each new activity instance.
		prevTime = 0;
		count_previewcallback = 0;
		meanFps = 0;
		// "settings" stores local_fps and the teaching-overlay flag.
		mSP = getSharedPreferences("settings", 0);
		mEditor = mSP.edit();

		// Requires AVerInCallActivity to exist and to have a current call. b64kbps becomes true
		// when the service's b64kbps flag is set or the call is audio-only.
		AmsipCall tAC = AVerInCallActivity.getActivity().getCurrentCall();
		b64kbps = AmsipService.getService().b64kbps || tAC.mAudioOnly;
		mStat_nb_outgoing_image=0;
		String path = "res/drawable/nocameraimage_yuv.yuv";
    	is = getClassLoader().getResourceAsStream(path);
 		SharedPreferences mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	// Stored orientation values other than portrait or landscape are replaced by -1. The
    	// activity then follows the sensor whatever was stored.
    	int video_orientation = mConfiguration.getInt("key_video_orientation", -1);

    	if(video_orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && video_orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
    		// don't use non-portrait/non-landscape values
    		video_orientation = -1;
    	}

 		if(video_orientation == -1 && (Build.DEVICE.toUpperCase(Locale.US).startsWith("GT-I9000") || Build.DEVICE.toUpperCase(Locale.US).startsWith("SHW-M110S"))){
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
 		videoOrientationCompatibility = new VideoOrientationCompatibility(mConfiguration);

    	if(getIntent().getExtras() != null) {
            Bundle bundle=getIntent().getExtras();
    		did=bundle.getInt("did");
    	}

    	 // Window features must be requested before setContentView, so this call comes first.
    	 requestWindowFeature(Window.FEATURE_PROGRESS);
         Window w = getWindow();
         if((w.getAttributes().flags&WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
        	 w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         }
         setContentView(R.layout.video_camera);
         
         Resources tResources = getResources();
         // The status bar height is subtracted from the display height in every layout
         // calculation. It is 0 when the platform resource is missing.
         int tSBH_Id = tResources.getIdentifier("status_bar_height", "dimen", "android");
         if(tSBH_Id != 0)
         {
         	 statusHeight = tResources.getDimensionPixelSize(tSBH_Id);
         } else {
        	 statusHeight = 0;
         }
         
         // Any previous media thread is joined first. The new thread runs a Looper for
         // virtual-display and ImageReader callbacks, and because mediaHandler is assigned on that
         // thread it may still be null right after start().
         mediaManager = (MediaProjectionManager)getSystemService(Context.MEDIA_PROJECTION_SERVICE);
         killMediaThread();
         mediaThread = new Thread() {
        	 public void run() {
        		 Log.d(TAG, "mediaThread.getId()=" + mediaThread.getId());

             	 Looper.prepare();
             	 mediaLooper = Looper.myLooper();

             	 mediaHandler = new Handler();
             	 Looper.loop();
        	 }
         };
         mediaThread.start();
         
         viewCamera = (VideoCameraPreview) findViewById(R.id.camera_preview);
         viewCamera.setHide(false);
         viewCamera.setOnClickListener(viewCameraListener);

         viewRemote = (VideoDisplay) findViewById(R.id.RemoteView);
         viewRemote.setSingleHandler(boxHandler);
         
         viewSlave = (ContentDisplay) findViewById(R.id.ContentSlave);
         viewSlave.setSingleHandler(boxHandler);
         viewSlave.setDoubleHandler(fullHandler);

         viewPhoto = (PhotoDisplay) findViewById(R.id.PhotoView);
         viewPhoto.setSingleHandler(boxHandler);
         viewPhoto.setDoubleHandler(fullHandler);
         viewPhoto.setFlingHandler(pageHandler);

         viewWebsite = (WebsiteDisplay) findViewById(R.id.WebsiteView);
         viewWebsite.setSingleHandler(boxHandler);
         viewWebsite.setDoubleHandler(fullHandler);
         viewWebsite.setWebViewClient(viewWebsiteWVC);
         viewWebsite.setWebChromeClient(viewWebsiteWCC);

         // The annotation canvas is sized to the full width and the height minus the status bar,
         // and starts with a red freehand pen 10 wide.
         viewDraw = (CanvasView) findViewById(R.id.DrawView);
         DisplayMetrics tDM = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(tDM);
         int tWidth = tDM.widthPixels;
     	 int tHeight = tDM.heightPixels - statusHeight;
     	 Rect tRect = new Rect(0, 0, tWidth, tHeight);
     	 viewDraw.curController.allocateCanvasModel(tRect, "annotationCanvas");
     	 viewDraw.curController.setColor(Color.RED);
     	 viewDraw.curController.setToolWidth(CanvasController.Tool.FREEHAND, 10.0f);
     	 viewDraw.curController.switchToTool(CanvasController.Tool.FREEHAND);
     	 viewDraw.setOnTouchListener(viewDrawListener);

         viewRemote.setId(MASTER_ID);
         
         RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)viewRemote.getLayoutParams();
         
         mChronometer_duration = (Chronometer) findViewById(R.id.Chronometer_duration);
         
         viewRemote.setLayoutParams(params);

         // Clearing the format before the callback is attached makes the first frame read fresh
         // geometry.
         resetCameraFormat();
         viewCamera.setPreviewCallback(mPreviewCallback);
         
         // The camera count must be known before the front index is searched, because the search
         // loop is bounded by it.
         numberOfCameras = GingerBread_getNumberOfCamerasMethod();
         frontFacingCameraId = GingerBread_getFrontFacingCameraId();
         Log.e("camera numberOfCameras = "+ numberOfCameras , "frontFacingCameraId = "+ frontFacingCameraId);
         
         processViews();
         processController();

         // Starts the once-a-second loop that also polls the floor token and connection.
         timer1000Handler.postDelayed(timer1000, 1000);
         
		IAmsipService _service = AmsipService.getService();
		if(_service != null) {
			// For a real dialog id, audio is restarted with the speaker on and the microphone
			// unmuted.
			if(did > 0) {
				_service.setSpeakerModeOn();
				AudioInput.restart=true;
				AudioOutput.restart=true;
				AudioInput.stop=false;
				AmsipCall pCall = AVerInCallActivity.getActivity().getCurrentCall();
				if(pCall != null)
				{
     				pCall.mMuted = false;
	                }
				AudioInput.muted=false;

			}
		}

		if(_service != null)
		{
			_service.addListener(this);
		}
		
		// Unregistered in onDestroy.
		registerHeadsetPlugReceiver();
		intit();

		 // Created here, but enabled only in onResume and disabled in onPause.
		 orientationCallback = new OrientationChangeCallback(this, SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Looks up every control. The teaching overlay stays hidden once the user has closed it, as
	 * recorded by TEACHING_CLOSE = 1.
	 */
	private void processViews()
	{
		MicBtn = (ImageView) findViewById(R.id.Mic);
		HangBtn = (ImageView) findViewById(R.id.Hang);
		OffCameraBtn = (ImageView) findViewById(R.id.OffCamera);
		txtPhotoIdx = (TextView) findViewById(R.id.PhotoIndexText);
		txtStartBfcp = (TextView) findViewById(R.id.StartBfcpText);
		txtEndBfcp = (TextView) findViewById(R.id.EndBfcpText);
		editUrl = (EditText) findViewById(R.id.UrlEdit);
		btnViewCamera = (ImageView) findViewById(R.id.ViewCamera);
		btnTeachingClose = (ImageView) findViewById(R.id.TeachingClose);
		btnShareBfcp = (ImageView) findViewById(R.id.ShareBfcp);
		btnBackPage = (ImageView) findViewById(R.id.BackPage);
		btnForwardPage = (ImageView) findViewById(R.id.ForwardPage);
		btnReloadPage = (ImageView) findViewById(R.id.ReloadPage);
		btnPaintOnOff = (ImageButton) findViewById(R.id.PaintOnOff);
		btnPen = (ImageButton) findViewById(R.id.Pen);
		btnPen.setSelected(true);
		btnHighlighter = (ImageButton) findViewById(R.id.Highlighter);
		btnDrawColor = (ImageButton) findViewById(R.id.DrawColor);
		btnColorYellow = (ImageButton) findViewById(R.id.ColorYellow);
		btnColorRed = (ImageButton) findViewById(R.id.ColorRed);
		btnColorRed.setSelected(true);
		btnColorGreen = (ImageButton) findViewById(R.id.ColorGreen);
		btnColorBlue = (ImageButton) findViewById(R.id.ColorBlue);
		btnColorBlack = (ImageButton) findViewById(R.id.ColorBlack);
		btnSpotlight = (ImageButton) findViewById(R.id.Spotlight);
		btnEraser = (ImageButton) findViewById(R.id.Eraser);
		btnSave = (ImageButton) findViewById(R.id.Save);
		btnClearAll = (ImageButton) findViewById(R.id.ClearAll);
		barUpload = (ProgressBar) findViewById(R.id.UploadPB);

		ctlMain = (RelativeLayout) findViewById(R.id.video_camera);
		ctlMain.addOnLayoutChangeListener(ctlMainListener);
		ctlBox = (RelativeLayout) findViewById(R.id.ControlBox);
		ctlBfcp = (RelativeLayout) findViewById(R.id.ControlBfcp);
		ctlMaster = (LinearLayout) findViewById(R.id.ControlMaster);
		ctlWebsiteTitle = (RelativeLayout) findViewById(R.id.ControlWebsiteTitle);
		ctlCapture = (RelativeLayout) findViewById(R.id.ControlCapture);
		ctlPaint = (RelativeLayout) findViewById(R.id.ControlPaint);
		ctlDraw = (RelativeLayout) findViewById(R.id.ControlDraw);
		ctlColor = (RelativeLayout) findViewById(R.id.ControlColor);
		ctlTeaching = (RelativeLayout) findViewById(R.id.CtlTeaching);
		int tTeachingClose = mSP.getInt(TEACHING_CLOSE, 0);
		if(tTeachingClose == 1)
		{
			ctlTeaching.setVisibility(View.GONE);
		}
		SwitchCameraBtn = (ImageView) findViewById(R.id.SwitchCamera);
		MicImage = (ImageView) findViewById(R.id.MicImage);
		CameraImage = (ImageView) findViewById(R.id.CameraImage);
		CameraDisable = (ImageView) findViewById(R.id.camera_disable);
		AudioOnlyText = (TextView) findViewById(R.id.AudioOnlyText);
	}

	/**
	 * Attaches click handlers. All drawing-tool and colour buttons share btnDrawListener, which
	 * tells them apart by view id.
	 */
	private void processController()
	{
		MicBtn.setOnClickListener(MicBtnListener);
		HangBtn.setOnClickListener(HangBtnListener);
		OffCameraBtn.setOnClickListener(OffCameraBtnListener);
		editUrl.setOnEditorActionListener(editUrlListener);
		btnViewCamera.setOnClickListener(btnViewCameraListener);
		btnTeachingClose.setOnClickListener(btnTeachingCloseListener);
		btnShareBfcp.setOnClickListener(btnShareBfcpListener);
		btnBackPage.setOnClickListener(btnBackPageListener);
		btnForwardPage.setOnClickListener(btnForwardPageListener);
		btnReloadPage.setOnClickListener(btnReloadPageListener);
		btnPaintOnOff.setOnClickListener(btnPaintOnOffListener);
		btnPen.setOnClickListener(btnDrawListener);
		btnHighlighter.setOnClickListener(btnDrawListener);
		btnDrawColor.setOnClickListener(btnDrawListener);
		btnColorGreen.setOnClickListener(btnDrawListener);
		btnColorYellow.setOnClickListener(btnDrawListener);
		btnColorRed.setOnClickListener(btnDrawListener);
		btnColorGreen.setOnClickListener(btnDrawListener);
		btnColorBlue.setOnClickListener(btnDrawListener);
		btnColorBlack.setOnClickListener(btnDrawListener);
		btnSpotlight.setOnClickListener(btnDrawListener);
		btnEraser.setOnClickListener(btnDrawListener);
		btnSave.setOnClickListener(btnDrawListener);
		btnClearAll.setOnClickListener(btnDrawListener);
		SwitchCameraBtn.setOnClickListener(SwitchCameraBtnListener);
	}

	/**
	 * Applies the call's options to the controls. Audio-only calls grey out the camera, preview
	 * and share buttons, and calls without floor support also disable sharing.
	 */
	private void intit() {
		if(b64kbps){
			AudioOnlyText.setVisibility(View.VISIBLE);
			OffCameraBtn.setImageResource(R.drawable.camera_disable);
			OffCameraBtn.setEnabled(false);
			btnViewCamera.setImageResource(R.drawable.pip_disable);
			btnViewCamera.setEnabled(false);
			btnShareBfcp.setEnabled(false);
			SwitchCameraBtn.setImageResource(R.drawable.camera_change_disable);
			SwitchCameraBtn.setEnabled(false);
		}
		AmsipCall tAC = AVerInCallActivity.getActivity().getCurrentCall();
		if(!tAC.mBfcpSupported)
		{
			btnShareBfcp.setEnabled(false);
		}

        setControlBox(true, true);
        
    	if(getIntent().getExtras() != null) {
            Bundle bundle=getIntent().getExtras();
    		try {
    			// If reading the extra throws, it is tried once more after 500 ms. If that also
    			// fails, the camera stays open.
    			bCloseCamera = !bundle.getBoolean("OpenCamera");
            } catch (Exception e) {
            	 try
                 {
                         Thread.sleep(500);
                         Log.e("Marlo", "[InVideoCallActivity]bCloseCamera error(1)");
                         bCloseCamera= !bundle.getBoolean("OpenCamera");
                 } catch (Exception EE)
                 {
                         Log.e("Marlo", "[InVideoCallActivity]bCloseCamera error(2)");
                         EE.printStackTrace();
                         bCloseCamera=false;
                 }
            }
    		// Starting with the camera off moves the preview off screen and shows the camera-off
    		// marks.
    		if(bCloseCamera == true)
    		{
    			mPrivacy = true;
    			OffCameraBtn.setImageResource(R.drawable.camera_close_normal);
				CameraImage.setVisibility(View.VISIBLE);
				viewCamera.setY(HIDE_POSITION);
				if(!hideLoacl){
					CameraDisable.setVisibility(View.VISIBLE);
				}
				
    		}
    		// Missing keys read as false. An intent without frontCamera selects the back camera,
    		// and one without MicOn toggles the microphone through MicController.
    		if(bundle.getBoolean("frontCamera") == false)
    		{
    			useFrontFacingCamera = false;
    		}
    		if(bundle.getBoolean("MicOn") == false){
    			MicController();
    		}
    	}
    	
        // The duration timer starts from this moment; stopCallDurationTimer and the hang-up paths
        // read it later.
        mChronometer_duration.setBase(SystemClock.elapsedRealtime());
	    mChronometer_duration.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "lifecycle // onStart");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "lifecycle // onResume");
		
		// Lets the floor poster resume after onPause told it to wait.
		if(bfcpPoster != null)
		{
			bfcpPoster.setIsWait(false);
		}
		
		mStat_nb_outgoing_image =0 ;
      	
      	// The UI thread drops to the lowest priority while the call screen is shown; onPause
      	// restores it.
      	oldpriority = Process.getThreadPriority(Process.myTid());
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

		if(viewCamera != null)
    	{
    		// Camera information is looked up again only if the first lookup found nothing.
    		if(numberOfCameras == 0 || frontFacingCameraId == -1) {
        		numberOfCameras = GingerBread_getNumberOfCamerasMethod();
        		frontFacingCameraId = GingerBread_getFrontFacingCameraId();
            }
    		Log.e("camera numberOfCameras = "+ numberOfCameras , "frontFacingCameraId = "+ frontFacingCameraId);
			mCamera = FindFrontFacingCamera();
    		if(mCamera != null) {
    			viewCamera.setCamera(mCamera);
    		}
    		// Because video_orientation starts at -1, the first call here always runs the rotation
    		// switch.
    		setCameraOrientation();
    		// The camera is reopened 3 s after resume through reStartCamera.
    		reStartCameraHandler.postDelayed(reStartCamera, 3000);
    		
    		// The resource stream is reopened because onPause set it to null.
    		String path = "res/drawable/nocameraimage_yuv.yuv";
        	is = getClassLoader().getResourceAsStream(path);

    		 if(orientationCallback.canDetectOrientation()){ 
    			 orientationCallback.enable();
     		}else{
 		        Toast.makeText(this, "Can't Detect Orientation!", Toast.LENGTH_LONG).show();
     		}
    	}
	}

	@Override
	protected void onPause()
	{
        super.onPause();
		Log.i(TAG, "lifecycle // onPause");
		
		
		// Restores the priority saved in onResume.
		Process.setThreadPriority(oldpriority);
		
		if(bfcpPoster != null)
		{
			bfcpPoster.setIsWait(true);
		}
		
		// Only flags the poster. Quitting its looper below is what actually ends the thread.
		if(imagePoster != null) {
			imagePoster.stopthread();
		}

		if(mCamera != null)
		{
			Log.i(TAG, "lifecycle // onPause release mCamera");
			// The preview callback is detached before stopPreview and release, so no frame reaches
			// the poster after the camera is gone.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			viewCamera.setCamera(null);
			mCamera.release();
			mCamera = null;

			resetCameraFormat();
		}

		orientationCallback.disable();
		
    	// The join can end early only if a queued frame made the poster take its stop path.
    	// Otherwise it waits up to 1 s, and the looper is then quit from here.
    	if(imagePoster != null)
    	{
    		try{
        		imagePoster.join(1000);
        	}
            catch(InterruptedException ie){
                ie.printStackTrace();
            }
    		imagePoster.releaseressource();
    		asyncImageLooper.quit();
    		imagePoster = null;
    	}

    	// Removing pending messages also drops the pool object they carry. If the pool is empty
    	// afterwards, a new object is added so frames can flow again.
    	if(imagePosterHandler != null) {
			Log.e(TAG, "available_object checking for message in the queue");
			imagePosterHandler.removeCallbacksAndMessages(null);
			if (available_object != null) {
				if (available_object.peek() == null) {
					Log.e(TAG, "available_object.peek shows an empty BlockingQueue: Object was lost during stop");

					AsyncImageObject obj = new AsyncImageObject();
					boolean added = available_object.add(obj);
					if (!added) Log.e(TAG, "available_object.add failure");
				}
			}
		}
    	imagePosterHandler = null;

    	IAmsipService _service = AmsipService.getService();
		if(_service != null)
		{
			// Turns the speaker off and marks audio input and output for restart when the call
			// screen returns.
			_service.setSpeakerModeOff();
			AudioInput.restart=true;
			AudioOutput.restart=true;
		}
		is = null;

		// Cancels a camera reopen still pending from onResume.
		if(reStartCameraHandler!=null){
			reStartCameraHandler.removeCallbacks(reStartCamera);
	    }
	}
	
	/**
	 * Waits up to 1 s for the notify thread, then forgets it even if it is still polling.
	 */
	private void killNotifyThread() {
    	if(notifyThread!=null) {
    		try {
    			notifyThread.join(1000);
    		} catch(InterruptedException ie) {
    				ie.printStackTrace();
    		}
    		notifyThread = null;
    	}
	}

	/**
	 * Waits up to 1 s for the media thread, then forgets it. onDestroy quits its looper first so
	 * the join can finish.
	 */
	private void killMediaThread() {
    	if(mediaThread!=null) {
    		try {
    			mediaThread.join(1000);
    		} catch(InterruptedException ie) {
    				ie.printStackTrace();
    		}
    		mediaThread = null;
    	}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "lifecycle // onDestroy");

		killNotifyThread();

		// Both loopers are quit before their threads are joined.
		mediaLooper.quit();
		if(asyncImageLooper != null) {
			asyncImageLooper.quit();
		}
		killMediaThread();
		stopMediaProjection();

		// Removed so layout changes after teardown do not call showLayout.
		ctlMain.removeOnLayoutChangeListener(ctlMainListener);
		// Stops the floor poster, clears the static instance, and disables connection polling by
		// making nDisconnect negative.
		destroyBfcpPoster();
		mInVideoCallActivity = null;
		stopCallDurationTimer();
		stopDetectConnect();
		AudioInput.stop=false;

		IAmsipService _service = AmsipService.getService();
		if(_service != null)
		{
			_service.removeListener(this);
		}
		
		timer500Handler.removeCallbacks(timer500);
		timer1000Handler.removeCallbacks(timer1000);
		
		if(orientationCallback != null) {
			orientationCallback.disable();
			orientationCallback = null;
		}
		
   		// Matches the registration made in onCreate.
   		unregisterReceiver(headsetPlugReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_video, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean lResult = true;
		
		switch(item.getItemId()) {
		case R.id.menu_exit: {
			finish();
			break;
		}
		// Asks the signalling task to add video to this dialog. The result is false when the
		// service or the task is missing.
		case R.id.menu_restartvideo: {
	        IAmsipService _service = AmsipService.getService();
	        if(_service == null)
	        {
	        	lResult = false;
	        	break;
	        }
	        AmsipTask _amsipTask = _service.getAmsipTask();
	        if(_amsipTask == null)
			{
	        	lResult = false;
	        	break;
			}
	        _amsipTask.amsessionaddvideo(did);
			break;
		}
		// Toggles between portrait and landscape, and treats any other requested orientation as
		// portrait so the toggle picks landscape. The choice is saved under key_video_orientation.
		case R.id.menu_toggleorientation: {
			SharedPreferences mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int video_orientation = getRequestedOrientation();
            if(video_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            	video_orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }  
            else if(video_orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
        		video_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        	}
        	else
        	{
        		video_orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        	}
          	final SharedPreferences.Editor lEditor = mConfiguration.edit();
    		lEditor.putInt("key_video_orientation", video_orientation);
    		lEditor.commit();

			setRequestedOrientation(video_orientation);
			break;
		}
		// Needs at least two cameras on SDK 9+. The current camera is released before the other
		// one is opened, because the same camera cannot be opened twice.
		case R.id.menu_switchcamera: {
			if(numberOfCameras <= 0)
	    	{
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("You don't have any camera")
					.setNeutralButton("Close", null);
					AlertDialog alert = builder.create();
					alert.show();
	            } catch (Exception e) {
				Log.e(TAG, "Exception raised", e);
		        }
	    	}
	    	else if (numberOfCameras <= 1 && Build.VERSION.SDK_INT >= 9)
	    	{
	    		try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Only ONE camera")
                         .setNeutralButton("Close", null);
				AlertDialog alert = builder.create();
				alert.show();
                } catch (Exception e) {
				Log.e(TAG, "Exception raised", e);
	            }
	    	}
	    	else{
	    		if(mCamera != null)
	        	{
	        		mCamera.setPreviewCallback(null);
	        		mCamera.stopPreview();
	        		viewCamera.setCamera(null);
	        		mCamera.release();
	        		mCamera = null;

					resetCameraFormat();
	        	}

				if(useFrontFacingCamera == true)
				{
					useFrontFacingCamera = false;
				}
				else
				{
					useFrontFacingCamera = true;
				}
				mCamera = FindFrontFacingCamera();

				if(mCamera != null)
		    	{
					mCamera.setDisplayOrientation(rotate_selfview);
				    viewCamera.switchCamera(mCamera);
		    		try {
		    			mCamera.startPreview();
					} catch (Exception exception) {
						Log.e(TAG, "Exception caused by startPreview()", exception);
					}
		    	}
			}
			break;
		}
		case R.id.menu_toggleprivacy: {
			if(mPrivacy == false) {
				mPrivacy = true;
			} else {
				mPrivacy = false;
			}
			break;
		}
		// Cycles the stored self-view display rotation 0 → 90 → 180 → 270 → 0. An invalid value
		// first becomes 0 and so ends up at 90. The camera is then reopened so the new rotation
		// applies.
		case R.id.menu_togglerotateselfviewdisplay: {
			Integer rotate_selfview_display;
			try {
		     rotate_selfview_display = videoOrientationCompatibility.getDisplayRotation(getRequestedOrientation(), useFrontFacingCamera && frontFacingCameraId != -1);
	    	} catch(Exception exception) {
				Log.e(TAG, "Exception raised", exception);
				break;
			}
		     if(!(rotate_selfview_display == 0 || rotate_selfview_display == 90 || rotate_selfview_display == 180 || rotate_selfview_display == 270)){
		    	 rotate_selfview_display = 0;
		     }
		     if(rotate_selfview_display == 0) {
				rotate_selfview_display = 90;
			} else if(rotate_selfview_display == 90) {
				rotate_selfview_display = 180;
			} else if(rotate_selfview_display == 180) {
				rotate_selfview_display = 270;
			} else if(rotate_selfview_display == 270) {
				rotate_selfview_display = 0;
			}
			videoOrientationCompatibility.setDisplayRotation(getRequestedOrientation(), useFrontFacingCamera && frontFacingCameraId != -1, rotate_selfview_display);

			if(mCamera != null)
	    	{
	    		mCamera.setPreviewCallback(null);
	    		mCamera.stopPreview();
	    		viewCamera.setCamera(null);
	    		mCamera.release();
	    		mCamera = null;

				resetCameraFormat();
	    	}

			mCamera = FindFrontFacingCamera();
	    	if(mCamera != null)
	    	{
	    		mCamera.setDisplayOrientation(rotate_selfview);
			    viewCamera.switchCamera(mCamera);
	    		try {
	    			mCamera.startPreview();
				} catch (Exception exception) {
					Log.e(TAG, "Exception caused by startPreview()", exception);
				}
	    	}
			break;
		}
		// Cycles the stored image rotation index 0 → 1 → 2 → 3 → 0, with invalid values reset to 0
		// first. deviceOrientation is advanced the same way.
		case R.id.menu_togglerotateselfviewimage: {
			Integer rotate_selfview_image;
			try {
		     rotate_selfview_image = videoOrientationCompatibility.getImageRotation(getRequestedOrientation(), useFrontFacingCamera && frontFacingCameraId != -1);
	    	} catch(Exception exception) {
				Log.e(TAG, "Exception raised", exception);
				break;
			}
		     if(!(rotate_selfview_image == 0 || rotate_selfview_image == 1 || rotate_selfview_image == 2 || rotate_selfview_image == 3)){
		    	 rotate_selfview_image = 0;
		     }
		     rotate_selfview_image = rotate_selfview_image + 1;
		     if(rotate_selfview_image > 3) {
		    	 rotate_selfview_image = 0;
		     }

		     if(!(deviceOrientation == 0 || deviceOrientation == 1 || deviceOrientation == 2 || deviceOrientation == 3)) {
					deviceOrientation = 0;
				}
				deviceOrientation = deviceOrientation+1;
				if(deviceOrientation > 3) {
					deviceOrientation = 0;
				}

			videoOrientationCompatibility.setImageRotation(getRequestedOrientation(), useFrontFacingCamera && frontFacingCameraId != -1, rotate_selfview_image);
			break;
		}
		default: {
			lResult = false;
			break;
		}
		}
		
		return lResult;
	}

	/**
	 * Decodes the photo at index through the content resolver and shows it. Out-of-range indexes
	 * leave everything unchanged, so paging past either end does nothing. On a decode error
	 * photoIdx becomes -1, and the caption reads "0 / n".
	 */
	private boolean displayPhoto(int index)
	{
		boolean res = false;
		if(index >= 0 && photoList.size() > index)
		{
			Bitmap tBitmap = null;
			Uri tUri = photoList.get(index);
			try
			{
				InputStream tIS = getContentResolver().openInputStream(tUri);
				tBitmap = BitmapFactory.decodeStream(tIS);
				tIS.close();
				photoIdx = index;
				res = true;
			} catch (Exception e) {
				tBitmap = null;
				res = false;
				photoIdx = -1;
				Log.e(TAG, e.getMessage());
			}
			
			if(res && tBitmap != null)
			{
				viewPhoto.setImageBitmap(tBitmap);
			}
			// The caption is one-based: index 2 of 5 photos shows "3 / 5".
			String tPage = (photoIdx + 1) + " / " + photoList.size();
			txtPhotoIdx.setText(tPage);
		}
		return res;
	}
	
	/**
	 * Remembers the preview's layout position so showViewCamera can restore it after a hide.
	 */
	private void setViewCameraY(int y)
	{
		viewCameraY = y;
		showViewCamera();

	}

	/**
	 * The preview is moved off screen whenever it is hidden by the user, camera-off mode, painting
	 * or full-screen content, and otherwise placed at viewCameraY.
	 */
	private void showViewCamera()
	{
		if(hideLoacl || mPrivacy || isPaint || isFullBfcp)
		{
			viewCamera.setY(HIDE_POSITION);
		}
		else
		{
			viewCamera.setY(viewCameraY);
		}
	}

	/**
	 * Full-screen remote video: hides the floor panel, leaves paint mode (which also resets the
	 * orientation lock), and puts the preview back at the top.
	 */
	private void showNormalLayout()
	{
		int tRemoteW = 0, tRemoteH = 0;
		
		ctlBfcp.setVisibility(View.GONE);
		setIsPaint(false);
		ctlPaint.setVisibility(View.GONE);
		
		DisplayMetrics tDM = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(tDM);
		int tWidth = tDM.widthPixels;
		int tHeight = tDM.heightPixels - statusHeight;
		ViewGroup.LayoutParams tRemoteLP = viewRemote.getLayoutParams();
		
		tRemoteW = tWidth;
		tRemoteH = tHeight;
			
		viewRemote.setX(0);
		viewRemote.setY(0);
		tRemoteLP.width = tRemoteW;
		tRemoteLP.height = tRemoteH;
		viewRemote.requestLayout();

		setViewCameraY(0);
		viewCamera.setUserSize(0, 0);
		viewCamera.requestLayout();
		
		CameraDisable.setY(0);
	}

	/**
	 * Split layout for shared content. Painting or full-screen mode gives the panel the whole
	 * screen and moves both videos off screen. Otherwise the panel takes two thirds of the screen,
	 * and the remote video and local preview share the rest. Every region is inset by 1 pixel on
	 * each side.
	 */
	private void showBfcpLayout()
	{
		int tRemoteW = 0, tRemoteH = 0;
		int tCameraW = 0, tCameraH = 0;
		int tBfcpW = 0, tBfcpH = 0;
		
		ctlBfcp.setVisibility(View.VISIBLE);

		DisplayMetrics tDM = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(tDM);
		int tWidth = tDM.widthPixels;
		int tHeight = tDM.heightPixels - statusHeight;
				
		ViewGroup.LayoutParams tBfcpLP = ctlBfcp.getLayoutParams();
		ViewGroup.LayoutParams tRemoteLP = viewRemote.getLayoutParams();

		// Paint mode forces full screen and sets isFullBfcp, so full screen is kept after painting
		// ends until fullHandler or startBfcp clears it.
		if(isPaint || isFullBfcp)
		{
			isFullBfcp = true;
			tBfcpW = tWidth;
			tBfcpH = tHeight;
			ctlBfcp.setX(0);
			ctlBfcp.setY(0);
			tBfcpLP.width = tBfcpW;
			tBfcpLP.height = tBfcpH;
			ctlBfcp.requestLayout();
			
			viewRemote.setY(HIDE_POSITION);
			viewCamera.setY(HIDE_POSITION);
			CameraDisable.setY(HIDE_POSITION);
		}
		else if(tWidth <= tHeight)
		{
			// Portrait example with 1080x1800: the panel is 1080x1200, laid out at (1,1) as
			// 1078x1198. Below it, the remote video is at (1,1201) as 538x598, and the preview is
			// at y 1201 with 538x598.
			tBfcpW = tWidth;
			tBfcpH = tHeight * 2 / 3;
			tRemoteW = tWidth / 2;
			tRemoteH = tHeight - tBfcpH;
			tCameraW = tWidth - tRemoteW;			
			ctlBfcp.setX(1);
			ctlBfcp.setY(1);
			tBfcpLP.width = tBfcpW - 2;
			tBfcpLP.height = tBfcpH - 2;
			ctlBfcp.requestLayout();
			viewRemote.setX(1);
			viewRemote.setY(tBfcpH + 1);
			tRemoteLP.width = tRemoteW - 2;
			tRemoteLP.height = tRemoteH - 2;
			viewRemote.requestLayout();
			setViewCameraY(tBfcpH + 1);
			viewCamera.setUserSize(tCameraW - 2, tRemoteH - 2);
			viewCamera.requestLayout();
			CameraDisable.setY(tBfcpH + 1);
		}
		else
		{
			// Landscape example with 1920x1000: the panel is 1280x1000. The remote video is at
			// (1281,1) with 638x498, and the preview is at y 501 with 638x498.
			tBfcpW = tWidth * 2 / 3;
			tBfcpH = tHeight;
			tRemoteW = tWidth - tBfcpW;
			tRemoteH = tHeight / 2;
			tCameraW = tRemoteW;
			tCameraH = tHeight - tRemoteH;			
			ctlBfcp.setX(1);
			ctlBfcp.setY(1);
			tBfcpLP.width = tBfcpW - 2;
			tBfcpLP.height = tBfcpH - 2;
			ctlBfcp.requestLayout();
			viewRemote.setX(tBfcpW + 1);
			viewRemote.setY(1);
			tRemoteLP.width = tRemoteW - 2;
			tRemoteLP.height = tRemoteH - 2;
			viewRemote.requestLayout();
			setViewCameraY(tRemoteH + 1);
			viewCamera.setUserSize(tCameraW - 2, tCameraH - 2);
			viewCamera.requestLayout();
			CameraDisable.setY(tRemoteH + 1);
		}
		
		// The view type decides which content views are shown. Received content shows only the
		// slave view without paint controls, and local photo or website content shows the master
		// controls with paint.
		switch(viewType)
		{
			case CONTENT_VIEW:
			{
				viewSlave.setVisibility(View.VISIBLE);
				ctlMaster.setVisibility(View.GONE);
				ctlPaint.setVisibility(View.GONE);
				break;
			}
			case PHOTO_VIEW:
			{
				viewSlave.setVisibility(View.GONE);
				ctlMaster.setVisibility(View.VISIBLE);
				txtPhotoIdx.setVisibility(View.VISIBLE);
				viewPhoto.setVisibility(View.VISIBLE);
				ctlWebsiteTitle.setVisibility(View.GONE);
				viewWebsite.setVisibility(View.GONE);
				ctlPaint.setVisibility(View.VISIBLE);
				break;
			}
			case WEBSITE1_VIEW:
			case WEBSITE2_VIEW:
			{
				viewSlave.setVisibility(View.GONE);
				ctlMaster.setVisibility(View.VISIBLE);
				txtPhotoIdx.setVisibility(View.GONE);
				viewPhoto.setVisibility(View.GONE);
				ctlWebsiteTitle.setVisibility(View.VISIBLE);
				editUrl.setVisibility(View.INVISIBLE);
				viewWebsite.setVisibility(View.VISIBLE);
				ctlPaint.setVisibility(View.VISIBLE);
				break;
			}
			case WEBSITE3_VIEW:
			{
				viewSlave.setVisibility(View.GONE);
				ctlMaster.setVisibility(View.VISIBLE);
				txtPhotoIdx.setVisibility(View.GONE);
				viewPhoto.setVisibility(View.GONE);
				ctlWebsiteTitle.setVisibility(View.VISIBLE);
				editUrl.setVisibility(View.VISIBLE);
				viewWebsite.setVisibility(View.VISIBLE);
				ctlPaint.setVisibility(View.VISIBLE);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Types below 16 (none and the pending picker markers) keep the normal layout, and real
	 * content types use the split layout.
	 */
	private void showLayout()
	{
		if(viewType < CONTENT_VIEW)
		{
			showNormalLayout();
		}
		else
		{
			showBfcpLayout();
		}
	}
	
	/**
	 * Hides control once duration ms have passed since display and returns true, so the caller can
	 * reset its timestamp. A display time of 0 means nothing is timed.
	 */
	private boolean goneViewByTime(View control, long display, long duration)
	{
		boolean res = false;
		if(display != 0)
		{
			long tSpent = System.currentTimeMillis() - display;
			if(tSpent >= duration)
			{
				control.setVisibility(View.GONE);	
				res = true;
			}
		}
		return res;
	}

	/**
	 * Runs every second from timer1000. Thirty consecutive failed connection checks end the call
	 * through runmyDialog. While connected and not hanging up, a change in the floor token
	 * switches the layout and starts or stops the poster.
	 */
	private void detectConnect()
	{
		AmsipTask tAT = AmsipTask.getAmsipTask();
		int tBfcpId = NONE_ID;
		if(tAT != null)
		{
			int tCD = tAT.amconnectdetect();
			if(tCD != 0)
			{
				nDisconnect++;
			}
			else
			{
				nDisconnect = 0;
			}
			
			if(30 <= nDisconnect)
			{
				runmyDialog();
			}
			else if(tCD == 0 && !bHang)
			{
				tBfcpId = tAT.getbfcptokenid();
				if(lastId != tBfcpId)
				{
					// Losing the master role blanks the web page, stops snapshot posting and
					// destroys the poster, before the new role is applied.
					if(lastId == MASTER_ID)
					{
						viewWebsite.loadUrl("about:blank");
						timer500Handler.removeCallbacks(timer500);
						destroyBfcpPoster();
						btnShareBfcp.setSelected(false);
					}

					lastId = tBfcpId;
					if(lastId == SLAVE_ID)
					{
						setIsPaint(false);
						startBfcp(CONTENT_VIEW);
					}
					else if(lastId == MASTER_ID)
					{
						startBfcp(viewType);
						generateBfcpPoster();
					}
					else if(lastId == NONE_ID)
					{
						endBfcp();
					}
				}
			}
		}
	}

	/**
	 * Enters a sharing state with the given view type and shows the start banner. timer1000 hides
	 * the banner after BFCP_MESSAGE_TIME.
	 */
	private void startBfcp(int type)
	{
		viewType = type;
		isFullBfcp = false;
		showBfcpLayout();
		txtStartBfcp.setVisibility(View.VISIBLE);
		timeStartBfcp = System.currentTimeMillis();
		txtEndBfcp.setVisibility(View.GONE);
		timeEndBfcp = 0;
	}

	/**
	 * Back to the normal layout with the end banner, which timer1000 hides after
	 * BFCP_MESSAGE_TIME.
	 */
	private void endBfcp()
	{
		viewType = NONE_VIEW;
		isFullBfcp = false;
		showNormalLayout();
		txtStartBfcp.setVisibility(View.GONE);
		timeStartBfcp = 0;
		txtEndBfcp.setText(R.string.aver_end_bfcp);
		txtEndBfcp.setVisibility(View.VISIBLE);
		timeEndBfcp = System.currentTimeMillis();
	}

	/**
	 * Thread.start throws if called twice on the same thread, so destroyBfcpPoster must have
	 * cleared any earlier poster before this runs again.
	 */
	private void generateBfcpPoster()
	{
		if(bfcpPoster == null)
		{
			bfcpPoster = new AsyncBfcpPoster();
		}
		bfcpPoster.start();
	}
	
	/**
	 * Asks the poster to stop and waits up to 1 s, then drops the reference either way.
	 */
	private void destroyBfcpPoster()
	{
		if(bfcpPoster != null)
		{
			bfcpPoster.stopRunning();
			try{
				bfcpPoster.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			bfcpPoster = null;
		}		
	}
	
	/**
	 * Asks the signalling task to start showing content. It makes up to 3 attempts with 100 ms
	 * sleeps on the calling thread and returns 0 on success. If all attempts fail, it shows the
	 * failure banner.
	 */
	private int showBfcpContentHandle()
	{
		int res = -1;
		AmsipTask tAT = AmsipTask.getAmsipTask();
		if(tAT != null)
		{
			int tCnt = 0;
			do
			{
				tCnt++;
				res = tAT.showbfcpcontenthandle();
				if(res != 0 && tCnt < 3)
				{
					try
					{
						Thread.sleep(100);
					}
					catch(Exception ignored)
					{
					}
				}
			}
			while(res != 0 && tCnt < 3);

			if(res != 0)
			{
				txtEndBfcp.setText(R.string.aver_bfcp_failed);
				txtEndBfcp.setVisibility(View.VISIBLE);
				timeEndBfcp = System.currentTimeMillis();
			}
		}
		return res;
	}

	/**
	 * Same retry pattern as showBfcpContentHandle for hiding content: up to 3 attempts, 100 ms
	 * apart, and the last result is returned.
	 */
	private int hideBfcpContentHandle()
	{
		int res = -1;
		AmsipTask tAT = AmsipTask.getAmsipTask();
		if(tAT != null)
		{
			int tCnt = 0;
			do
			{
				tCnt++;
				res = tAT.hidebfcpcontenthandle();
				if(res == 0 || 3 <= tCnt)
				{
					break;
				}

				try
				{
					Thread.sleep(100);
				}
				catch(Exception ignored)
				{
				}
			}
			while(res != 0);
		}
		return res;
	}

	/**
	 * Times when the control box and banners were shown. 0 means not shown, which both
	 * goneViewByTime and setControlBox rely on.
	 */
	private long timeCtlBox = 0;
	private long timeStartBfcp = 0;
	private long timeEndBfcp = 0;

	/**
	 * Closes the colour palette if it is open. It returns true when it did, so the DrawColor
	 * button can act as a toggle.
	 */
	private boolean goneDrawColor()
	{
		boolean res = false;
		if(ctlColor.getVisibility() == View.VISIBLE)
		{
			btnDrawColor.setSelected(false);
			ctlColor.setVisibility(View.GONE);
			res = true;
		}
		return res;
	}

	/**
	 * Renders the capture area into a new bitmap. It returns null before the area has been laid
	 * out, that is, when width or height is 0.
	 */
	private Bitmap getCaptureImage()
	{
		Bitmap res = null;
		int tWidth = ctlCapture.getWidth();
		int tHeight = ctlCapture.getHeight();
		if(tWidth > 0 && tHeight > 0)
		{
			res = Bitmap.createBitmap(tWidth, tHeight, Bitmap.Config.ARGB_8888);
			Canvas tCanvas = new Canvas(res);
			ctlCapture.draw(tCanvas);
		}
		return res;
	}

	/**
	 * Saves the capture area as a JPEG named EZMeetup_yyyy_MM_dd_HH_mm_ss.jpg in the public
	 * Pictures folder. It then asks the media scanner to index the file, and frees the bitmap.
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveCaptureImage()
	{
		Bitmap tCaptureImage = getCaptureImage();
		if(tCaptureImage != null)
		{
			File tPathFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			String tPathName = tPathFile.toString();
			String tFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
			String tFileName = "EZMeetup_" + tFormat + ".jpg";
			String tFullName = tPathName + "/" + tFileName;
			OutputStream tOS;
			boolean tOK = true;
			try
			{
				tOS = new FileOutputStream(new File(tFullName));
				tCaptureImage.compress(Bitmap.CompressFormat.JPEG, 100, tOS);
				tOS.flush();
				tOS.close();
			} catch (IOException e) {
				tOK = false;
				Log.e(TAG, e.getMessage());
			}

			if(tOK)
			{
				Uri tUri = Uri.parse("file:///" + tFullName);
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, tUri));
				Toast.makeText(getApplicationContext(), "Save File:" + tFullName, Toast.LENGTH_LONG).show();
			}

			tCaptureImage.recycle();
		}
	}

	/**
	 * Any known device orientation triggers setCameraOrientation. That method does work only when
	 * the display rotation has actually changed.
	 */
	class OrientationChangeCallback extends OrientationEventListener {
		public OrientationChangeCallback(Context context, int rate) {
			super(context, rate);
		}
	
		@Override
		public void onOrientationChanged(int orientation) {
			if(orientation !=OrientationEventListener.ORIENTATION_UNKNOWN)
			{
				setCameraOrientation();
			}
		}
	}
	
	/**
	 * Needs a granted projection. It replaces any previous reader and virtual display with new
	 * ones sized to the real display, and delivers images on the media thread.
	 */
	private void createMediaReader() {
		if (mediaUtility != null) {
			releaseMediaReader();

			Display tDisplay = getWindowManager().getDefaultDisplay();
			Point tPoint = new Point();
			tDisplay.getRealSize(tPoint);
			mediaWidth = tPoint.x;
			mediaHeight = tPoint.y;

			// A single-image buffer is enough because onImageAvailable takes only the latest image
			// and closes it.
			mediaReader = ImageReader.newInstance(mediaWidth, mediaHeight, 1, 1);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int tDensityDpi = metrics.densityDpi;

			int tFlags = (DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);

			mediaDisplay = mediaUtility.createVirtualDisplay(CAPTURE_NAME, mediaWidth, mediaHeight, tDensityDpi, tFlags, mediaReader.getSurface(), null, mediaHandler);
			mediaReader.setOnImageAvailableListener(new MediaAvailableListener(), mediaHandler);
		}
	}

	/**
	 * Detaches the listener and releases the virtual display, but leaves the projection itself
	 * running.
	 */
	private void releaseMediaReader() {
		if(mediaReader != null) mediaReader.setOnImageAvailableListener(null, null);
		if(mediaDisplay != null) mediaDisplay.release();
	}

	private void stopMediaProjection() {
		if(mediaUtility != null)
		{
			mediaUtility.stop();
		}
	}

	private boolean isPaint = false;
	/**
	 * Paint mode locks the current orientation so strokes keep their positions. Leaving it goes
	 * back to sensor rotation and erases the canvas.
	 */
	private void setIsPaint(boolean value)
	{
		isPaint = value;

		if(!isPaint)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			viewDraw.curController.clearCurrentCanvasModel(true);
			ctlDraw.setVisibility(View.INVISIBLE);
			viewDraw.setVisibility(View.INVISIBLE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

			ctlDraw.setVisibility(View.VISIBLE);
			viewDraw.setVisibility(View.VISIBLE);
		}

		btnPaintOnOff.setSelected(isPaint);
	}

	/**
	 * Turns a website marker or view type into its view type and loads that site's start page. The
	 * first two sites use a fixed user-agent string and the third uses the default. isClearHistory
	 * makes onPageFinished clear back-history once, so back cannot return to the previous site.
	 */
	private void loadWebsite()
	{
		switch(viewType)
		{
			case WEBSITE1_INTENT:
			case WEBSITE1_VIEW:
			{
				viewType = WEBSITE1_VIEW;
				viewWebsite.setUserAgentString("Mozilla/5.0");
				viewWebsite.loadUrl("https://drive.google.com");				
				break;
			}
			case WEBSITE2_INTENT:
			case WEBSITE2_VIEW:
			{
				viewType = WEBSITE2_VIEW;
				viewWebsite.setUserAgentString("Mozilla/5.0");
				viewWebsite.loadUrl("https://www.dropbox.com");				
				break;
			}
			case WEBSITE3_INTENT:
			case WEBSITE3_VIEW:
			{
				viewType = WEBSITE3_VIEW;
				viewWebsite.defaultUserAgentString();
				viewWebsite.loadUrl("https://google.com");				
				break;
			}
		}
		isClearHistory = true;
	}

	/**
	 * Any non-OK result, or a refused floor request, returns to received content when the far side
	 * holds the floor, and to nothing otherwise. On success the chosen content is set up, the
	 * split layout is shown, and posting starts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		int tRes = -1;
		if(resultCode == RESULT_OK)
		{
			tRes = showBfcpContentHandle();
		}

		if(tRes != 0)
		{
			viewType = (lastId == SLAVE_ID)?CONTENT_VIEW:NONE_VIEW;
			btnShareBfcp.setSelected(false);
		}
		else
		{
			if (requestCode == CAPTURE_SCREEN)
			{
				mediaUtility = mediaManager.getMediaProjection(resultCode, intent);
				// The stop callback runs on the media thread. It is registered before the capture
				// starts, as the platform requires.
				mediaUtility.registerCallback(mediaCallback, mediaHandler);
				createMediaReader();
				loadWebsite();
			} else if (requestCode == SELECT_PHOTO) {
				// The single data Uri and each ClipData item are collected into photoList, because
				// multi-selection pickers return their items through ClipData.
				photoList.clear();
				Uri tUri = intent.getData();
				if(tUri != null)
				{
					photoList.add(tUri);
				}
				ClipData tCD = intent.getClipData();
				if(tCD != null)
				{
					for(int i = 0; i < tCD.getItemCount(); i++)
					{
						ClipData.Item tItem = tCD.getItemAt(i);
						tUri = tItem.getUri();
						photoList.add(tUri);
					}
				}
				viewType = PHOTO_VIEW;
				displayPhoto(0);
				timer500Handler.postDelayed(timer500, 500);
			}
			
			showBfcpLayout();
			generateBfcpPoster();
		}


	}

	/**
	 * Reusable frame buffer passed between the preview callback and the poster. The array is
	 * reallocated only when the frame size changes.
	 */
	public class AsyncImageObject {
		int size = 0;
		byte[] data = null;

		public AsyncImageObject() {
		}
		public AsyncImageObject(byte[] _data, int _size) {
			size = _size;
			data = new byte[size];
			System.arraycopy(_data, 0, data, 0, size);
		}
		/**
		 * Copies _size bytes from _data. It throws if _data is shorter than _size, and callers
		 * catch this.
		 */
		public void update_image(byte[] _data, int _size){
			if(size != _size || data == null) data = new byte[_size];

			size = _size;
			System.arraycopy(_data, 0, data, 0, size);
		}

	}

    @Override
    public void onNewAmsipCallEvent(AmsipCall call)
    {
        ;
    }

	@Override
	public void onRemoveAmsipCallEvent(AmsipCall call)
	{
	
	}	

    /**
     * Stores the current duration text for the matching dialog once its state reaches 3 or higher.
     */
    @Override
    public void onStatusAmsipCallEvent(AmsipCall call)
    {
        if(did == call.did) {
    		if(call.mState >= 3) 
    		{
    			AVerInCallActivity.duration_time=mChronometer_duration.getText().toString();
    		}
    	}
    }

    @Override
    public void onRegistrationEvent(int rid, String remote_uri, int code, String reason)
    {
    }

    /**
     * Back asks for confirmation through a dialog instead of leaving the call screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {
        boolean ret=false;
       
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ShowReLoginDialogAnd2Button();
            ret=true;
        } else {
            ret=super.onKeyDown(keyCode, event);  
        }
       
        return ret;  
    }  
    
    /**
     * On OK the call is hung up at most once, guarded by get_AlreadyHang. The duration is saved,
     * and a thread waits for AVerInCallActivity so it can be told that the call ended.
     */
    private void ShowReLoginDialogAnd2Button() {

        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AVerCustomTheme);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
                .setMessage(R.string.aver_exit_call)
                .setPositiveButton(R.string.aver_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which){
                       bHang = true;
                       destroyBfcpPoster();
                       if(AVerInCallActivity.getActivity()!=null && !AVerInCallActivity.getActivity().get_AlreadyHang()) {
                           AVerInCallActivity.getActivity().hang();

                           AmsipService.getService().earlyRelease();
                           mChronometer_duration.stop();
                           AVerInCallActivity.duration_time=mChronometer_duration.getText().toString();
                            killNotifyThread();
                            notifyThread = new Thread(NotifyAverInCall);
                            notifyThread.start();
                       }
                   }
                })
                .setNegativeButton(R.string.aver_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                   }
                });
       AlertDialog alertDialog = alertDialogBuilder.create();
       alertDialog.show();
    }   

    /**
     * Polls once a second until AVerInCallActivity exists, then posts "call ended" to its handler.
     * Runs on notifyThread.
     */
    private Runnable NotifyAverInCall = new Runnable() {

        @Override
        public void run() {

	    Log.d(TAG, "notifyThread.getId()="+notifyThread.getId());

            Message message = new Message();
            AVerInCallActivity inCallActivity=null;
            message.obj = getText(R.string.call_ended);
            while(inCallActivity==null){
                inCallActivity = AVerInCallActivity.getActivity();
                {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            inCallActivity.message.sendMessage(message);
        }
    };

    /**
     * Ends the call after connection loss. It turns the speaker off at most once, stops playback,
     * and sends the far-side-disconnect text to AVerInCallActivity's handler, which must exist.
     */
    public void runmyDialog(){
    	AVerInCallActivity.getActivity().hang();
    	IAmsipService _service = AmsipService.getService();
    	if(_service != null)
    	{
    		if(speaker_mode)
    		{
    			_service.setSpeakerModeOff();
    			speaker_mode=false;
    		}
    		_service.stopPlayer();
            _service.setAudioNormalMode();
        }
    	AVerInCallActivity.getActivity().turnOffProximitySensor();
    	AmsipService.getService().earlyRelease();
    	mChronometer_duration.stop();
    	AVerInCallActivity.duration_time=mChronometer_duration.getText().toString();

       Message message = new Message();
       message.obj = getText(R.string.far_side_network_disconnect);
       AVerInCallActivity.getActivity().message.sendMessage(message);
   }
    
    public void stopCallDurationTimer() {
    	mChronometer_duration.stop();
    	AVerInCallActivity.duration_time=mChronometer_duration.getText().toString();
    	
    }

    /**
     * A negative value stops timer1000 from rescheduling.
     */
    public void stopDetectConnect() {
    	nDisconnect=-999;
    }

	/**
	 * Listens for headset plug changes for as long as the activity exists.
	 */
	private void registerHeadsetPlugReceiver() {
    	headsetPlugReceiver = new HeadsetPlugReceiver();
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    	registerReceiver(headsetPlugReceiver, intentFilter);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("Orientation", "onConfigurationChanged");
	}

	/**
	 * Runs only when the display rotation differs from the last one handled (video_orientation)
	 * and no hang-up is in progress. It maps the rotation to self-view degrees, a 0–3 device
	 * orientation and a preview rotate value. If anything changed, it relays out the screen,
	 * recreates the capture reader and reopens the camera.
	 */
	private void setCameraOrientation(){
		if(getWindowManager().getDefaultDisplay().getRotation() != video_orientation && !bHang) {
   			video_orientation = getWindowManager().getDefaultDisplay().getRotation();
      		switch(video_orientation) {
				case Surface.ROTATION_0:{
					if(rotate_selfview != 0) {
						rotate_selfview = 0;
						deviceOrientation = 0;
						// The preview rotate value runs opposite to the display rotation (90 ↔
						// 270) and matches at 0 and 180.
						viewCamera.setRotateValue(0);
						orientationChanged = true;
						Log.e("Orientation", "ROTATION_0");
					}
					break;
					}
				case Surface.ROTATION_90:{
					if(rotate_selfview != 90) {
						rotate_selfview = 90;
						deviceOrientation = 1;
						viewCamera.setRotateValue(270);
						orientationChanged = true;
						Log.e("Orientation", "ROTATION_90");
					}
					break;
					}
				case Surface.ROTATION_180:{
					if(rotate_selfview != 180) {
						rotate_selfview = 180;
						deviceOrientation = 2;
						viewCamera.setRotateValue(180);
						orientationChanged = true;
						Log.e("Orientation", "ROTATION_180");
					}
					break;
					}
				case Surface.ROTATION_270:{
					if(rotate_selfview != 270) {
						rotate_selfview = 270;
						deviceOrientation = 3;
						viewCamera.setRotateValue(90);
						orientationChanged = true;
						Log.e("Orientation", "ROTATION_270");
					}
					break;
					}
			  default:{
					rotate_selfview = 0;
					orientationChanged = false;
					Log.e("Orientation", "default");
				}
	    	}

      		if(orientationChanged){
        		showLayout();
        		createMediaReader();
        		if(mCamera != null) {
    	    		mCamera.setPreviewCallback(null);
    	    		mCamera.stopPreview();
    	    		viewCamera.setCamera(null);
    	    		mCamera.release();
    	    		mCamera = null;

					resetCameraFormat();
    	    	}
        		
        		// The display orientation is (360 - (sensor + rotation) % 360) % 360, with the
        		// sensor angle read from frontFacingCameraId. With a sensor angle of 270 at
        		// ROTATION_0, 270 becomes 90; at ROTATION_90 the sum is 360, which gives 0.
        		Camera.CameraInfo info = new Camera.CameraInfo();
        		Camera.getCameraInfo(frontFacingCameraId, info);
        		orientationResult = (info.orientation + rotate_selfview) % 360;
				orientationResult = (360 - orientationResult)%360;
    	    	mCamera = FindFrontFacingCamera();
        		if(mCamera != null)
            	{
        			mCamera.setDisplayOrientation(orientationResult);
        			viewCamera.switchCamera(mCamera);
            		try {
            			mCamera.startPreview();
            			Log.e("Orientation", "mCamera.startPreview()");
        			} catch (Exception exception) {
        				Log.e(TAG, "Exception caused by startPreview()", exception);
        			}
            	}
        	}
       	}
	}

	
	/**
	 * Zeroes the frame geometry so the next preview frame reads it again. Every camera release
	 * calls this.
	 */
	private void resetCameraFormat() {
		mCurrentWidth = 0;
		mCurrentHeight = 0;
		mCurrentFormat = 0;
		mCurrentLength = 0;
	}

	int displayOrientation = 0;
	boolean orientationChanged = false;

	/**
	 * (true,true) shows the box and starts the 6 s hide timer, and (true,false) hides it.
	 * (false,…) toggles, using timeCtlBox == 0 to mean hidden.
	 */
	private void setControlBox(boolean isDefine, boolean isVisible)
	{
		if((isDefine && isVisible) || (!isDefine && timeCtlBox == 0))
		{
			timeCtlBox = System.currentTimeMillis();
			ctlBox.setVisibility(View.VISIBLE);
		}
		else
		{
			timeCtlBox = 0;
			ctlBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles mute on the current call and on the global audio input together, and updates the mic
	 * icon and marker.
	 */
	private void MicController() {
		AmsipCall pCall = AVerInCallActivity.getActivity().getCurrentCall();
		if(pCall.isMuted()) {
			pCall.mMuted=false;
			AudioInput.muted=false;
			MicImage.setVisibility(View.GONE);
			MicBtn.setImageResource(R.drawable.microphone_normal);
		} else {
			pCall.mMuted=true;
			AudioInput.muted=true;
			MicBtn.setImageResource(R.drawable.microphone_mute_normal);
			MicImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Camera-off only changes icons and moves the preview off screen. The camera keeps running and
	 * frames keep flowing to the poster.
	 */
	private void OffCameraController() {
		if(mPrivacy == false) {
   		 	mPrivacy = true;
   		 	OffCameraBtn.setImageResource(R.drawable.camera_close_normal);
   		 	CameraImage.setVisibility(View.VISIBLE);
   		 	if(!hideLoacl){
				CameraDisable.setVisibility(View.VISIBLE);
			}
   	 		} else {
   	 			mPrivacy = false;
   	 			OffCameraBtn.setImageResource(R.drawable.camera_normal);
   	 			CameraImage.setVisibility(View.GONE);
   	 			CameraDisable.setVisibility(View.GONE);
   	 		}
		showViewCamera();
	}

	/**
	 * Same switch as the menu entry, but it also computes the display orientation from the sensor
	 * angle and current rotation, as setCameraOrientation does.
	 */
	private void SwitchCameraController() {
		if(numberOfCameras <= 0)
    	{
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("You don't have any camera")
				.setNeutralButton("Close", null);
				AlertDialog alert = builder.create();
				alert.show();
                } catch (Exception e) {
			Log.e(TAG, "Exception raised", e);
	        }
    	}
    	else if (numberOfCameras <= 1 && Build.VERSION.SDK_INT >= 9)
    	{
    		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Only ONE camera")
                     .setNeutralButton("Close", null);
			AlertDialog alert = builder.create();
			alert.show();
                } catch (Exception e) {
			Log.e(TAG, "Exception raised", e);
            }
    	}
    	else{
    		if(mCamera != null)
        	{
        		mCamera.setPreviewCallback(null);
        		mCamera.stopPreview();
        		viewCamera.setCamera(null);
        		mCamera.release();
        		mCamera = null;

				resetCameraFormat();
        	}
			if(useFrontFacingCamera == true) {
				useFrontFacingCamera = false;
			} else {
				useFrontFacingCamera = true;
			}
			mCamera = FindFrontFacingCamera();
	    	if(mCamera != null)
	    	{
	    		Camera.CameraInfo info = new Camera.CameraInfo();
	    		Camera.getCameraInfo(frontFacingCameraId, info);
	    		orientationResult = (info.orientation + rotate_selfview) % 360;
				orientationResult = (360 - orientationResult)%360;
				mCamera.setDisplayOrientation(orientationResult);
			    viewCamera.switchCamera(mCamera);
	    		try {
	    			mCamera.startPreview();
				} catch (Exception exception) {
					Log.e(TAG, "Exception caused by startPreview()", exception);
				}
	    	}
		}
	}

	/**
	 * Releases any open camera and reopens the chosen one with the computed display orientation.
	 * onResume schedules it once, 3 s after resume.
	 */
	private Runnable reStartCamera = new Runnable(){    
	    @Override   
	    public void run() {  
	    		if(mCamera != null){
	    			mCamera.setPreviewCallback(null);
	    			mCamera.stopPreview();
	    			viewCamera.setCamera(null);
	    			mCamera.release();
	    			mCamera = null;

					resetCameraFormat();
	    		}
	    		mCamera = FindFrontFacingCamera();
	    		if(mCamera != null) {
	    			Camera.CameraInfo info = new Camera.CameraInfo();
	    			Camera.getCameraInfo(frontFacingCameraId, info);
					orientationResult = (info.orientation + rotate_selfview) % 360;
					orientationResult = (360 - orientationResult)%360;
					mCamera.setDisplayOrientation(orientationResult);
	    			viewCamera.switchCamera(mCamera);
		    		try {
		    			mCamera.startPreview();
					} catch (Exception exception) {
						Log.e(TAG, "Exception caused by startPreview()", exception);
					}
	    		}
	    }    
	};

	/**
	 * Each control click also restarts the control box's 6 s hide timer.
	 */
	private View.OnClickListener MicBtnListener = new View.OnClickListener() {
		
	@Override
        public void onClick(View v) {
			timeCtlBox = System.currentTimeMillis();
			MicController();
		}
	};
	
	/**
	 * Sets bHang first, which stops connection and token polling as well as rotation handling. It
	 * then disables the call buttons and hangs up at most once before notifying
	 * AVerInCallActivity.
	 */
	private View.OnClickListener HangBtnListener = new View.OnClickListener() {
		
	@Override
        public void onClick(View v) {
	        
        	bHang = true;
                destroyBfcpPoster();
                
        	if(AVerInCallActivity.getActivity()!=null && !AVerInCallActivity.getActivity().get_AlreadyHang()) {
	        	MicBtn.setClickable(false);
	        	SwitchCameraBtn.setClickable(false);
	        	OffCameraBtn.setClickable(false);
        		AVerInCallActivity.getActivity().hang();
        		AmsipService.getService().earlyRelease();
	        	mChronometer_duration.stop();
	    
        		AVerInCallActivity.duration_time=mChronometer_duration.getText().toString();

        		killNotifyThread();
	        	notifyThread = new Thread(NotifyAverInCall);
	        	notifyThread.start();
        	}
        	
         }
	};
	
	private View.OnClickListener OffCameraBtnListener = new View.OnClickListener() {
		
	@Override
        public void onClick(View v) {
			timeCtlBox = System.currentTimeMillis();
			OffCameraController();
		}
	};
	
	private View.OnClickListener SwitchCameraBtnListener = new View.OnClickListener() {
		
	@Override
        public void onClick(View v) {
			timeCtlBox = System.currentTimeMillis();
			SwitchCameraController();
		}
	};
	
	private View.OnClickListener btnTeachingCloseListener = new View.OnClickListener() {
		
	@Override
        public void onClick(View v) {
			// Records the closed teaching overlay so processViews keeps it hidden next time.
			mEditor.putInt(TEACHING_CLOSE, 1);
			mEditor.commit();
			ctlTeaching.setVisibility(View.GONE);
		}
	};

	/**
	 * Toggles hiding the local preview. The camera-off mark is shown only while the preview is
	 * visible and the camera is off.
	 */
	private View.OnClickListener btnViewCameraListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			timeCtlBox = System.currentTimeMillis();
			if(hideLoacl) {

				hideLoacl = false;
				btnViewCamera.setImageResource(R.drawable.pip_normal);
				if(mPrivacy){
					CameraDisable.setVisibility(View.VISIBLE);
				}

			} else {
				hideLoacl = true;
				btnViewCamera.setImageResource(R.drawable.pip_close_normal);
				CameraDisable.setVisibility(View.GONE);
			}
			showViewCamera();
		}
	};

	/**
	 * When this side is not the master and nothing local is shared (viewType below PHOTO_VIEW),
	 * the picker popup opens for none or received content. Otherwise sharing stops and the normal
	 * layout returns.
	 */
	private View.OnClickListener btnShareBfcpListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			timeCtlBox = System.currentTimeMillis();
			if(lastId != MASTER_ID && PHOTO_VIEW > viewType)
			{
				if(viewType == NONE_VIEW || viewType == CONTENT_VIEW)
				{
					if(ctlSelectBfcp == null)
					{
						Context tContext = getApplicationContext();
						ctlSelectBfcp = new SelectBfcpDialog(tContext);
					}
					ctlSelectBfcp.update();
					ctlSelectBfcp.showAtLocation(ctlMain, Gravity.CENTER, 0, 0);
				
					btnShareBfcp.setSelected(true);
				}
			}
			else
			{
				hideBfcpContentHandle();
				viewType = NONE_VIEW;
				btnShareBfcp.setSelected(false);
				showNormalLayout();
			}	
		}
	};

	private View.OnClickListener btnBackPageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// When history is exhausted, the button is disabled instead of navigating.
			if(!viewWebsite.canGoBack())
			{
				btnBackPage.setImageResource(R.drawable.back_disabled);
				btnBackPage.setEnabled(false);
			}
			else
			{
				viewWebsite.goBack();
			}
		}
	};

	private View.OnClickListener btnForwardPageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(!viewWebsite.canGoForward())
			{
				btnForwardPage.setImageResource(R.drawable.forward_disabled);
				btnForwardPage.setEnabled(false);
			}
			else
			{
				viewWebsite.goForward();
			}
		}
	};

	private View.OnClickListener btnReloadPageListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			viewWebsite.reload();
		}
	};

	/**
	 * Turning paint on hides the control box and calls showBfcpLayout, which makes the content
	 * full screen because isPaint is set. Turning it off shows the box again.
	 */
	private View.OnClickListener btnPaintOnOffListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(isPaint)
			{
				setIsPaint(false);
				setControlBox(true, true);
			}
			else
			{
				setIsPaint(true);
				setControlBox(true, false);
				showBfcpLayout();
			}

			goneDrawColor();
		}
	};

	private View.OnClickListener btnDrawListener = new View.OnClickListener() {

		@SuppressLint("SimpleDateFormat")
		@Override
		public void onClick(View v) {
			// isOk records whether the palette was open, so a second tap on DrawColor closes it
			// instead of reopening it.
			boolean isOk = goneDrawColor();

			int tViewId = v.getId();
			// Tools and colours behave as two radio groups: the whole group is deselected first,
			// and then the tapped button is selected.
			if((tViewId == R.id.Pen) || (tViewId == R.id.Highlighter) || (tViewId == R.id.Spotlight) || (tViewId == R.id.Eraser))
			{
				btnPen.setSelected(false);
				btnHighlighter.setSelected(false);
				btnSpotlight.setSelected(false);
				btnEraser.setSelected(false);
			}
			else if((tViewId == R.id.ColorYellow) || (tViewId == R.id.ColorRed) || (tViewId == R.id.ColorGreen)
					|| (tViewId == R.id.ColorBlue) || (tViewId == R.id.ColorBlack))
			{
				btnColorYellow.setSelected(false);
				btnColorRed.setSelected(false);
				btnColorGreen.setSelected(false);
				btnColorBlue.setSelected(false);
				btnColorBlack.setSelected(false);
			}

			switch(tViewId)
			{
				case R.id.Pen:
					btnPen.setSelected(true);
					viewDraw.curController.switchToTool(CanvasController.Tool.FREEHAND);
					break;

				case R.id.Highlighter:
					btnHighlighter.setSelected(true);
					viewDraw.curController.switchToTool(CanvasController.Tool.HIGHLIGHTER);
					break;

				case R.id.DrawColor:
				{
					if(!isOk)
					{
						btnDrawColor.setSelected(true);
						ctlColor.setVisibility(View.VISIBLE);
					}
				}
				break;

				case R.id.ColorYellow:
					btnColorYellow.setSelected(true);
					btnDrawColor.setImageResource(R.drawable.color_yellow_normal);
					viewDraw.curController.setColor(0xFFFFF000);
					break;

				case R.id.ColorRed:
					btnColorRed.setSelected(true);
					btnDrawColor.setImageResource(R.drawable.color_red_normal);
					viewDraw.curController.setColor(Color.RED);
					break;

				case R.id.ColorGreen:
					btnColorGreen.setSelected(true);
					btnDrawColor.setImageResource(R.drawable.color_green_normal);
					viewDraw.curController.setColor(0xFF21B04B);
					break;

				case R.id.ColorBlue:
					btnColorBlue.setSelected(true);
					btnDrawColor.setImageResource(R.drawable.color_blue_normal);
					viewDraw.curController.setColor(0xFF3F48CC);
					break;

				case R.id.ColorBlack:
					btnColorBlack.setSelected(true);
					btnDrawColor.setImageResource(R.drawable.color_black_normal);
					viewDraw.curController.setColor(Color.BLACK);
					break;

				case R.id.Spotlight:
					btnSpotlight.setSelected(true);
					viewDraw.curController.switchToTool(CanvasController.Tool.POINTER);
					break;

				case R.id.Eraser:
					btnEraser.setSelected(true);
					viewDraw.curController.switchToTool(CanvasController.Tool.ERASER);
            		break;

				case R.id.Save:
				{
					saveCaptureImage();
				}
				break;

				case R.id.ClearAll:
				{
					viewDraw.curController.clearCurrentCanvasModel(true);
				}
				break;

				default:
					break;
			}

		}
	};

	/**
	 * Any touch on the canvas closes the palette. Returning false lets the canvas still handle the
	 * stroke.
	 */
	private View.OnTouchListener viewDrawListener = new View.OnTouchListener() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			goneDrawColor();
			return false;
		}
	};

	private View.OnLayoutChangeListener ctlMainListener = new View.OnLayoutChangeListener() {

		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// showLayout runs again only when the root's bounds actually change, for example after
			// rotation.
			if(left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
			{
				showLayout();
			}
		}
	};

	/**
	 * A tap on the local preview toggles the control box.
	 */
	private View.OnClickListener viewCameraListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setControlBox(false, false);
		}
	};
	
	private TextView.OnEditorActionListener editUrlListener = new TextView.OnEditorActionListener() {

		@SuppressLint("DefaultLocale")
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE ||
			    (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_DOWN))
			{
				String tUrl = editUrl.getText().toString();
				if(tUrl.toLowerCase().indexOf("http") < 0)
				{
					tUrl = "http://" + tUrl;
				}
				viewWebsite.loadUrl(tUrl);
			}
			return false;
		}
	};

	private WebViewClient viewWebsiteWVC = new WebViewClient(){
		// Every link loads inside the same view, so the page stays in the shared area.
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url){
	         view.loadUrl(url);
	         return true;
	    }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			editUrl.setText(url);
			barUpload.setVisibility(View.VISIBLE);
        }

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clears back-history once after loadWebsite so the previous site cannot be reached,
			// then updates the back and forward buttons.
			if(isClearHistory)
			{
				viewWebsite.clearHistory();
				isClearHistory = false;
			}
	        if(viewWebsite.canGoBack())
	        {
	        	btnBackPage.setImageResource(R.drawable.back_normal);
	        	btnBackPage.setEnabled(true);
	        }
	        else
	        {
	        	btnBackPage.setImageResource(R.drawable.back_disabled);
	        	btnBackPage.setEnabled(false);
	        }

			if(viewWebsite.canGoForward())
			{
				btnForwardPage.setImageResource(R.drawable.forward_normal);
				btnForwardPage.setEnabled(true);
			}
			else
			{
				btnForwardPage.setImageResource(R.drawable.forward_disabled);
				btnForwardPage.setEnabled(false);
			}
			
			barUpload.setVisibility(View.INVISIBLE);
		}
	};

	private WebChromeClient viewWebsiteWCC = new WebChromeClient() {
		   @Override
		   public void onProgressChanged(WebView view, int progress) {
			  barUpload.setProgress(progress);
		   }
	};

	private boolean isClearHistory = false;

	/**
	 * While content is shared and no hang-up is in progress, renders the capture area every 500 ms
	 * and hands it to the poster. It stops rescheduling itself once either condition fails.
	 */
	private Runnable timer500 = new Runnable() {
		@Override
		public void run() {
			if(!bHang && viewType >= PHOTO_VIEW)
			{
				Bitmap tCaptureImage = getCaptureImage();
				if(tCaptureImage != null)
				{
					if(bfcpPoster != null)
					{
						bfcpPoster.setPostImage(tCaptureImage);
					}
					tCaptureImage.recycle();
				}
				timer500Handler.postDelayed(this, 500);
			}
		}
	};

	/**
	 * Once a second: hides the control box after 6 s and the banners after BFCP_MESSAGE_TIME, then
	 * polls connection and floor state. It stops when nDisconnect is negative.
	 */
	private Runnable timer1000 = new Runnable() {
		@Override
		public void run() {
			if(nDisconnect >= 0)
			{
				if(goneViewByTime(ctlBox, timeCtlBox, 6000))
				{
					timeCtlBox = 0;
				}
				if(goneViewByTime(txtStartBfcp, timeStartBfcp, BFCP_MESSAGE_TIME))
				{
					timeStartBfcp = 0;
				}
				if(goneViewByTime(txtEndBfcp, timeEndBfcp, BFCP_MESSAGE_TIME))
				{
					timeEndBfcp = 0;
				}

				detectConnect();
				timer1000Handler.postDelayed(this, 1000);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler boxHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setControlBox(false, false);
        }
	};

	/**
	 * A double tap toggles full-screen content.
	 */
	@SuppressLint("HandlerLeak")
	private Handler fullHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isFullBfcp = !isFullBfcp;
			showBfcpLayout();
        }
	};

	/**
	 * msg.what is added to the current photo index. displayPhoto ignores results outside the list.
	 */
	@SuppressLint("HandlerLeak")
	private Handler pageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			displayPhoto(photoIdx + msg.what);
        }
	};

	/**
	 * When the platform stops the projection, the reader is released and the projection cleared.
	 * The next website choice then asks for capture permission again.
	 */
	private MediaProjection.Callback mediaCallback = new MediaProjection.Callback() {
		@Override
		public void onStop() {
			if(mediaUtility != null)
			{
				releaseMediaReader();
				mediaUtility.unregisterCallback(mediaCallback);
				mediaUtility = null;
			}
		}
	};

	/**
	 * Runs on the media thread. It takes the newest captured frame, crops it to the capture area
	 * and passes it to the poster.
	 */
	private class MediaAvailableListener implements ImageReader.OnImageAvailableListener {

		@Override
		public void onImageAvailable(ImageReader reader) {
			Log.d(TAG, "MediaProjection.onImageAvailable().Start");
			Image tImage = null;
			try{
				tImage = reader.acquireLatestImage();
			}catch(Exception e){
				Log.e(TAG, "MediaProjection."+e.getMessage());
			}

			if(tImage != null)
			{
				sendImage(tImage);
				tImage.close();
			}
			Log.d(TAG, "MediaProjection.onImageAvailable().End");
		}

		private void sendImage(Image srcImage)
		{
			Log.d(TAG, "MediaProjection.sendImage().Start");
			// Only viewType values of 2 or more are sent, so nothing is posted with no content or
			// while the photo picker is open.
			if(!bHang && viewType >= WEBSITE1_INTENT ){
				Image.Plane tPlane = srcImage.getPlanes()[0];
				if(tPlane != null)
				{
					Bitmap tScreenImage = null;
					ByteBuffer tBuffer = tPlane.getBuffer();
					if(tBuffer != null)
					{
						try{
							// Rows can be padded, so the bitmap width is rowStride / pixelStride.
							// For example, 4352 / 4 gives 1088 for a 1080-wide display, and the
							// copy then fills the buffer exactly.
							int tWidth = tPlane.getRowStride() / tPlane.getPixelStride();
							int tHeight = mediaHeight;
							tScreenImage = Bitmap.createBitmap(tWidth, tHeight, Bitmap.Config.ARGB_8888);
							tScreenImage.copyPixelsFromBuffer(tBuffer);
						}catch(Exception e){
							tScreenImage = null;
							Log.e(TAG, "MediaProjection."+e.getMessage());
						}

						if(tScreenImage != null)
						{
							int[] tLocations = new int[2];
							ctlCapture.getLocationOnScreen(tLocations);

							int tX = tLocations[0];
							int tY = tLocations[1];
							int tW = ctlCapture.getWidth();
							int tH = ctlCapture.getHeight();
							Bitmap tCaptureImage = null;

							// The crop uses the capture area's on-screen position and is skipped
							// when it would extend past the captured bitmap.
							if(tW > 0 && tH > 0 && (tX + tW) <= tScreenImage.getWidth() && (tY + tH) <= tScreenImage.getHeight())
							{
						        try{
									tCaptureImage = Bitmap.createBitmap(tScreenImage, tX, tY, tW, tH);
								}catch(Exception e){
									tCaptureImage = null;
									Log.e(TAG, "MediaProjection." + e.getMessage());
								}
							}

							if(tCaptureImage != null)
							{
								if(bfcpPoster != null)
								{
									bfcpPoster.setPostImage(tCaptureImage);
								}
								tCaptureImage.recycle();
							}

							tScreenImage.recycle();
							Log.d(TAG, "MediaProjection.sendImage().End");
						}
					}
				}
			}
		}
	}

	/**
	 * Popup for choosing what to share. Website choices request capture permission only when no
	 * projection is running yet.
	 */
	private class SelectBfcpDialog extends PopupWindow {
		@SuppressLint("InflateParams")
		public SelectBfcpDialog(Context context) {
			View tView = ((LayoutInflater) InVideoCallActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.bfcp_select_ctl, null);
			setContentView(tView);

			Resources tResources = InVideoCallActivity.this.getResources();
			float tScale = tResources.getDisplayMetrics().density;
			// Size in dp converted to pixels with rounding: at density 2.0, 260 becomes 520 and
			// 290 becomes 580.
			int tW = (int) (260.0f * tScale + 0.5f);
			setWidth(tW);
			int tH = (int) (290.0f * tScale + 0.5f);
			setHeight(tH);
			setFocusable(true);
			setOutsideTouchable(true);

			Bitmap tBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			BitmapDrawable tBD = new BitmapDrawable(tResources, tBitmap);
			setBackgroundDrawable(tBD);

			TextView btnPhoto = (TextView) tView.findViewById(R.id.PhotoText);
			btnPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// PHOTO_INTENT marks the picker as open. Multiple selection is offered from
					// SDK 19 on.
					viewType = PHOTO_INTENT;
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					if(19 <= Build.VERSION.SDK_INT)
					{
						intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					}
					Intent tIntent = Intent.createChooser(intent, "Select Photo");
					InVideoCallActivity.this.startActivityForResult(tIntent, SELECT_PHOTO);
					SelectBfcpDialog.this.dismiss();
				}
			});

			TextView btnGoogle = (TextView) tView.findViewById(R.id.GoogleText);
			btnGoogle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a running projection the floor is requested at once. Otherwise the
					// website marker is kept in viewType so onActivityResult can map it after
					// permission is granted.
					if(mediaUtility != null)
					{
						int tRes = showBfcpContentHandle();
						if(tRes == 0)
						{
							viewType = WEBSITE1_VIEW;
							loadWebsite();
							showBfcpLayout();
						}
					}
					else
					{
						viewType = WEBSITE1_INTENT;
						Intent tIntent = mediaManager.createScreenCaptureIntent();
						InVideoCallActivity.this.startActivityForResult(tIntent, CAPTURE_SCREEN);
					}
					SelectBfcpDialog.this.dismiss();
				}
			});

			TextView btnDropbox = (TextView) tView.findViewById(R.id.DropboxText);
			btnDropbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mediaUtility != null)
					{
						int tRes = showBfcpContentHandle();
						if(tRes == 0)
						{
							viewType = WEBSITE2_VIEW;
							loadWebsite();
							showBfcpLayout();
						}
					}
					else
					{
						viewType = WEBSITE2_INTENT;
						Intent tIntent = mediaManager.createScreenCaptureIntent();
						InVideoCallActivity.this.startActivityForResult(tIntent, CAPTURE_SCREEN);
					}
					SelectBfcpDialog.this.dismiss();
				}
			});

			TextView btnWebsite = (TextView) tView.findViewById(R.id.WebsiteText);
			btnWebsite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mediaUtility != null)
					{
						int tRes = showBfcpContentHandle();
						if(tRes == 0)
						{
							viewType = WEBSITE3_VIEW;
							loadWebsite();
							showBfcpLayout();
						}
					}
					else
					{
						viewType = WEBSITE3_INTENT;
						Intent tIntent = mediaManager.createScreenCaptureIntent();
						InVideoCallActivity.this.startActivityForResult(tIntent, CAPTURE_SCREEN);
					}
					SelectBfcpDialog.this.dismiss();
				}
			});

			// Dismissing without a choice deselects the share button. A choice sets viewType to a
			// marker first, so the button stays selected.
			setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if(viewType == NONE_VIEW || viewType == CONTENT_VIEW)
					{
						btnShareBfcp.setSelected(false);
					}
				}
			});
		}
	}

	private ImageView CameraDisable;

	private HeadsetPlugReceiver headsetPlugReceiver;

	private MediaProjectionManager mediaManager;
	private ImageReader mediaReader;
	private VirtualDisplay mediaDisplay;
	private MediaProjection mediaUtility;
	private Thread mediaThread;
	private Handler mediaHandler;
	private Looper mediaLooper;

	private VideoCameraPreview viewCamera;
	private VideoDisplay viewRemote;
	private ContentDisplay viewSlave;
	private PhotoDisplay viewPhoto;
	private WebsiteDisplay viewWebsite;
	private CanvasView viewDraw;
	private long deltaTime;
	private long curTime;
	private long prevTime;
	private float meanFps = 0;
	double aproxFps = 0;
	private int count_previewcallback = 0;
	/**
	 * Last computed camera display orientation, shared by the reopen paths.
	 */
	static int orientationResult = 0;
	/**
	 * Last display rotation handled by setCameraOrientation. It starts at -1, so the first check
	 * always runs.
	 */
	private int video_orientation = -1;
	/**
	 * Current self-view rotation in degrees (0, 90, 180 or 270). It is -1 until
	 * setCameraOrientation first runs.
	 */
	private int rotate_selfview = -1;
	private int viewCameraY = 0;
	private ImageView CameraImage;
	private ImageView MicImage;
	/**
	 * Set on hang-up. It stops connection polling, rotation handling and content posting.
	 */
	private boolean bHang = false;
	private ImageButton btnPaintOnOff;
	private ImageButton btnDrawColor;
	private RelativeLayout ctlTeaching;
	private ImageView btnTeachingClose;

	private ImageButton btnPen;
	private ImageButton btnHighlighter;

	private ImageButton btnColorYellow;
	private ImageButton btnColorRed;
	private ImageButton btnColorGreen;
	private ImageButton btnColorBlue;
	private ImageButton btnColorBlack;

	private ImageButton btnSpotlight;
	private ImageButton btnEraser;
	private ImageButton btnSave;
	private ImageButton btnClearAll;

	private EditText editUrl;
	private AsyncBfcpPoster bfcpPoster;
	private TextView txtEndBfcp;
	private TextView txtStartBfcp;
	private TextView txtPhotoIdx;
	private RelativeLayout ctlWebsiteTitle;
	private LinearLayout ctlMaster;
	private RelativeLayout ctlBfcp;
	private RelativeLayout ctlCapture;
	private RelativeLayout ctlBox;
	private RelativeLayout ctlPaint;
	private RelativeLayout ctlDraw;
	private RelativeLayout ctlColor;
	private RelativeLayout ctlMain;
	private ImageView btnShareBfcp;
	private ImageView MicBtn;
	private ImageView HangBtn;
	private ImageView OffCameraBtn;
	private SelectBfcpDialog ctlSelectBfcp;

	private ImageView btnViewCamera;

	private ImageView btnBackPage;
	private ImageView btnForwardPage;
	private ImageView btnReloadPage;
	private ProgressBar barUpload;
	private ImageView SwitchCameraBtn;
	private TextView AudioOnlyText;

	/**
	 * Current content state: a view constant, or a pending-picker marker below 16.
	 */
	private int viewType = NONE_VIEW;
	/**
	 * Last floor token seen by detectConnect. Transitions are acted on only when it changes.
	 */
	private int lastId = NONE_ID;
	private int statusHeight = 0;
	private boolean isFullBfcp = false;
	private int photoIdx = -1;
	private int mediaWidth = 0;
	private int mediaHeight = 0;
	private ArrayList<Uri> photoList = new ArrayList<Uri>();
	OrientationChangeCallback orientationCallback = null;

    /**
     * Device orientation index 0–3 that setCameraOrientation and the rotation menu update.
     */
    static int deviceOrientation = 3;
    static boolean vertical = false;
}
