/*
 * Checks settings screens against a running AmsipService. Choices made in AVerCustomListActivity,
 * opened with a "target" extra, are stored in default preferences. They take effect when the
 * service restarts network detection. The about screen's Quit button finishes both the about
 * screen and the main page and stops the service.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Opens the picker for the given target, clicks the row at the given position, and expects the
     * picker to close after the choice.
     */
    private static void pick(String target, int position) {
        AVerCustomListActivity list = Robolectric.buildActivity(AVerCustomListActivity.class,
                new Intent().putExtra("target", target)).setup().get();
        ListView view = list.getListView();
        view.performItemClick(view.getChildAt(position), position, position);
        assertTrue(list.isFinishing());
    }

    @Test
    public void pickedSettingsAreStoredAndUsedByTheNextStart() {
        ServiceController<AmsipService> service = Robolectric.buildService(AmsipService.class).create();
        AVerConfigurationActivity settings = Robolectric.buildActivity(AVerConfigurationActivity.class).setup().get();
        // The transport button on the settings screen opens the picker with target
        // "transportProtocol".
        settings.findViewById(R.id.aver_config_transport_protocol_ip_directcall).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals("transportProtocol", opened.getStringExtra("target"));

        // Row 1 of the transport picker is stored as "TCP" under the direct-call transport key.
        pick("transportProtocol", 1);
        pick("bandwidth3G", 0);
        pick("bandwidthWifi", 0);
        int port = SipPeer.freePort();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("aver_sip_port_directcall", String.valueOf(port)).commit();
        assertEquals("TCP", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("aver_transport_protocol_directcall", ""));

        // Restarting should rebuild the task from the stored values: the direct-call port written
        // above, and b64kbps set after picking row 0 in both bandwidth pickers.
        service.get().restartNetworkDetection();
        assertEquals(port, service.get().getAmsipTask().getPort());
        assertTrue(service.get().b64kbps);
        service.destroy();
    }

    @Test
    public void aboutShowsTheVersionAndQuitStopsTheServiceAndMainPage() {
        ServiceController<AmsipService> service = Robolectric.buildService(AmsipService.class).create();
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        AVerAboutActivity about = Robolectric.buildActivity(AVerAboutActivity.class).setup().get();
        assertEquals("EZMeetup 1.0", ((TextView) about.findViewById(R.id.labelViewVersionNumber)).getText().toString());
        about.findViewById(R.id.Quitbuttin).performClick();
        assertTrue(page.isFinishing());
        assertTrue(about.isFinishing());
        // The stop request is recorded on the about screen's shadow and names AmsipService.
        assertEquals(AmsipService.class.getName(), shadowOf(about).getNextStoppedService().getComponent().getClassName());
        // Quit only marks the page as finishing; nothing has driven its controller to destroy it
        // yet.
        assertFalse(page.isDestroyed());
        service.destroy();
    }
}
