/*
 * Runs the connection-test wizard against a local SipPeer registrar. The service signs in,
 * PageActivity's wizard menu item opens SipConnectionTestActivity, and that screen must show "200
 * OK" for registration and an OK-prefixed internet status. The result intent must carry both
 * texts.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.beldanix.wizardpager.wizard.ui.SipConnectionTestActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SipConnectionTestTest {

    private SipPeer peer;
    private ServiceController<AmsipService> service;

    @After
    public void tearDown() {
        service.destroy();
        peer.close();
    }

    @Test
    public void pageFromTheMenuShowsNetworkAndRegistrationAndKeepsThem() throws Exception {
        peer = new SipPeer("secret");
        // Signs in with the same password the peer checks digests against, so the registrar
        // answers 200 instead of 403.
        AmsipServiceTest.signIn("secret", peer.address());
        service = Robolectric.buildService(AmsipService.class).create();
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_wizard));
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(SipConnectionTestActivity.class.getName(), opened.getComponent().getClassName());

        SipConnectionTestActivity test = Robolectric.buildActivity(SipConnectionTestActivity.class, opened).setup().get();
        final TextView registration = (TextView) test.findViewById(R.id.registration);
        // The peer's SIP stack answers off the main looper, so the test waits until the view holds
        // any text before comparing it.
        AmsipServiceTest.waitFor(() -> registration.getText().length() > 0);
        assertEquals("200 OK", registration.getText().toString());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered only when the main looper runs, so idle() makes the activity
        // react before the internet view is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView internet = (TextView) test.findViewById(R.id.internet);
        assertEquals(true, internet.getText().toString().startsWith(test.getString(android.R.string.ok)));

        // The extras are compared with the views' own text, so the activity must return exactly
        // what it shows.
        Intent result = shadowOf(test).getResultIntent();
        assertEquals("200 OK", result.getStringExtra("registration"));
        assertEquals(internet.getText().toString(), result.getStringExtra("internet"));
    }
}
