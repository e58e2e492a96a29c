/*
 * Exercises the account and call-log content providers through the application's ContentResolver,
 * along with AVerAccountDBHelper and AVerAccountListAdapter reading the same account rows.
 * Accounts are inserted and then read by id, both through a selection and through the helper. They
 * are then updated and deleted through their row URI. The adapter is checked for writing each
 * account's name, and its proxy server with port, into a row. Call logs are checked for
 * newest-first order and for updates made with a where clause.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds a full account row in which only AccountName comes from the caller; callers override
     * other values when they need them.
     */
    private static ContentValues account(String name) {
        ContentValues v = new ContentValues();
        v.put("AccountName", name);
        v.put("Protocol", "UDP");
        v.put("SRTP", 0);
        v.put("Port", "5060");
        v.put("UserName", "alice");
        v.put("Password", "secret");
        v.put("RegisterServer", "127.0.0.1");
        v.put("ProxyServer", "127.0.0.1");
        v.put("ServerID", "900");
        return v;
    }

    @Test
    public void accountsAreInsertedQueriedUpdatedAndDeletedByRow() {
        Uri first = cr.insert(AVerAccountTable.CONTENT_URI, account("Office"));
        cr.insert(AVerAccountTable.CONTENT_URI, account("Home"));
        // AVerAccountContentPage reads the new id as the third segment of the path.
        String id = first.getPath().split("/")[2];

        // The id is passed as a selection argument rather than appended to the URI.
        Cursor c = cr.query(AVerAccountTable.CONTENT_URI, AVerAccountTable.PROJECTION, "_id=?", new String[] { id }, null);
        assertTrue(c.moveToFirst());
        assertEquals("Office", c.getString(c.getColumnIndexOrThrow("AccountName")));
        // Column 1 of the helper's cursor holds AccountName.
        assertEquals("Office", new AVerAccountDBHelper(RuntimeEnvironment.getApplication()).get(id).getString(1));

        ContentValues edit = new ContentValues();
        edit.put("AccountName", "Lab");
        // A row URI is the table URI, a "/" and the id; both the update and the delete are
        // expected to touch exactly one row.
        assertEquals(1, cr.update(Uri.parse(AVerAccountTable.CONTENT_URI + "/" + id), edit, null, null));
        assertEquals(1, cr.delete(Uri.parse(AVerAccountTable.CONTENT_URI + "/" + id), null, null));

        // After the delete, only the Home account is left.
        c = cr.query(AVerAccountTable.CONTENT_URI, AVerAccountTable.PROJECTION, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Home", c.getString(c.getColumnIndexOrThrow("AccountName")));
    }

    @Test
    public void accountAdapterShowsEachAccountsNameAndProxyPort() {
        // Home overrides ProxyServer and Port so its second line differs from Office's.
        ContentValues home = account("Home");
        home.put("ProxyServer", "proxy.example.com");
        home.put("Port", "5070");
        cr.insert(AVerAccountTable.CONTENT_URI, account("Office"));
        cr.insert(AVerAccountTable.CONTENT_URI, home);
        Cursor c = cr.query(AVerAccountTable.CONTENT_URI, AVerAccountTable.PROJECTION, null, null, null);
        android.content.Context context = RuntimeEnvironment.getApplication();
        AVerAccountListAdapter adapter = new AVerAccountListAdapter(context, R.layout.aver_accountlist_item, c,
                new String[] { "AccountName" }, new int[] { R.id.SipTitle });

        // A hand-built row holding the Title and text views is passed in as the view to reuse, so
        // the test can read what getView writes into it.
        android.widget.LinearLayout row = new android.widget.LinearLayout(context);
        android.widget.TextView title = new android.widget.TextView(context);
        title.setId(R.id.Title);
        android.widget.TextView text = new android.widget.TextView(context);
        text.setId(R.id.text);
        row.addView(title);
        row.addView(text);
        // Position 1 is Home, the second row inserted. Its text is ProxyServer and Port joined by
        // a colon, as in "proxy…:5070".
        adapter.getView(1, row, null);
        assertEquals("Home", title.getText().toString());
        assertEquals("proxy.example.com:5070", text.getText().toString());
        // Reusing the same row for position 0 overwrites its title with Office.
        adapter.getView(0, row, null);
        assertEquals("Office", title.getText().toString());
    }

    @Test
    public void callLogsComeNewestFirstAndUpdateBySelection() {
        for (String ip : new String[] { "10.1.1.1:5060", "alice" }) {
            ContentValues v = new ContentValues();
            v.put(AVerCallLogTable.KEY_ACCOUNT_ID, "7");
            v.put(AVerCallLogTable.KEY_USERNAME, ip);
            v.put(AVerCallLogTable.KEY_STATUS, "1");
            cr.insert(AVerCallLogTable.CONTENT_URI, v);
        }
        ContentValues detach = new ContentValues();
        detach.put(AVerCallLogTable.KEY_ACCOUNT_ID, "-1");
        // Both rows match the where clause, so the update reports 2 and both are detached with
        // account id -1.
        assertEquals(2, cr.update(AVerCallLogTable.CONTENT_URI, detach, "CallAccountDB_ID=7", null));

        Cursor c = cr.query(AVerCallLogTable.CONTENT_URI, AVerCallLogTable.PROJECTION, null, null, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // The row inserted last comes first.
        assertEquals("alice", c.getString(c.getColumnIndexOrThrow(AVerCallLogTable.KEY_USERNAME)));
        assertEquals("-1", c.getString(c.getColumnIndexOrThrow(AVerCallLogTable.KEY_ACCOUNT_ID)));
    }
}
