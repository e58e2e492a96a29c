/*
 * Robolectric tests for how AmsipService starts, each driven by preferences written before the
 * service is created. The four cases are: signed in against a local SipPeer, signed in with the
 * wrong password, not signed in and listening on the direct-call port, and a direct-call port
 * already held by another socket. Registration results reach a test in one of two ways: an
 * IAmsipServiceListener that records "code reason" strings, or a handler placed on the static
 * AVerAccountList. Tests poll with waitFor, which also idles the main looper so posted callbacks
 * run. tearDown destroys the service, closes the peer and clears the static list after each test.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.beldanix.amsip.AmsipTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AmsipServiceTest {

    private SipPeer peer;
    private ServiceController<AmsipService> service;
    /**
     * Filled on the main thread by the listener that start installs, one entry per registration
     * event, such as "200 OK".
     */
    private final List<String> answers = new ArrayList<String>();

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (peer != null) {
            peer.close();
        }
        // Clearing the static list keeps a handler installed by one test from receiving
        // registration messages in a later test.
        AVerAccountList.mAVerAccountList = null;
    }

    /**
     * Checks the condition, then sleeps 50 ms and runs pending main-looper tasks, for up to 100
     * rounds or about 5 s. It returns quietly on timeout, so the caller's next assertions are what
     * report the failure.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void signIn(String password, String registrar) {
        // commit() writes synchronously, so the service created afterwards reads these values.
        // Each call picks a fresh free port for SIP.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        e.putBoolean("aver_auto_signin", true).putString("aver_transport_protocol", "UDP")
                .putString("aver_sip_port", String.valueOf(SipPeer.freePort())).putString("aver_username", "alice")
                .putString("aver_password", password).putString("aver_register_server", registrar)
                .putString("aver_proxy_server", "").putString("aver_pref_server_id", "900").commit();
    }

    private void start() {
        service = Robolectric.buildService(AmsipService.class).create();
        service.get().addListener(new IAmsipServiceListener() {
            public void onNewAmsipCallEvent(AmsipCall call) { }
            public void onRemoveAmsipCallEvent(AmsipCall call) { }
            public void onStatusAmsipCallEvent(AmsipCall call) { }
            // Records each registration result as its code and reason joined by a space.
            public void onRegistrationEvent(int rid, String uri, int code, String reason) {
                answers.add(code + " " + reason);
            }
        });
    }

    @Test
    public void signedInServiceRegistersAndTellsItsListeners() throws Exception {
        peer = new SipPeer("secret");
        signIn("secret", peer.address());
        start();
        assertTrue(AmsipService.getService() == service.get());
        waitFor(() -> !answers.isEmpty());
        assertEquals("200 OK", answers.get(0));
        // registrations counts the registrations the peer accepted, so exactly one must have gone
        // through.
        assertEquals(1, peer.registrations);
    }

    @Test
    public void wrongPasswordReachesTheAccountListAsAFailure() throws Exception {
        peer = new SipPeer("secret");
        signIn("wrong", peer.address());
        final List<Message> messages = new ArrayList<Message>();
        AVerAccountList list = new AVerAccountList();
        list.message = list.new myMessage() {
            @Override
            public void handleMessage(Message msg) {
                // Looper recycles a Message once handleMessage returns, so a copy is kept for the
                // assertions.
                messages.add(Message.obtain(msg));
            }
        };
        AVerAccountList.mAVerAccountList = list;
        start();
        waitFor(() -> !messages.isEmpty());
        // The account list is expected to get arg1 1 with "403 Forbidden" as obj, and the peer to
        // have accepted nothing.
        assertEquals(1, messages.get(0).arg1);
        assertEquals("403 Forbidden", messages.get(0).obj);
        assertEquals(0, peer.registrations);
    }

    @Test
    public void notSignedInListensOnTheDirectCallPortAndDoesNotRegister() throws Exception {
        int port = SipPeer.freePort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("aver_auto_signin", false).putString("aver_sip_port_directcall", String.valueOf(port)).commit();
        start();
        assertEquals(port, service.get().getAmsipTask().getPort());
        // Gives any registration attempt time to happen before asserting that no listener event
        // arrived.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.isEmpty());
        service.destroy();
        service = null;
        // Destroying the service is expected to clear both static handles.
        assertNull(AmsipService.getService());
        assertNull(AmsipTask.getAmsipTask());
    }

    @Test
    public void takenPortSetsGlobalFailure() throws Exception {
        // Binding to port 0 lets the system choose a free port. try-with-resources keeps that port
        // held while the service tries to listen on it.
        try (DatagramSocket taken = new DatagramSocket(0, InetAddress.getByName("0.0.0.0"))) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("aver_auto_signin", false)
                    .putString("aver_sip_port_directcall", String.valueOf(taken.getLocalPort())).commit();
            start();
            assertNull(service.get().getAmsipTask());
            // With the port taken, no task is kept and the static failure flag reads 1.
            assertEquals(1, AmsipTask.global_failure);
        }
    }
}
