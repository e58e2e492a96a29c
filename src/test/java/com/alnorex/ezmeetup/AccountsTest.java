/*
 * Exercises SIP account management under Robolectric. Accounts are added and edited through the
 * account page, deleted with their call logs, and signed in and out from the account list while
 * AmsipService runs, with a local SipPeer as the registrar. insert writes rows straight into the
 * account provider and accounts reads them back. Dialogs are driven through ShadowAlertDialog, and
 * the main looper is idled after clicks so posted work runs before assertions. The service, the
 * peer and the static sign-in state in AVerAccountList are reset after each test.
 */
package com.alnorex.ezmeetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private SipPeer peer;
    private ServiceController<AmsipService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (peer != null) {
            peer.close();
        }
        // These statics outlive each test instance, so they are put back to their signed-out
        // values here; otherwise a later test would start with a row already signed in.
        AVerAccountList.itemCheckedNum = -1;
        AVerAccountList.SiginAccountRowID = "-1";
    }

    private static void press(int button) {
        latest().getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as the next dialog, before the
        // caller looks at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the newest dialog that is not the sign-in progress. */
    private static String shown() {
        // Walks back from the newest dialog, skipping progress dialogs and those with no message.
        // It returns null when none is found, which waitFor callers treat as nothing shown yet.
        for (int i = ShadowAlertDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Object d = ShadowAlertDialog.getShownDialogs().get(i);
            if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && shadowOf((AlertDialog) d).getMessage() != null) {
                return shadowOf((AlertDialog) d).getMessage().toString();
            }
        }
        return null;
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Opens a field's dialog on the account page, types the text and presses OK. */
    private static void type(AVerAccountContentPage page, int layout, String text) {
        page.findViewById(layout).performClick();
        ((EditText) shadowOf(latest()).getView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void save(AVerAccountContentPage page) {
        // Saving is done by the back button in the action bar's custom view.
        page.getActionBar().getCustomView().findViewById(R.id.aver_actionbar_back).performClick();
    }

    private static Cursor accounts() {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(AVerAccountTable.CONTENT_URI, AVerAccountTable.PROJECTION, null, null, null);
    }

    /**
     * Returns the new row's URI, whose last path segment callers use as the row id. Only the
     * account name, password and registrar vary between calls.
     */
    private static Uri insert(String name, String password, String registrar) {
        ContentValues v = new ContentValues();
        v.put("AccountName", name);
        v.put("Protocol", "UDP");
        v.put("SRTP", 0);
        v.put("Port", String.valueOf(SipPeer.freePort()));
        v.put("UserName", "alice");
        v.put("Password", password);
        v.put("RegisterServer", registrar);
        v.put("ProxyServer", "");
        v.put("ServerID", "900");
        return RuntimeEnvironment.getApplication().getContentResolver().insert(AVerAccountTable.CONTENT_URI, v);
    }

    private AVerAccountContentPage addPage() {
        // setup() takes the activity through create, start and resume so its views can be clicked.
        AVerAccountContentPage page = Robolectric.buildActivity(AVerAccountContentPage.class).setup().get();
        type(page, R.id.AccountNameLayout, "Office");
        page.findViewById(R.id.ProtocolLayout).performClick();
        // Picks the second item in the protocol dialog's list.
        shadowOf(latest()).clickOnItem(1);
        type(page, R.id.UserNameLayout, "alice");
        type(page, R.id.PasswordLayout, "secret");
        type(page, R.id.RegisterServerLayout, "sip.example.com");
        type(page, R.id.ProxyServerLayout, "Not A Host");
        return page;
    }

    @Test
    public void accountsAreAddedEditedAndAnIncompleteOneRefused() {
        AVerAccountContentPage page = addPage();
        // The proxy name typed with spaces was not kept, and the port shows 5060 without being
        // typed.
        assertEquals("", ((TextView) page.findViewById(R.id.ProxyServerEditText)).getText().toString());
        assertEquals("5060", ((TextView) page.findViewById(R.id.PortEditText)).getText().toString());
        // A one-word proxy name is also refused, and the dialog must finish within five seconds.
        long start = System.currentTimeMillis();
        type(page, R.id.ProxyServerLayout, "meetingroomserverlocal");
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals("", ((TextView) page.findViewById(R.id.ProxyServerEditText)).getText().toString());
        // With proxy and server id still empty, saving keeps the page open and shows the
        // complete-setting message.
        save(page);
        assertFalse(page.isFinishing());
        assertEquals(page.getString(R.string.aver_complete_setting), shadowOf(latest()).getMessage().toString());

        type(page, R.id.ProxyServerLayout, "proxy.example.com");
        type(page, R.id.ServerIDLayout, "900");
        save(page);
        assertTrue(page.isFinishing());
        // A second row inserted directly brings the count to 2, which shows that the page's save
        // added one row.
        insert("Home", "secret", "127.0.0.1");
        assertEquals(2, accounts().getCount());

        Cursor c = accounts();
        c.moveToFirst();
        String id = c.getString(0);
        // The first row's id, from column 0, opens the page in edit mode. After the rename, the
        // stored ServerID of 900 is expected to be unchanged.
        AVerAccountContentPage edit = Robolectric.buildActivity(AVerAccountContentPage.class,
                new Intent().putExtra("EDIT", true).putExtra("ROWID", id)).setup().get();
        assertEquals("UDP", ((TextView) edit.findViewById(R.id.ProtocolEditText)).getText().toString());
        type(edit, R.id.AccountNameLayout, "Lab");
        save(edit);
        c = accounts();
        c.moveToFirst();
        assertEquals("Lab", c.getString(c.getColumnIndexOrThrow("AccountName")));
        assertEquals("900", c.getString(c.getColumnIndexOrThrow("ServerID")));
    }

    private ListView accountTab() throws Exception {
        service = Robolectric.buildService(AmsipService.class).create();
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        page.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) page.findViewById(R.id.Account_list);
        // The list's rows arrive asynchronously, so waitFor polls until there is one; measure and
        // layout then give the list child views for getChildAt.
        AmsipServiceTest.waitFor(() -> list.getCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void deletingAnAccountDetachesItsCallLogs() throws Exception {
        // The call log is tied to the new account's row id; after the account is deleted through
        // the list's dialog, the log is expected to remain with account id "-1".
        String id = insert("Office", "secret", "127.0.0.1").getLastPathSegment();
        ContentValues log = new ContentValues();
        log.put(AVerCallLogTable.KEY_ACCOUNT_ID, id);
        RuntimeEnvironment.getApplication().getContentResolver().insert(AVerCallLogTable.CONTENT_URI, log);

        ListView list = accountTab();
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(latest()).getView().findViewById(R.id.Detele_Button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, accounts().getCount());
        Cursor logs = RuntimeEnvironment.getApplication().getContentResolver()
                .query(AVerCallLogTable.CONTENT_URI, AVerCallLogTable.PROJECTION, null, null, null);
        logs.moveToFirst();
        assertEquals("-1", logs.getString(logs.getColumnIndexOrThrow(AVerCallLogTable.KEY_ACCOUNT_ID)));
    }

    @Test
    public void callingFromAnAccountNotSignedInAsksToSignIn() throws Exception {
        insert("Office", "secret", "127.0.0.1");
        ListView list = accountTab();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The account was never signed in, so Call shows the please-sign-in message.
        shadowOf(latest()).getView().findViewById(R.id.Call_Button).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.please_signin_account),
                shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void signingInWithTheRightPasswordOffersTheServerCallAndSigningOutRemovesTheBinding() throws Exception {
        peer = new SipPeer("secret");
        insert("Office", "secret", peer.address());
        ListView list = accountTab();
        ((Switch) list.getChildAt(0).findViewById(R.id.SignIn)).setChecked(true);
        // The test waits for a dialog other than the sign-in progress, then expects the success
        // message, row 0 checked and one registration at the peer.
        AmsipServiceTest.waitFor(() -> shown() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.aver_login_success), shown());
        assertEquals(0, AVerAccountList.itemCheckedNum);
        assertEquals(1, peer.registrations);

        ((Switch) list.getChildAt(0).findViewById(R.id.SignIn)).setChecked(false);
        // Unchecking is expected to take effect at once: no row is checked and the peer holds no
        // registration.
        assertEquals(-1, AVerAccountList.itemCheckedNum);
        assertEquals(0, peer.registrations);
    }

    @Test
    public void theSignedInAccountAndACallLogAddressReachTheKeypad() throws Exception {
        peer = new SipPeer("secret");
        ContentValues log = new ContentValues();
        // The log's account id is the inserted account's row id, and its username is the peer's
        // address.
        log.put(AVerCallLogTable.KEY_ACCOUNT_ID, insert("Office", "secret", peer.address()).getLastPathSegment());
        log.put(AVerCallLogTable.KEY_USERNAME, peer.address());
        log.put(AVerCallLogTable.KEY_STATUS, "0");
        RuntimeEnvironment.getApplication().getContentResolver().insert(AVerCallLogTable.CONTENT_URI, log);
        ((Switch) accountTab().getChildAt(0).findViewById(R.id.SignIn)).setChecked(true);
        AmsipServiceTest.waitFor(() -> shown() != null);

        PageActivity page = PageActivity.getPageActivity();
        page.setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The keypad tab is expected to show the signed-in account's name and its ServerID 900 as
        // the target.
        assertEquals("Office", ((TextView) page.findViewById(R.id.TextView_SipAccount)).getText().toString());
        assertEquals("900", ((TextView) page.findViewById(R.id.EditText_target)).getText().toString());

        page.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView logs = (ListView) page.findViewById(R.id.AVerCallLog_list);
        AmsipServiceTest.waitFor(() -> logs.getCount() == 1);
        // Calling from the log's row is expected to leave the account as Office and set the keypad
        // target to 127.0.0.1.
        logs.performItemClick(null, 0, 0);
        shadowOf(latest()).getView().findViewById(R.id.Call_Button).performClick();
        page.setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Office", ((TextView) page.findViewById(R.id.TextView_SipAccount)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) page.findViewById(R.id.EditText_target)).getText().toString());
    }

    @Test
    public void checkingAnotherAccountSignsItInAndTellsTheKeypad() throws Exception {
        peer = new SipPeer("secret");
        insert("Office", "secret", peer.address());
        insert("Home", "secret", peer.address());
        ListView list = accountTab();
        ((Switch) list.getChildAt(0).findViewById(R.id.SignIn)).setChecked(true);
        AmsipServiceTest.waitFor(() -> shown() != null);
        // Counting the dialogs first lets the wait below require two more after the second
        // account's switch is checked.
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        Thread.sleep(1000); // a second sign-in within a second is ignored
        ((Switch) list.getChildAt(1).findViewById(R.id.SignIn)).setChecked(true);
        AmsipServiceTest.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() == dialogs + 2);

        // The newest message is success again, and the keypad is expected to name Home, the second
        // account.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.aver_login_success), shown());
        PageActivity page = PageActivity.getPageActivity();
        page.setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", ((TextView) page.findViewById(R.id.TextView_SipAccount)).getText().toString());
    }

    @Test
    public void deletingAnotherAccountKeepsTheSignIn() throws Exception {
        peer = new SipPeer("secret");
        insert("Office", "secret", peer.address());
        String home = insert("Home", "secret", peer.address()).getLastPathSegment();
        ListView list = accountTab();
        ((Switch) list.getChildAt(1).findViewById(R.id.SignIn)).setChecked(true);
        AmsipServiceTest.waitFor(() -> shown() != null);
        // REGISTER requests seen so far; the count must not grow after the other account is
        // deleted, so the sign-in is not redone.
        int registers = java.util.Collections.frequency(peer.seen, "REGISTER");

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(latest()).getView().findViewById(R.id.Detele_Button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The list's cursor is expected to be still open right after the delete.
        assertFalse(((Cursor) list.getItemAtPosition(0)).isClosed());
        AmsipServiceTest.waitFor(() -> list.getCount() == 1);
        list.layout(0, 0, 480, 800);
        // Idling one second of main-looper time lets delayed work run. Home, now at position 0, is
        // expected to stay the signed-in row with its switch on, and no REGISTER is expected to be
        // added.
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(home, AVerAccountList.SiginAccountRowID);
        assertEquals(0, AVerAccountList.itemCheckedNum);
        assertTrue(((Switch) list.getChildAt(0).findViewById(R.id.SignIn)).isChecked());
        assertEquals(registers, java.util.Collections.frequency(peer.seen, "REGISTER"));
    }

    @Test
    public void aWrongPasswordShowsTheReasonAndSignsOut() throws Exception {
        peer = new SipPeer("secret");
        insert("Office", "wrong", peer.address());
        ListView list = accountTab();
        ((Switch) list.getChildAt(0).findViewById(R.id.SignIn)).setChecked(true);
        AmsipServiceTest.waitFor(() -> shown() != null);
        // The peer's refusal reason is shown as the message, and both sign-in statics return to
        // their signed-out values.
        assertEquals("403 Forbidden", shown());
        assertEquals(-1, AVerAccountList.itemCheckedNum);
        assertEquals("-1", AVerAccountList.SiginAccountRowID);
    }

    @Test
    public void withoutANetworkSigningInIsRefused() throws Exception {
        insert("Office", "secret", "127.0.0.1");
        ListView list = accountTab();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, checking the switch is expected to show the no-network message
        // and leave no row checked.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((Switch) list.getChildAt(0).findViewById(R.id.SignIn)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.aver_no_network),
                shadowOf(latest()).getMessage().toString());
        assertEquals(-1, AVerAccountList.itemCheckedNum);
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPaneAddOpensTheAccountPage() throws Exception {
        service = Robolectric.buildService(AmsipService.class).create();
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        page.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The large qualifier gives a two-pane layout, where Add is expected to start
        // AVerAccountContentPage as a new activity.
        page.findViewById(R.id.ADDbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AVerAccountContentPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
