/*
 * End-to-end call flows between AmsipService and a SipPeer that answers, refuses or places calls.
 * The service listens on the direct-call port without signing in. Outgoing calls start from the
 * service or from a call-history row and pass through AVerInCallActivity, the video screen and
 * AVerCallEndActivity. Incoming calls go through PopupActivity, where they are answered, declined,
 * left to time out or cancelled by the caller. Screens are started by hand from the intents the
 * app fires, which nextActivity finds, and tearDown destroys every one. Each test checks what the
 * peer saw, the status of the first call-log row and the number of history rows CallLogDB holds.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private SipPeer peer;
    private ServiceController<AmsipService> service;
    private int port;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new peer and a free port for the direct-call listener. commit() makes
        // the service created next read that port with auto sign-in off.
        peer = new SipPeer("secret");
        port = SipPeer.freePort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("aver_auto_signin", false).putString("aver_sip_port_directcall", String.valueOf(port)).commit();
        service = Robolectric.buildService(AmsipService.class).create();
    }

    /**
     * Controllers of every screen that open() started, kept so tearDown can destroy them.
     */
    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> opened = new java.util.ArrayList<>();

    /** Opens a screen; every screen opened is destroyed after the test. */
    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        for (org.robolectric.android.controller.ActivityController<?> controller : opened) {
            controller.destroy();
        }
        service.destroy();
        peer.close();
    }

    private Intent nextActivity() {
        // Returns the next activity started from the application context and removes it from the
        // queue, or returns null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity that from started. */
    private Intent nextActivity(android.app.Activity from) {
        // Intents an activity starts itself are recorded on that activity's own shadow. When it
        // started none, the application's queue is tried instead.
        Intent started = shadowOf(from).getNextStartedActivity();
        return started != null ? started : nextActivity();
    }

    private static String callStatus() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(AVerCallLogTable.CONTENT_URI, AVerCallLogTable.PROJECTION, null, null, null);
        c.moveToFirst();
        return c.getString(c.getColumnIndexOrThrow(AVerCallLogTable.KEY_STATUS));
    }

    private static int history() {
        // Counts rows through CallLogDB rather than the provider; each finished call is expected
        // to add one row.
        return new CallLogDB(RuntimeEnvironment.getApplication()).open().fetchAllCallLog().getCount();
    }

    @Test
    public void outgoingCallIsAnsweredOpensVideoAndHangsUpToTheEndScreen() throws Exception {
        service.get().initiateOutgoingCall("bob@" + peer.address());
        // Starting the call opens the in-call screen at once and logs the call with status "2",
        // before the peer has answered.
        assertEquals(AVerInCallActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("2", callStatus());
        AVerInCallActivity inCall = open(AVerInCallActivity.class, null);
        // Waits for the call's mState to reach 2, after which the test looks for the video
        // screen's intent.
        AmsipServiceTest.waitFor(() -> inCall.getCurrentCall().mState == 2);
        Intent video = nextActivity(inCall);
        assertEquals("com.alnorex.ezmeetup.InVideoCallActivity", video.getComponent().getClassName());
        assertTrue(video.getBooleanExtra("OpenCamera", false));
        // The video intent carries the current call's did, so the video screen addresses the same
        // call.
        assertEquals(inCall.getCurrentCall().did, video.getIntExtra("did", -1));
        assertEquals(0, service.get().getAmsipTask().amconnectdetect());
        // While the call is up, the connection check is expected to return 0 and the remote video
        // bitrate to be 64.
        assertEquals(64, service.get().getAmsipTask().getremotevideobitrate());

        // duration_time is static, so setting it fixes the value the end screen receives and
        // shows, here "00:07".
        AVerInCallActivity.duration_time = "00:07";
        assertEquals(inCall.getString(R.string.incall_hang), ((TextView) inCall.findViewById(R.id.Button_Hang)).getText().toString());
        inCall.findViewById(R.id.Button_Hang).performClick();
        Intent end = nextActivity(inCall);
        assertEquals(AVerCallEndActivity.class.getName(), end.getComponent().getClassName());
        AVerCallEndActivity endScreen = open(AVerCallEndActivity.class, end);
        assertEquals("00:07", ((TextView) endScreen.findViewById(R.id.TextView_callTime)).getText().toString());
        // The hang-up reaches the peer as a BYE on another thread, so the test polls for it.
        AmsipServiceTest.waitFor(() -> peer.seen.contains("BYE"));
        assertTrue(peer.seen.contains("BYE"));
        assertEquals(1, history());
        // Advances the main looper's clock 2 s so the end screen's delayed finish runs.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(endScreen.isFinishing());
    }

    @Test
    public void callHistoryRowCallsItsAddressAgain() throws Exception {
        // A call inserted straight into CallLogDB, so tab 3 lists exactly one row, whose address
        // is the peer.
        AmsipCall earlier = new AmsipCall();
        earlier.mRemoteUri = "sip:bob@" + peer.address();
        CallLogDB db = new CallLogDB(RuntimeEnvironment.getApplication()).open();
        db.insertCallLog(earlier);
        db.close();
        PageActivity page = open(PageActivity.class, null);
        page.setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = (android.widget.ListView) page.findViewById(R.id.ListView_calllogs);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Clicking a row opens a confirmation dialog, and its positive button places the call.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AmsipServiceTest.waitFor(() -> peer.seen.contains("INVITE"));
        assertTrue(peer.seen.contains("INVITE"));
        assertEquals(AVerInCallActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void refusedOutgoingCallShowsTheEndScreen() throws Exception {
        peer.answer = 486;
        AVerInCallActivity.duration_time = "00:06"; // the previous call's
        service.get().initiateOutgoingCall("bob@" + peer.address());
        nextActivity();
        AVerInCallActivity inCall = open(AVerInCallActivity.class, null);
        AmsipServiceTest.waitFor(() -> inCall.isFinishing());
        Intent end = nextActivity(inCall);
        assertEquals(AVerCallEndActivity.class.getName(), end.getComponent().getClassName());
        // For a call that was never answered, the end intent must carry "00:00" and not the
        // leftover static value.
        assertEquals("00:00", end.getStringExtra("duration"));
    }

    @Test
    public void callRefusedBeforeItsScreenOpensShowsTheEndScreen() throws Exception {
        peer.answer = 486;
        service.get().initiateOutgoingCall("bob@" + peer.address());
        nextActivity();
        // The history row appears once the refusal has been handled, so the in-call screen opens
        // on a call that has already ended and finishes straight away.
        AmsipServiceTest.waitFor(() -> history() == 1);
        AVerInCallActivity inCall = open(AVerInCallActivity.class, null);
        assertTrue(inCall.isFinishing());
        Intent end = nextActivity(inCall);
        assertEquals(AVerCallEndActivity.class.getName(), end.getComponent().getClassName());
        assertEquals("00:00", end.getStringExtra("duration"));
    }

    /** Where the engine listens: this machine's first address that is up and not loopback. */
    private static String thisMachine() throws Exception {
        for (java.net.NetworkInterface n : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
            for (java.net.InetAddress a : java.util.Collections.list(n.getInetAddresses())) {
                if (n.isUp() && !a.isLoopbackAddress() && a instanceof java.net.Inet4Address) {
                    return a.getHostAddress();
                }
            }
        }
        return "127.0.0.1";
    }

    private PopupActivity incoming() throws Exception {
        // The peer calls alice at this machine's address, on the direct-call port opened in setUp.
        peer.call("sip:alice@" + thisMachine() + ":" + port);
        // peek leaves the intent queued, so the assertion below can check it and remove it.
        AmsipServiceTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(PopupActivity.class.getName(), nextActivity().getComponent().getClassName());
        PopupActivity popup = open(PopupActivity.class, null);
        // Runs the work the popup posted while it was opening.
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    @Test
    public void incomingCallPopsUpAndAnsweringOpensTheCall() throws Exception {
        PopupActivity popup = incoming();
        // The popup shows the caller's URI, and the peer places the call as carol.
        assertEquals("sip:carol@" + peer.address(), ((TextView) popup.findViewById(R.id.PopupTextView)).getText().toString());
        // Status "1" while ringing becomes "0" once the call is answered.
        assertEquals("1", callStatus());
        popup.findViewById(R.id.Answer).performClick();
        assertEquals(AVerInCallActivity.class.getName(), nextActivity(popup).getComponent().getClassName());
        assertEquals("0", callStatus());
        AmsipServiceTest.waitFor(() -> peer.seen.contains("200"));
        assertTrue(peer.seen.contains("200"));

        AVerInCallActivity inCall = open(AVerInCallActivity.class, null);
        assertEquals("com.alnorex.ezmeetup.InVideoCallActivity", nextActivity(inCall).getComponent().getClassName());
        // The peer ends the call, so the in-call screen finishes itself and opens the end screen.
        peer.hangUp();
        AmsipServiceTest.waitFor(() -> inCall.isFinishing());
        assertEquals(AVerCallEndActivity.class.getName(), nextActivity(inCall).getComponent().getClassName());
        assertEquals(1, history());
    }

    @Test
    public void decliningSends603() throws Exception {
        PopupActivity popup = incoming();
        // The Hang button declines the ringing call; the peer should see 603 and the call should
        // be logged.
        popup.findViewById(R.id.Hang).performClick();
        AmsipServiceTest.waitFor(() -> peer.seen.contains("603"));
        assertTrue(peer.seen.contains("603"));
        assertTrue(popup.isFinishing());
        assertEquals(1, history());
    }

    @Test
    public void ringingTooLongSends408() throws Exception {
        PopupActivity popup = incoming();
        // Advances the main looper's clock by 40 s with no answer, so the popup's ringing timeout
        // fires and the peer should receive 408.
        shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.SECONDS);
        AmsipServiceTest.waitFor(() -> peer.seen.contains("408"));
        assertTrue(peer.seen.contains("408"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void callersCancelClosesThePopup() throws Exception {
        PopupActivity popup = incoming();
        // The caller's CANCEL should close the popup and be answered with 487.
        peer.cancel();
        AmsipServiceTest.waitFor(() -> popup.isFinishing());
        assertTrue(popup.isFinishing());
        assertTrue(peer.seen.contains("487"));
    }
}
