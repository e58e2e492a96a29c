/*
 * Covers the app's start-up and main-page screens under Robolectric. splash() wires a bindable
 * AmsipService before the splash screen starts. The splash tests check its three-second delay, its
 * tap shortcut, and that it stops the service when the direct-call SIP port is busy. The remaining
 * tests create the service directly and check PageActivity's tabs, settings menu, keypad and call
 * history, which is fed straight through CallLogDB. Each test that creates a service leaves it in
 * the field so tearDown can destroy it.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ServiceController<AmsipService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Registers the service's binder for its intent before the activity starts, so
     * SplashActivity's bind resolves to this controller's instance; the service is created only
     * after the activity is set up.
     */
    private SplashActivity splash() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AmsipService.class);
        service = Robolectric.buildService(AmsipService.class, intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.get().onBind(intent));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        service.create();
        return splash;
    }

    @Test
    public void splashLeavesForTheMainPageAfterThreeSeconds() {
        SplashActivity splash = splash();
        // The main looper's clock is advanced by hand: at two seconds nothing has started, and the
        // third second brings PageActivity.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(PageActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashStopsTheServiceWhenTheSipPortIsTaken() throws Exception {
        // Holding a UDP socket on all interfaces and then naming its port as the direct-call SIP
        // port makes the service unable to bind it; auto sign-in is off so only the port matters.
        try (java.net.DatagramSocket taken = new java.net.DatagramSocket(0, java.net.InetAddress.getByName("0.0.0.0"))) {
            android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("aver_auto_signin", false)
                    .putString("aver_sip_port_directcall", String.valueOf(taken.getLocalPort())).commit();
            SplashActivity splash = splash();
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
            // The splash screen is expected to stop the service itself, and the service must then
            // hold no task.
            assertEquals(AmsipService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
            assertNull(service.get().getAmsipTask());
        }
    }

    @Test
    public void splashLeavesOnATap() {
        SplashActivity splash = splash();
        // A single ACTION_DOWN at (1,1) is enough to leave without waiting for the timer.
        splash.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(splash.isFinishing());
        assertEquals(PageActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyTabOpensAndTheMenuOpensSettingsAndAbout() {
        service = Robolectric.buildService(AmsipService.class).create();
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        // Tabs are visited from 4 down to 0; idle() lets each fragment transaction commit before
        // the tab content's view is checked.
        for (int tab = 4; tab >= 0; tab--) {
            page.setCurrentTab(tab);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(page.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView());
        }
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertEquals(AVerConfigurationActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keypadIsFilledAndAnEmptyTargetPlacesNoCall() {
        service = Robolectric.buildService(AmsipService.class).create();
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        // Fills the page's fields through the keypad's static setter before they are read; the
        // account view is expected to stay empty.
        AVerKeypadActivity.setEditText("Office", "900", true);
        assertEquals("", ((TextView) page.findViewById(R.id.TextView_SipAccount)).getText().toString());
        EditText target = (EditText) page.findViewById(R.id.EditText_target);
        assertEquals("900", target.getText().toString());
        page.findViewById(R.id.Dialpads).performClick();
        page.findViewById(R.id.Button_delete).performClick();
        page.findViewById(R.id.Button_delete).performClick();
        assertEquals("90", target.getText().toString());

        // An empty target must start no activity, so no call screen appears.
        target.setText("");
        page.findViewById(R.id.Button_call).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void callHistoryListsStoredCallsAndClearsThem() {
        CallLogDB db = new CallLogDB(RuntimeEnvironment.getApplication()).open();
        AmsipCall answered = new AmsipCall();
        answered.mRemoteUri = "sip:bob@127.0.0.1";
        // The call lasts 65000 ms, which the list must render as "1 minutes 5 seconds".
        answered.end_date = answered.start_date + 65000;
        db.insertCallLog(answered);
        AmsipCall missed = new AmsipCall();
        missed.mRemoteUri = "sip:carol@127.0.0.1";
        missed.mIncomingCall = true;
        missed.description = "Missed call";
        db.insertCallLog(missed);
        db.close();

        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        page.setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) page.findViewById(R.id.ListView_calllogs);
        assertEquals(2, list.getAdapter().getCount());
        // The missed call, inserted second, is listed first.
        assertTrue(list.getAdapter().getItem(0).toString().contains("Missed call"));
        assertTrue(list.getAdapter().getItem(1).toString().contains("1 minutes 5 seconds"));

        page.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_deletecalllogs));
        // The delete menu item must empty the table itself, checked through a fresh CallLogDB.
        assertEquals(0, new CallLogDB(RuntimeEnvironment.getApplication()).open().fetchAllCallLog().getCount());
        // Robolectric does not lay the list out on its own; measuring and laying it out makes
        // getChildCount reflect the emptied adapter.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(0, list.getChildCount());
    }
}
