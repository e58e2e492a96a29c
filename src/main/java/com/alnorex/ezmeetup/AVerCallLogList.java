/*
 * Shows the call log as a list backed by a CursorLoader over AVerCallLogTable.CONTENT_URI, with
 * each row drawn by AVerCallLogListCursorAdapter. onCreateView inflates the layout and stores this
 * instance in the static mAVerCallLogList so the adapter can fetch the call-status drawables. It
 * then builds the list and adapter in intit and starts loader 0, whose cursors are swapped into
 * the adapter. Tapping a row looks up the linked account name and opens a dialog with Delete, Call
 * and Edit entries. These lead to a delete confirmation, an outgoing call through AmsipService, or
 * the account editor shown as a fragment or an activity. intit has to run before initLoader
 * because onLoadFinished uses mAdapter.
 */
package com.alnorex.ezmeetup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class AVerCallLogList extends Fragment implements
	LoaderManager.LoaderCallbacks<Cursor> {

	private ListView mainList;
	private View rootView;
	private AVerCallLogListCursorAdapter mAdapter;
	/**
	 * Drawables for the three call kinds, loaded in intit and read by the adapter through the
	 * static instance; they are null until onCreateView has run.
	 */
	public Drawable call_in = null;
	public Drawable call_out = null;
	public Drawable call_miss = null;
	private SharedPreferences mConfiguration;
	/**
	 * AVerCallLogTable builds its content URIs from this authority string.
	 */
	public final static String AUTHORITY = "com.alnorex.AVerCallLogList";
	/**
	 * Assigned in onCreateView; the adapter's getView reads the status drawables through this
	 * reference.
	 */
	public static AVerCallLogList mAVerCallLogList = null;
	
	public AVerCallLogList()
	{
		
	}
	public static AVerCallLogList getAverCallLofList(){
		return mAVerCallLogList;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.aver_callloglist, container, false);
		// Set before intit so the adapter created there can reach this instance once it starts
		// drawing rows.
		mAVerCallLogList =  this;
		// With readAgain false, the XML defaults are written only for keys that have no stored
		// value yet, so existing user settings are kept.
		PreferenceManager.setDefaultValues(getActivity().getApplicationContext(),
				R.xml.aver_pref_config, false);
		mConfiguration = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		intit();
		
		// Loader id 0 on the activity's loader manager; if a loader with that id already exists,
		// it is reused and its current data is delivered to these callbacks.
		getActivity().getSupportLoaderManager().initLoader(0, null, this);
		return rootView;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		 // Queries every row with the table's full projection and passes no selection and no sort
		 // order, so rows come back in the provider's own default order.
		 CursorLoader cl = new CursorLoader(getActivity(),
				 AVerCallLogTable.CONTENT_URI, AVerCallLogTable.PROJECTION, 
				 null, null, null);

		return cl;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		 // swapCursor hands the new cursor to the adapter without closing the old one; the loader
		 // owns its cursors and closes them itself.
		 mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so the list never
		// reads from a closed cursor.
		mAdapter.swapCursor(null);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Forces the visible rows to rebind on return, so getView reads again any account names
		// that changed while the fragment was paused.
		mainList.invalidateViews();
	}
	@Override
	public void onPause()
	{
		super.onPause();
	}
	/**
	 * Loads the status drawables, attaches the adapter to the list and installs the click
	 * listeners. The adapter starts with a null cursor, so rows appear only after onLoadFinished.
	 */
	private void intit()
	{
		call_in = getResources().getDrawable(R.drawable.call_in);
		call_out = getResources().getDrawable(R.drawable.call_out);
		call_miss = getResources().getDrawable(R.drawable.call_miss);
		
		mainList = (ListView) rootView.findViewById(R.id.AVerCallLog_list);
		
		// The from/to arrays bind only the date and time columns to Datetext and Timetext; the
		// account name, user name and status icon are filled in by the adapter's getView.
		mAdapter = new AVerCallLogListCursorAdapter(getActivity(), 
				R.layout.aver_callloglist_item, null, 
				new String[] {AVerCallLogTable.KEY_DATE, AVerCallLogTable.KEY_TIME},
				new int[] {R.id.Datetext, R.id.Timetext}, AVerCallLogTable._ID);
		
		mainList.setAdapter(mAdapter);
		mainList.setBackgroundColor(getResources().getColor(R.color.white));
		
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					// The item at a position is the adapter's cursor moved to that row.
					Cursor cursor = (Cursor)mainList.getItemAtPosition(position) ;
					String CallLogRowID = cursor.getString(cursor.getColumnIndexOrThrow(AVerCallLogTable._ID));
					String AccountrowID = cursor.getString(cursor.getColumnIndexOrThrow(AVerCallLogTable.KEY_ACCOUNT_ID));
					String IP = cursor.getString(cursor.getColumnIndexOrThrow(AVerCallLogTable.KEY_USERNAME));
					String accountString = "None";
					// An account id of "-1" marks an entry with no linked account, and the title
					// stays "None"; otherwise the account table is queried by _id for its
					// AccountName.
					if(!AccountrowID.contentEquals("-1")){
						 Cursor tAccount = getActivity().getContentResolver().query(AVerAccountTable.CONTENT_URI, AVerAccountTable.PROJECTION, "_id=?", new String[]{""+AccountrowID }, null);
						 tAccount.moveToFirst();
						 int num =  tAccount.getColumnIndexOrThrow("AccountName");
						 accountString = tAccount.getString(num);
						 tAccount.close();
					}
					// Runs on a normal tap despite the name. The row's values are passed in so the
					// Edit handler can use them; Call and Delete read the cursor again by
					// position.
					LongPressListItemDialog(accountString, position, AccountrowID, IP, CallLogRowID);
					
			}	
		});
		
		// Returning true consumes the long press, so it does nothing and no normal click follows
		// it.
		mainList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
					
					return true;
			}
			
		});
	}
	
	/**
	 * Builds the Delete/Call/Edit dialog from accountlist_dialog. Those entries are plain layouts
	 * rather than dialog buttons, so each handler dismisses the dialog itself. The positive button
	 * is labelled cancel and only closes the dialog.
	 */
	public void LongPressListItemDialog(final String account, final int position, final String AccountrowID, final String IP, final String CallLogRowID)
	{
		LayoutInflater inflater = LayoutInflater.from(getActivity());   
        final View item_view = inflater.inflate(R.layout.accountlist_dialog, null);
        LinearLayout deleteLayout = (LinearLayout)item_view.findViewById(R.id.Detele_Button);
        LinearLayout CallLayout = (LinearLayout)item_view.findViewById(R.id.Call_Button);
        LinearLayout EditLayout = (LinearLayout)item_view.findViewById(R.id.Edit_Button);
        TextView editTextView = (TextView)item_view.findViewById(R.id.EditTextView);
        // The Edit entry is labelled with the aver_edit_add text.
        editTextView.setText(getString(R.string.aver_edit_add));
        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
        final AlertDialog.Builder	alertDialogBuilder = new AlertDialog.Builder(ctw)
				.setTitle(account)
				.setView(item_view)
				.setPositiveButton(R.string.aver_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
										
					}
				});
		// The dialog is created before the listeners are set so that each click handler can
		// dismiss this same instance.
		final	AlertDialog	alertDialog = alertDialogBuilder.create();
		deleteLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {				
				// Delete only opens a separate confirmation; the row is removed only if the user
				// confirms there.
				ShowDeleteAlertDialog(account ,position);
				alertDialog.dismiss();
			}
		});
		CallLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
			
				// A call starts only when the row's account is the one currently signed in
				// (AVerAccountList.SiginAccountRowID); otherwise the user is asked to sign in.
				if(AVerAccountList.SiginAccountRowID.contentEquals(AccountrowID)){
					Cursor cursor = (Cursor)mainList.getItemAtPosition(position) ;
                	String ServerID = cursor.getString(cursor.getColumnIndexOrThrow(AVerCallLogTable.KEY_USERNAME));
					IAmsipService _service = AmsipService.getService();
                	_service.initiateOutgoingCall(ServerID);
                	if(ServerID.indexOf(":")>0)
                	{
                		String tIP = ServerID.substring(0, ServerID.indexOf(":"));
                		AVerKeypadActivity.setEditText("", tIP, false);
                	}
                	
				}else {
			    	ShowAlertDialog(getString(R.string.please_signin_account));
				}
				alertDialog.dismiss();
			}
		});
		
		EditLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				Bundle nBundle = new Bundle();
				// There are three outcomes. A row with no account ("-1") opens the editor in add
				// mode with IP and CallLogRowID. The signed-in account cannot be edited and shows
				// a notice instead. Any other account opens in edit mode with ROWID.
				if(AccountrowID.contentEquals("-1"))
				{
					nBundle.putBoolean("EDIT",  false);
					nBundle.putString("IP", IP);
					nBundle.putString("CallLogRowID", CallLogRowID);
				}else{
					if(AVerAccountList.SiginAccountRowID.contentEquals(AccountrowID)){
						alertDialog.dismiss();
						SignInItemDialog(account);
						return;
					}
					else
					{
						nBundle.putBoolean("EDIT",  true);
						nBundle.putString("ROWID",AccountrowID);
					}
				}
				Intent intent = new Intent();
				intent.putExtras(nBundle);
				intent.setClass(getActivity(), AVerAccountContentPage.class);
					
			
				// Whether TitleLayout is present in this fragment's layout decides the mode: if it
				// is, the editor goes into the edit_fragment pane after switching to tab 2; if
				// not, AVerAccountContentPage is started with the same bundle.
				if( ( rootView.findViewById(R.id.TitleLayout)!=null)){//is tablet!
					PageActivity mPageActivity = PageActivity.getPageActivity();
					if(mPageActivity != null)
						mPageActivity.setCurrentTab(2);
					
					AVerAccountContentFragment averAccountContentFragment = new AVerAccountContentFragment();
					PageActivity.getPageActivity().setAccountTitle(account);
					averAccountContentFragment.setArguments(nBundle);
					getActivity().getSupportFragmentManager()
				        .beginTransaction()
				        .replace(R.id.edit_fragment, averAccountContentFragment)
				        .commit();
				}
				else
				{	
					startActivity(intent);
				}
				alertDialog.dismiss();
			}
		});
        alertDialog.show();
	}	

	/**
	 * Informational only; the OK button just closes the dialog.
	 */
	private void SignInItemDialog(final String account)
	{
		ContextThemeWrapper tCTW = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
	    AlertDialog.Builder tAD_B = new AlertDialog.Builder(tCTW)
		.setTitle(account)
		.setMessage(R.string.aver_signin_edit)
		.setPositiveButton(R.string.aver_ok, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id)
			{
									
			}				
		});
		AlertDialog tAD = tAD_B.create();
		tAD.show();		
	}
	
	/**
	 * General message dialog; its OK button also switches PageActivity to tab 2, which is where
	 * the sign-in prompt sends the user.
	 */
	public void ShowAlertDialog(String reason)
	{
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
        AlertDialog.Builder	alertDialogBuilder = new AlertDialog.Builder(ctw)
				.setMessage(reason)
				.setPositiveButton(R.string.aver_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						PageActivity.getPageActivity().setCurrentTab(2);
					}
				});
		AlertDialog	alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}	
	public void ShowDeleteAlertDialog(String account,final int position)
	{
		
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
        AlertDialog.Builder	alertDialogBuilder = new AlertDialog.Builder(ctw)
				.setTitle(account)
				.setMessage(R.string.aver_account_delete_alert)
				.setPositiveButton(R.string.aver_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						
						// The row id is read again from the cursor by position when the user
						// confirms, rather than captured when the dialog opened.
						Cursor cursor = (Cursor)mainList.getItemAtPosition(position) ;
						String rowId = cursor.getString(cursor.getColumnIndexOrThrow(AVerCallLogTable._ID));
						
                    	Uri uri = Uri.parse(AVerCallLogTable.CONTENT_URI + "/" + rowId);
                    	getActivity().getContentResolver().delete(uri, null, null);
										
					}
				})
				.setNegativeButton(R.string.aver_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
										
					}
				});
		AlertDialog	alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	/**
	 * Shows the sip_port_occupied message; its OK button only closes the dialog.
	 */
	public void ShowPortOccupiedAlertDialog()
	{
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.AVerCustomTheme );
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)
		.setMessage(R.string.sip_port_occupied)
		.setPositiveButton(R.string.aver_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
								
			}
		});
		AlertDialog	alertDialog = alertDialogBuilder.create(); 
		alertDialog.show();
	}
	
}
