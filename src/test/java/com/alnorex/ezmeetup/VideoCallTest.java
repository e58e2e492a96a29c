package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    private SipPeer peer;
    private ServiceController<AmsipService> service;
    private ActivityController<AVerInCallActivity> inCall;
    private ActivityController<InVideoCallActivity> video;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FRONT, true);
        // CameraInfo.facing 0 is back and 1 is front, so ids 0 and 1 become one camera of each
        // kind.
        for (int id = 0; id < 2; id++) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            info.facing = id;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(id, info);
        }
        peer = new SipPeer("secret");
        // 512 rather than the default 64 keeps video in the answer, so the call becomes a video
        // call.
        peer.videoBitrate = 512;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("aver_auto_signin", false).putString("aver_sip_port_directcall", String.valueOf(SipPeer.freePort())).commit();
        service = Robolectric.buildService(AmsipService.class).create();
        service.get().initiateOutgoingCall("bob@" + peer.address());
        inCall = Robolectric.buildActivity(AVerInCallActivity.class).setup();
        // The SIP exchange runs on other threads, so the test waits for mState 2 before reading
        // which activity the in-call screen started.
        AmsipServiceTest.waitFor(() -> inCall.get().getCurrentCall().mState == 2);
        Intent open = shadowOf(inCall.get()).getNextStartedActivity();
        video = Robolectric.buildActivity(InVideoCallActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The video screen is torn down first, and the peer last, so the SIP stack is still up
        // while the service ends its call.
        video.pause().stop().destroy();
        inCall.destroy();
        service.destroy();
        peer.close();
    }

    private android.view.View view(int id) {
        return video.get().findViewById(id);
    }

    /** Robolectric leaves the window hidden; shown, as on a device, the duration ticks. */
    private void showWindow() {
        // dispatchAppVisibility is not public API, so it is reached through reflection on the
        // decor view's root.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(video.get().getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    /** The call has ended: the video screen is closed, the end screen carries its duration, and none of its checks runs on. */
    private void videoScreenClosedWith(Intent end) {
        assertTrue(video.get().isFinishing());
        assertEquals(((android.widget.TextView) view(R.id.Chronometer_duration)).getText().toString(), end.getStringExtra("duration"));
        // Running the clock 31 seconds past the end lets any leftover one-second check from the
        // video screen fire inside this test instead of in a later one.
        shadowOf(Looper.getMainLooper()).idleFor(31, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void micAndCameraControlsChangeTheirState() {
        // All three indicator icons start hidden.
        for (int icon : new int[] { R.id.MicImage, R.id.CameraImage, R.id.camera_disable }) {
            assertEquals(android.view.View.GONE, view(icon).getVisibility());
        }
        view(R.id.Mic).performClick();
        // Mute is read from AudioInput's static flag, so a test that leaves it set would affect
        // the next one; the second click clears it.
        assertTrue(com.beldanix.amsip.AudioInput.muted);
        assertEquals(android.view.View.VISIBLE, view(R.id.MicImage).getVisibility());
        view(R.id.Mic).performClick();
        assertFalse(com.beldanix.amsip.AudioInput.muted);

        view(R.id.OffCamera).performClick();
        assertEquals(android.view.View.VISIBLE, view(R.id.CameraImage).getVisibility());
        assertEquals(android.view.View.VISIBLE, view(R.id.camera_disable).getVisibility());
        view(R.id.ViewCamera).performClick();
        assertEquals(android.view.View.GONE, view(R.id.camera_disable).getVisibility());
        // The preview is moved out of sight only when OffCamera is pressed while the camera view
        // is shown, as ViewCamera was just clicked.
        view(R.id.OffCamera).performClick();
        assertEquals(InVideoCallActivity.HIDE_POSITION, view(R.id.camera_preview).getY(), 0); // hidden by the user
        view(R.id.ViewCamera).performClick();
        assertTrue(view(R.id.camera_preview).getY() < InVideoCallActivity.HIDE_POSITION);
    }

    @Test
    public void optionsMenuTurnsTheScreenAndSwitchesAndRotatesTheCamera() {
        InVideoCallActivity activity = video.get();
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_toggleorientation));
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_toggleorientation));
        // The second toggle is checked through the stored preference rather than the requested
        // orientation.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.getInt("key_video_orientation", -1));

        // The front camera (id 1) is opened first; switching opens the back one.
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_switchcamera));
        assertEquals(0, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());

        com.beldanix.amsip.VideoOrientationCompatibility rotations = new com.beldanix.amsip.VideoOrientationCompatibility(settings);
        for (int turn = 1; turn <= 4; turn++) {
            activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_togglerotateselfviewdisplay));
            // Four presses step the self-view rotation through 90, 180, 270 and 0 degrees, since
            // turn*90 % 360 wraps at the fourth.
            assertEquals(turn * 90 % 360, rotations.getDisplayRotation(activity.getRequestedOrientation(), false).intValue());
        }
        assertTrue(activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_restartvideo)));
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hangingUpShowsTheEndScreen() throws Exception {
        view(R.id.Hang).performClick();
        assertTrue(inCall.get().get_AlreadyHang());
        AmsipServiceTest.waitFor(() -> inCall.get().isFinishing());
        Intent end = shadowOf(inCall.get()).getNextStartedActivity();
        assertEquals(AVerCallEndActivity.class.getName(), end.getComponent().getClassName());
        // Hanging up must send a BYE on the dialog, which the peer records in seen.
        assertTrue(peer.seen.contains("BYE"));
        videoScreenClosedWith(end);
    }

    @Test
    public void cameraFramesReachTheEngineVideoPort() throws Exception {
        // Backlog 1 on loopback is enough for the one connection the screen makes; the port must
        // be free or the test fails at once.
        try (java.net.ServerSocket engine = new java.net.ServerSocket(5676, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            android.hardware.Camera camera = video.get().mCamera;
            assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId()); // the front camera
            android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
            // A preview frame holds a full-size luma plane plus half as many chroma bytes, e.g.
            // 640×480 gives 307200 + 153600 = 460800 bytes; only the luma part is filled with 7.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            java.util.Arrays.fill(frame, 0, size.width * size.height, (byte) 7); // luma
            // The screen connects only once frames flow, so a frame is fed before each accept
            // attempt.
            java.net.Socket frames = accept(engine, () -> shadowOf(camera).invokePreviewCallback(frame));
            for (int i = 0; i < 5; i++) {
                Thread.sleep(50);
                shadowOf(camera).invokePreviewCallback(frame);
            }
            // Reads a 4-byte prefix plus one luma plane and checks its first and last bytes carry
            // the fill value.
            byte[] sent = new byte[4 + size.width * size.height];
            frames.setSoTimeout(5000);
            new java.io.DataInputStream(frames.getInputStream()).readFully(sent);
            assertEquals(7, sent[4]);
            assertEquals(7, sent[sent.length - 1]);
            frames.close();
        }
    }

    @Test
    public void durationRunsAndThirtyFailedConnectionChecksEndTheCall() {
        showWindow();
        // The window was shown first, so two seconds on the looper move the chronometer off 00:00.
        shadowOf(Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse("00:00".equals(((android.widget.TextView) view(R.id.Chronometer_duration)).getText().toString()));
        com.beldanix.amsip.FarSide.dropsOffTheNetwork(service.get().getAmsipTask());
        // After the far side drops off, 29 seconds of failed checks keep the call up and the
        // thirtieth second ends it.
        shadowOf(Looper.getMainLooper()).idleFor(29, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(inCall.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(inCall.get().isFinishing());
        Intent end = shadowOf(inCall.get()).getNextStartedActivity();
        assertEquals(video.get().getString(R.string.far_side_network_disconnect), end.getStringExtra("text"));
        // Two seconds before the drop plus thirty seconds of checks give about 00:32, hence the
        // "00:3" prefix.
        assertTrue(end.getStringExtra("duration").startsWith("00:3"));
        videoScreenClosedWith(end);
    }

    @Test
    public void farSideHangingUpClosesTheVideoScreenWithItsDuration() throws Exception {
        showWindow();
        shadowOf(Looper.getMainLooper()).idleFor(4, java.util.concurrent.TimeUnit.SECONDS);
        // The peer ends the call with a BYE on the dialog it created when it answered the INVITE.
        peer.hangUp();
        AmsipServiceTest.waitFor(() -> inCall.get().isFinishing());
        Intent end = shadowOf(inCall.get()).getNextStartedActivity();
        assertFalse("00:00".equals(end.getStringExtra("duration")));
        videoScreenClosedWith(end);
    }

    private static void stroke(com.alnorex.canvas.CanvasController canvas, float y) {
        // Down at (10,y), drag to (40,y+20), release at (80,y+50): one short diagonal stroke.
        canvas.singleTouchDownEventHandle(new android.graphics.PointF(10, y));
        canvas.singleTouchDragEventHandle(new android.graphics.PointF(40, y + 20));
        canvas.singleTouchReleaseEventHandle(new android.graphics.PointF(80, y + 50));
    }

    /** The screen's connection to server, taking step before each of up to 50 tries. */
    private static java.net.Socket accept(java.net.ServerSocket server, Runnable step) throws java.io.IOException {
        // Each failed accept waits 100 ms, so 50 tries allow about five seconds plus the steps;
        // with no connection the result is null.
        server.setSoTimeout(100);
        for (int i = 0; i < 50; i++) {
            step.run();
            try {
                return server.accept();
            } catch (java.net.SocketTimeoutException notYet) {
            }
        }
        return null;
    }

    /** Shares a picture as the photo picker hands it back. */
    private void sharePhoto() throws Exception {
        // A 64×48 PNG in the app's files directory stands for a picture the user picked.
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        view(R.id.ShareBfcp).performClick();
        android.widget.PopupWindow select = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        select.getContentView().findViewById(R.id.PhotoText).performClick();
        Intent picker = shadowOf(video.get()).getNextStartedActivityForResult().intent;
        Intent picked = new Intent().setData(android.net.Uri.fromFile(photo));
        // The data URI and a one-item ClipData both point at the same file, which the page index
        // counts as two photos.
        picked.setClipData(android.content.ClipData.newRawUri("second", android.net.Uri.fromFile(photo)));
        shadowOf(video.get()).receiveResult(picker, android.app.Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFlingTurnsThePhotoPageAndAPinchZooms() throws Exception {
        sharePhoto();
        android.widget.TextView page = (android.widget.TextView) view(R.id.PhotoIndexText);
        assertEquals("1 / 2", page.getText().toString());
        PhotoDisplay photos = (PhotoDisplay) view(R.id.PhotoView);
        // A fling from x 400 to x 50 with velocity -3000 moves left, which turns to the next
        // photo.
        photos.onFling(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 400, 100, 0),
                android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 50, 100, 0), -3000, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 / 2", page.getText().toString());

        float[] before = new float[9], after = new float[9];
        photos.getImageMatrix().getValues(before);
        float x = photos.getWidth() / 2f, y = photos.getHeight() / 2f;
        photos.onTouchEvent(touch(android.view.MotionEvent.ACTION_DOWN, x - 40, y));
        // Pointer index 1 is packed into the action bits, marking the second finger as the one
        // that went down.
        photos.onTouchEvent(touch(android.view.MotionEvent.ACTION_POINTER_DOWN | 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 40, y, x + 40, y));
        // The fingers start 80 px apart and spread to 120, 160, 200, 240 and 280, so the image
        // matrix's x scale must grow.
        for (int spread = 60; spread <= 140; spread += 20) {
            photos.onTouchEvent(touch(android.view.MotionEvent.ACTION_MOVE, x - spread, y, x + spread, y));
        }
        photos.getImageMatrix().getValues(after);
        assertTrue(after[0] > before[0]);
    }

    private static android.view.MotionEvent touch(int action, float... xy) {
        // Coordinates come in x,y pairs, one per finger, and pointer ids are 0, 1 and so on in
        // that order.
        int fingers = xy.length / 2;
        android.view.MotionEvent.PointerProperties[] ids = new android.view.MotionEvent.PointerProperties[fingers];
        android.view.MotionEvent.PointerCoords[] at = new android.view.MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new android.view.MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new android.view.MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        return android.view.MotionEvent.obtain(0, 0, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void sharedPhotoFramesReachTheEngineContentPort() throws Exception {
        try (java.net.ServerSocket content = new java.net.ServerSocket(5677, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            sharePhoto();
            assertEquals(1, service.get().getAmsipTask().getbfcptokenid());
            assertEquals(android.view.View.VISIBLE, view(R.id.PhotoView).getVisibility());
            // The content stream starts from the looper, so each accept attempt first runs it for
            // 500 ms.
            java.net.Socket frames = accept(content, () -> shadowOf(Looper.getMainLooper()).idleFor(500, java.util.concurrent.TimeUnit.MILLISECONDS));
            byte[] header = new byte[10];
            new java.io.DataInputStream(frames.getInputStream()).readFully(header);
            // The 10-byte header holds a little-endian 32-bit length in bytes 0-3, a type byte at
            // 4, and 16-bit width and height at 6-7 and 8-9.
            int length = (header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16 | (header[3] & 0xff) << 24;
            int width = (header[6] & 0xff) | (header[7] & 0xff) << 8;
            int height = (header[8] & 0xff) | (header[9] & 0xff) << 8;
            assertEquals(7, header[4]);
            assertTrue(width > 0 && height > 0);
            // Four bytes per pixel: a 64×48 image, for example, must report a length of 12288.
            assertEquals(width * height * 4, length);
            frames.close();

            view(R.id.ShareBfcp).performClick();
            // Pressing share again releases the floor, and the token id returns to -1.
            assertEquals(-1, service.get().getAmsipTask().getbfcptokenid());
        }
    }

    @Test
    public void webPageIsSharedAfterTheCapturePermission() throws Exception {
        view(R.id.ShareBfcp).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.WebsiteText).performClick();
        Intent permission = shadowOf(video.get()).getNextStartedActivityForResult().intent;
        // The system hands back a projection token, as the capture permission dialog does
        final android.os.Binder token = new android.os.Binder();
        // The proxy answers asBinder with the token, false or 0 for boolean and int methods, and
        // null otherwise, just enough for a projection built from the token.
        Object projection = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {android.media.projection.IMediaProjection.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? token : method.getReturnType() == boolean.class ? (Object) false
                                : method.getReturnType() == int.class ? (Object) 0 : null);
        // Attaching the proxy lets the token resolve locally to this projection.
        token.attachInterface((android.os.IInterface) projection, android.media.projection.IMediaProjection.class.getName());
        android.os.Bundle result = new android.os.Bundle();
        result.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        shadowOf(video.get()).receiveResult(permission, android.app.Activity.RESULT_OK, new Intent().putExtras(result));
        shadowOf(Looper.getMainLooper()).idle();

        org.robolectric.shadows.ShadowWebView page = shadowOf((android.webkit.WebView) view(R.id.WebsiteView));
        assertEquals(android.view.View.VISIBLE, view(R.id.WebsiteView).getVisibility());
        assertEquals("https://google.com", page.getLastLoadedUrl());
        assertEquals(1, service.get().getAmsipTask().getbfcptokenid());

        android.widget.EditText address = (android.widget.EditText) view(R.id.UrlEdit);
        address.setText("example.org");
        address.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("http://example.org", page.getLastLoadedUrl());
        // The history entries give the back and forward buttons pages to move between.
        page.pushEntryToHistory("https://google.com"); // the pages the browser has shown
        page.pushEntryToHistory("http://example.org");
        view(R.id.BackPage).performClick();
        assertEquals(1, page.getGoBackInvocations());
        view(R.id.ForwardPage).performClick();
        assertEquals(1, page.getGoForwardInvocations());
        view(R.id.ReloadPage).performClick();
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void farSideContentIsShownWhenItTakesTheFloor() {
        // Plays a remote floor request on the service's task; one second on the looper lets the
        // screen react.
        com.beldanix.amsip.FarSide.takesTheFloor(service.get().getAmsipTask());
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(android.view.View.VISIBLE, view(R.id.ContentSlave).getVisibility());
        assertEquals(android.view.View.VISIBLE, view(R.id.ControlBfcp).getVisibility());
        android.widget.TextView notice = (android.widget.TextView) view(R.id.StartBfcpText);
        assertEquals(android.view.View.VISIBLE, notice.getVisibility());
        assertEquals(video.get().getString(R.string.aver_start_bfcp), notice.getText().toString());
    }

    @Test
    public void backAsksAndThenHangsUp() throws Exception {
        video.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        assertEquals(video.get().getString(R.string.aver_exit_call), shadowOf(confirm).getMessage().toString());
        // Confirming the dialog must hang up the same way the Hang button does, ending on the
        // call-end screen.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AmsipServiceTest.waitFor(() -> inCall.get().isFinishing());
        assertTrue(inCall.get().get_AlreadyHang());
        Intent end = shadowOf(inCall.get()).getNextStartedActivity();
        assertEquals(AVerCallEndActivity.class.getName(), end.getComponent().getClassName());
        videoScreenClosedWith(end);
    }

    @Test
    public void annotationStrokesLandInTheCanvasAndAreSaved() throws Exception {
        sharePhoto();
        // Drawing is done on a shared photo, with painting switched on before a tool is picked.
        view(R.id.PaintOnOff).performClick();
        view(R.id.Pen).performClick();
        view(R.id.DrawColor).performClick();
        view(R.id.ColorRed).performClick();
        com.alnorex.canvas.CanvasController canvas = ((com.alnorex.canvas.CanvasView) view(R.id.DrawView)).curController;
        stroke(canvas, 10);
        assertEquals(1, canvas.getCurrentCanvasModel().getAllCanvasObjects().size());
        assertEquals(android.graphics.Color.RED, canvas.getToolColor(com.alnorex.canvas.CanvasController.Tool.FREEHAND));

        view(R.id.Highlighter).performClick();
        view(R.id.DrawColor).performClick();
        view(R.id.ColorBlue).performClick();
        stroke(canvas, 200);
        assertEquals(2, canvas.getCurrentCanvasModel().getAllCanvasObjects().size());
        // Only the low 24 bits are compared, because the highlighter's alpha makes it translucent.
        assertEquals(0x3F48CC, canvas.getToolColor(com.alnorex.canvas.CanvasController.Tool.HIGHLIGHTER) & 0xFFFFFF); // translucent blue
        view(R.id.Spotlight).performClick();
        stroke(canvas, 100);
        // A spotlight stroke adds no object to the model.
        assertEquals(2, canvas.getCurrentCanvasModel().getAllCanvasObjects().size());
        view(R.id.Eraser).performClick();
        stroke(canvas, 200);
        // Erasing along the highlighter stroke at y 200 removes that stroke, leaving the red pen
        // stroke.
        assertEquals(1, canvas.getCurrentCanvasModel().getAllCanvasObjects().size());

        java.io.File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        // Robolectric does not create the public pictures directory, so it is made here before
        // saving.
        pictures.mkdirs(); // as on a device
        shadowOf(Looper.getMainLooper()).idle();
        view(R.id.Save).performClick();
        java.io.File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("EZMeetup_"));

        view(R.id.ClearAll).performClick();
        assertEquals(0, canvas.getCurrentCanvasModel().getAllCanvasObjects().size());
    }
}
