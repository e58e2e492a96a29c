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
        for (int id = 0; id < 2; id++) {
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            info.facing = id;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(id, info);
        }
        peer = new SipPeer("secret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("aver_auto_signin", false).putString("aver_sip_port_directcall", String.valueOf(SipPeer.freePort())).commit();
        service = Robolectric.buildService(AmsipService.class).create();
        service.get().initiateOutgoingCall("bob@" + peer.address());
        inCall = Robolectric.buildActivity(AVerInCallActivity.class).setup();
        AmsipServiceTest.waitFor(() -> inCall.get().getCurrentCall().mState == 2);
        Intent open = shadowOf(inCall.get()).getNextStartedActivity();
        video = Robolectric.buildActivity(InVideoCallActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        video.pause().stop().destroy();
        inCall.destroy();
        service.destroy();
        peer.close();
    }

    @Test
    public void screenOpensForTheCallInProgress() {
        assertFalse(video.get().isFinishing());
    }
}
