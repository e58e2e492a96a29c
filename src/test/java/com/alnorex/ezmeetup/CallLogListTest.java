/*
 * Checks the call-log tab of PageActivity against rows inserted straight into the call-log
 * provider. One row is tied to an account added through the account provider; the other has
 * account id -1 and an address in place of a user name. The list must show the newest row first,
 * with the account's name or "None", the user name, and a status icon that is the same drawable
 * object AVerCallLogList holds.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallLogListTest {

    /**
     * Inserts one call-log row through the content resolver with a fixed date and time, so rows
     * differ only in account, user and status.
     */
    private static void log(String accountId, String ip, String status) {
        ContentValues v = new ContentValues();
        v.put(AVerCallLogTable.KEY_ACCOUNT_ID, accountId);
        v.put(AVerCallLogTable.KEY_USERNAME, ip);
        v.put(AVerCallLogTable.KEY_STATUS, status);
        v.put(AVerCallLogTable.KEY_DATE, "2026/12/17");
        v.put(AVerCallLogTable.KEY_TIME, "09:30");
        RuntimeEnvironment.getApplication().getContentResolver().insert(AVerCallLogTable.CONTENT_URI, v);
    }

    @Test
    public void callLogTabNamesTheAccountsAndShowsEachStatus() throws Exception {
        ContentValues account = new ContentValues();
        account.put("AccountName", "Office");
        String id = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(AVerAccountTable.CONTENT_URI, account).getLastPathSegment();
        log(id, "900", "0");
        log("-1", "host.example.com:5060", "2");

        ServiceController<AmsipService> service = Robolectric.buildService(AmsipService.class).create();
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        page.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) page.findViewById(R.id.AVerCallLog_list);
        // The rows can arrive only after the looper idles, so the test waits until both are
        // listed.
        AmsipServiceTest.waitFor(() -> list.getCount() == 2);
        // Without measure and layout the ListView creates no child views, and getChildAt would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // Newest first: the IP call, then the account's answered call.
        assertEquals("None", ((TextView) list.getChildAt(0).findViewById(R.id.Account)).getText().toString());
        // Status "2" shows call_out, while the second row's status "0" shows call_in.
        assertSame(AVerCallLogList.getAverCallLofList().call_out,
                ((ImageView) list.getChildAt(0).findViewById(R.id.CallStatusImage)).getDrawable());
        assertEquals("Office", ((TextView) list.getChildAt(1).findViewById(R.id.Account)).getText().toString());
        assertEquals("900", ((TextView) list.getChildAt(1).findViewById(R.id.UserName)).getText().toString());
        assertSame(AVerCallLogList.getAverCallLofList().call_in,
                ((ImageView) list.getChildAt(1).findViewById(R.id.CallStatusImage)).getDrawable());
        service.destroy();
    }
}
