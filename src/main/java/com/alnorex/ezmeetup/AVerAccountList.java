/*
 * Shows the stored SIP accounts in a list, loaded through a CursorLoader into a
 * SimpleCursorAdapter, and lets the user sign one account in with a switch on each row. Signing in
 * copies the chosen row's settings into the default shared preferences and stops and starts the
 * amsip layer through IAmsipService. The myMessage handler receives the result in arg1 and either
 * confirms the login or signs out again. The static itemCheckedNum holds the list position of the
 * signed-in row and sets the state of every switch, while SiginAccountRowID holds that row's _id.
 * Tapping or long-pressing a row opens edit, call or delete actions, in a side pane when the
 * layout has edit_fragment and otherwise in a separate activity.
 */
package com.alnorex.ezmeetup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

public class AVerAccountList extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

	public static final String AUTHORITY = "com.alnorex.ezmeetup";

	private View rootView;
	/**
	 * Progress dialog shown while a sign-in is pending, and null when none is showing. myMessage
	 * acts on a result only while this is non-null, so a result that arrives after cancel or
	 * sign-out is ignored.
	 */
	private static ProgressDialog myDialog = null;
	/**
	 * Set once the first success message of the current sign-in has been handled, so a repeated
	 * success message does not show the login prompt again; SignIn and SignOut clear it.
	 */
	static Boolean bLoginSuccessed = false;
	private ListView mainList;
	private Button AddButton,MenuExitButton;
	/**
	 * Set to the most recently created instance in onCreateView; the delete dialog signs out
	 * through it.
	 */
	static AVerAccountList mAVerAccountList = null;
	public static final String TAG = "AVerAccountList";
	/**
	 * List position of the signed-in account, or -1 when none is signed in. Because it is a
	 * position and not a row id, it has to be shifted when rows above it are deleted.
	 */
	public static int itemCheckedNum = -1;
	public static final String LAST_CHECKED_NO = "AVerAccountList.LastCheckedNo";
	/**
	 * Position that onDestroy saved under LAST_CHECKED_NO. The first bind of that position signs
	 * it in again, and the value is then reset to -1 so this happens only once.
	 */
	private int lastCheckedNo = -1;
	private SharedPreferences mConfiguration;
	/**
	 * Account name of the row being signed in, passed to the keypad when sign-in succeeds.
	 */
	private String SIP_Name = "";
	/**
	 * Cleared on every sign-in and sign-out and written only by setServerID; the post-login call
	 * prompt uses it only when it is non-empty and not "-1".
	 */
	private String ServerID = "";
	
    /**
     * _id of the signed-in account as a string, or "-1" when signed out; the call and delete
     * actions compare row ids against it.
     */
    public static String SiginAccountRowID = "-1";
    
    /**
     * Service handle taken once, when the fragment is constructed.
     */
    private IAmsipService _service = AmsipService.getService();
    /**
     * Handler for sign-in results; see myMessage.
     */
    public myMessage message = new myMessage();
    
    /**
     * Created in onCreateView, so SignIn, SignOut and onDestroy depend on the view having been
     * created first.
     */
    private SharedPreferences.Editor editor = null;
    
    private SimpleCursorAdapter mAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Writes the defaults from aver_pref_config only for keys that are not yet set (the last
        // argument is false), before the saved position is read.
        PreferenceManager.setDefaultValues(getActivity().getApplicationContext(),R.xml.aver_pref_config,false);
        mConfiguration = PreferenceManager.getDefaultSharedPreferences(
        		getActivity());
        
        lastCheckedNo = mConfiguration.getInt(LAST_CHECKED_NO, -1);
        
    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.aver_accountlist, container, false);
        mAVerAccountList = this;

        editor = mConfiguration.edit();
        
		findView();
		
		init();
		// Loader id 1. The adapter starts with a null cursor and gets the account rows in
		// onLoadFinished.
		getActivity().getSupportLoaderManager().initLoader(1, null, this);	
		return rootView;
	}
    
    int test =0;
    @Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		 // Queries every account row with the table's projection, with no selection and no sort
		 // order.
		 CursorLoader cl = new CursorLoader(
		 														getActivity(),
		 														AVerAccountTable.CONTENT_URI,
		 														AVerAccountTable.PROJECTION,
		 														null,
		 														null, null);
		return cl;		 														
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The old cursor stays owned by the loader, which is why swapCursor is used here rather
		// than changeCursor.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}    
	
	private void findView(){
		
		// Must run before init, which attaches listeners and the adapter to these views.
		AddButton = (Button) rootView.findViewById(R.id.ADDbutton);
		mainList = (ListView) rootView.findViewById(R.id.Account_list);

	}

	public void setServerID(String ID)
	{
		ServerID = ID;
	}
	
	private void init(){
		AddButton.setOnClickListener(AddPage);		

        /*set adapter*/
        mAdapter = new SimpleCursorAdapter(
        		getActivity(),
                R.layout.aver_accountlist_item, 
                null, 
                new String[] { "AccountName",
                								"UserName",
               									},
                new int[] { R.id.SipTitle, R.id.UserName },
                0) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
            	Log.d(TAG, "getView().position=" + position);
            	
            	View view = super.getView(position, convertView, parent);
                
                final Switch checkBox = (Switch)view.findViewById(R.id.SignIn);
                // Automatically sign in again to the account that was checked last time.
                Log.d("Morgan", "111...itemCheckedNum=" + itemCheckedNum + ", position=" + position);
                // Re-signs in to the saved account. For example, if onDestroy saved 2, the first
                // bind of position 2 sets itemCheckedNum to 2, and SignIn reads that row's
                // settings through that position.
                if (lastCheckedNo == position) {
                	itemCheckedNum = lastCheckedNo;
                	SignIn();
                	lastCheckedNo = -1;
                }                
                // The switch state is derived from itemCheckedNum on every bind, because recycled
                // views carry the state of another row; their old listener is dropped first.
                checkBox.setOnCheckedChangeListener(null);
                if (itemCheckedNum == position) {
                	checkBox.setChecked(true);
                }
                else{
                	checkBox.setChecked(false);
                }

                checkBox.setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            	Log.d(TAG, "onCheckedChanged().isChecked=" + isChecked);
                                if (isChecked) {
                                	Log.d("Morgan", "222...itemCheckedNum=" + itemCheckedNum + ", position=" + position);
                                	// Only a change of position signs in, so re-checking the
                                	// already signed-in row does not register twice. Checking row
                                	// B while row A is signed in moves itemCheckedNum to B. The
                                	// redraw then unchecks A while A has no listener attached, so
                                	// no SignOut runs for A.
                                	if (itemCheckedNum!=position) {
                                		itemCheckedNum=position;
                                		Log.d("Morgan", "----Register----!!!!!!!!");
                                		SignIn();
                                	}
                                }
                                else {
                                	Log.d("Morgan", "333...itemCheckedNum=" + itemCheckedNum + ", position=" + position);
                                	// Unchecking signs out only when this row is the signed-in
                                	// one.
                                	if (itemCheckedNum==position) {
                                		itemCheckedNum=-1;
                                		Log.d("Morgan", "----UnRegister----!!!!!!!!");
                                		SignOut();
                                	}
                                }

								// what = 1 makes the handler redraw the rows, so every switch is
								// bound again from the new itemCheckedNum.
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
                            }
                        }
                    );                     
         	return view;
        }
    };
    mainList.setAdapter(mAdapter);
    
    // Without the side pane, the list gets a white background.
    if( rootView.findViewById(R.id.edit_fragment) == null ){
    	mainList.setBackgroundColor( getResources().getColor(R.color.white) );
    }

		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
        	// The adapter returns its cursor already moved to this position, so the columns read
        	// below belong to the tapped row.
        	Cursor cursor = (Cursor) mainList.getItemAtPosition(position);
			String Account = cursor.getString(cursor
					.getColumnIndexOrThrow("AccountName"));
			String RowID = cursor.getString(cursor
					.getColumnIndexOrThrow("_id"));
			// Tapping the signed-in row only shows a notice. Other rows open in the side-pane
			// editor when there is one, or else in the action dialog.
			if(itemCheckedNum==position){
				SignInItemDialog(Account);
			}else{
				
				if( rootView.findViewById(R.id.edit_fragment) != null ){
					AVerAccountContentFragment averAccountContentFragment = new AVerAccountContentFragment();
		    		
		    		Bundle nBundle = new Bundle();
		    		nBundle.putBoolean("EDIT", true);
		    		nBundle.putString("ROWID", RowID);
		    		
		    		averAccountContentFragment.setArguments(nBundle);
		    		
        			getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.edit_fragment, averAccountContentFragment)
                    .commit();
				}else{
					LongPressListItemDialog(Account, position, RowID);
				}

			}
		}
	});		
		// Long-press acts like a tap without the side-pane case, and returning true consumes the
		// event so no click follows.
		mainList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				Cursor cursor = (Cursor) mainList.getItemAtPosition(position);
				String Account = cursor.getString(cursor
						.getColumnIndexOrThrow("AccountName"));
				String RowID = cursor.getString(cursor
						.getColumnIndexOrThrow("_id"));
				if(itemCheckedNum==position){
					SignInItemDialog(Account);
				}else
				LongPressListItemDialog(Account, position,RowID);
				return true;
			}

		});
	}
    
    /**
     * Opens the editor with no arguments, for a new account: in the side pane if the layout has
     * one, otherwise as a separate activity.
     */
    private View.OnClickListener AddPage =  new View.OnClickListener(){
    	@Override
		public void onClick(View v) {
	    	if( rootView.findViewById(R.id.edit_fragment) != null ){
		    	
		    	AVerAccountContentFragment averAccountContentFragment = new AVerAccountContentFragment();
	
		        getActivity().getSupportFragmentManager().beginTransaction()
		                    .replace(R.id.edit_fragment, averAccountContentFragment)
            					.commit();
	    		
			}else{
				
				Intent intent = new Intent();
				intent.setClass(getActivity(), AVerAccountContentPage.class);
				startActivity(intent);
				
			}
			
			
		}

    };

    /**
     * Requires itemCheckedNum to hold the position of a row in the list, because the row's
     * settings are read from the cursor at that position.
     */
    public void SignIn(){
    	// Ignore repeated sign-in requests within one second.
    	if (lastTime != 0) {
    		long thisTime = System.currentTimeMillis();
    		if (thisTime - lastTime < 1000)
    			return;
    	}
    	// The time is recorded only after the check passes. For example, with calls at 5000 and
    	// 5600 ms the second returns early, and a third at 6100 ms goes ahead because 1100 ms have
    	// passed since 5000.
    	lastTime = System.currentTimeMillis();
    	
    	// Any open editor in the side pane is removed before signing in.
    	if( rootView.findViewById(R.id.edit_fragment) != null ){
            Fragment tFragment = getActivity().getSupportFragmentManager().
            		findFragmentById(R.id.edit_fragment);
      		if (tFragment!=null)
      			getActivity().getSupportFragmentManager().beginTransaction()
          		.remove(tFragment)
          		.commit();
      		
      	}
    	
    	// Signing in needs an active, connected network; without one, the else branch turns the
    	// switch back off.
    	ConnectivityManager cm =(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
    	NetworkInfo ni=cm.getActiveNetworkInfo(); //获取网络状态 
    	if(ni !=null && ni.isConnected())
    	{
			// The progress dialog must exist before the layer restarts, because myMessage ignores
			// results while it is null.
			runmyDialog();
			setServerID("");
			// Cleared so that this sign-in, even one replacing another, shows its own success.
			bLoginSuccessed=false;

			Cursor cursor = (Cursor) mainList.getItemAtPosition(itemCheckedNum);
			editor.putBoolean("aver_auto_signin", true);
			
			SIP_Name = cursor.getString(cursor.getColumnIndexOrThrow("AccountName"));
			editor.putString("aver_account_name", SIP_Name);
			
            editor.putString("aver_transport_protocol", cursor.getString(cursor.getColumnIndexOrThrow("Protocol")));
            // An SRTP column of 1 stores "SRTP"; any other value stores "RTP".
            if(cursor.getInt(cursor.getColumnIndexOrThrow("SRTP"))==1)
            	editor.putString("key_encryption", "SRTP");
            else
            	editor.putString("key_encryption", "RTP");
			editor.putString("aver_sip_port", cursor.getString(cursor.getColumnIndexOrThrow("Port")));
			editor.putString("aver_username", cursor.getString(cursor.getColumnIndexOrThrow("UserName")));
			editor.putString("aver_password", cursor.getString(cursor.getColumnIndexOrThrow("Password")));
			editor.putString("aver_register_server", cursor.getString(cursor.getColumnIndexOrThrow("RegisterServer")));
			editor.putString("aver_proxy_server", cursor.getString(cursor.getColumnIndexOrThrow("ProxyServer")));
			editor.putString("aver_pref_server_id", cursor.getString(cursor.getColumnIndexOrThrow("ServerID")));
            // commit writes synchronously, so the settings are stored before the layer is stopped
            // and started below.
            editor.commit();
        	SiginAccountRowID = cursor.getString(cursor
					.getColumnIndexOrThrow("_id"));
        	_service.StopAmsipLayer();
        	_service.StartAmsipLayer();
    	}
    	else
    	{
    		// Reports the missing network, signs out, clears the position and redraws so the
    		// switch for this row turns off.
    		bLoginSuccessed=false;
    		ShowAlertDialog((String)getText(R.string.aver_no_network));
    		SignOut();
    		itemCheckedNum = -1;
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
    	}
    }
    
    /**
     * Dismisses any pending progress dialog, turns auto sign-in off and resets encryption to RTP,
     * then stops and starts the amsip layer with SiginAccountRowID reset to "-1" in between. It
     * leaves itemCheckedNum alone, so callers reset that themselves.
     */
    public void SignOut(){
    	if(myDialog != null)
    	{
    		myDialog.dismiss();
    		myDialog = null;
    	}
    	setServerID("");
		editor.putBoolean("aver_auto_signin", false);
        editor.putString("key_encryption", "RTP");
        editor.commit();
        _service.StopAmsipLayer();

        SiginAccountRowID = "-1";
        _service.StartAmsipLayer();
        bLoginSuccessed=false;
        // Clears the account and server shown on the keypad.
        AVerKeypadActivity.setEditText("", "", false);
        // Rebinds the rows so the switches follow the new state.
        mAdapter.notifyDataSetChanged();
    }
         
    private void ShowAlertDialogAnd2Button()
    {
    	// The call prompt appears only when ServerID is non-null, non-empty and not "-1". SignIn
    	// clears it, so the prompt shows only if setServerID was called after sign-in started.
    	if( ServerID != null && !ServerID.equals("") && !ServerID.equals("-1"))
    	{

    		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
        	
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
    					ctw)
    				.setMessage(R.string.aver_login_success)
    				.setPositiveButton(
    					    R.string.aver_ok,
    						new DialogInterface.OnClickListener() {

    							@Override
    							public void onClick(DialogInterface dialoginterface,
    									int i) {
    							                 
    								IAmsipService _service = AmsipService.getService();
    								// Calls the ServerID held at the time of the click.
    								_service.initiateOutgoingCall(ServerID);
    							}
    						})
    				.setNegativeButton(
    						R.string.aver_cancel,
    						new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialoginterface,
    									int i) {
    								
    							}
    						});

    				// create alert dialog
    				AlertDialog alertDialog = alertDialogBuilder.create();

    				// show it
    				alertDialog.show();    		
    	}
    }
    
    /**
     * Notice shown for the signed-in account, titled with its name; OK only closes the dialog.
     */
    private void SignInItemDialog(String account)
    {	
    	ContextThemeWrapper tCTW = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
		AlertDialog.Builder tAD_B = new AlertDialog.Builder(
				tCTW)
			.setTitle(account)
			.setMessage(R.string.aver_signin_edit)
			.setPositiveButton(
				R.string.aver_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
					}
				});
		        AlertDialog tAD = tAD_B.create();
		        tAD.show();
    	
    }
    
	/**
	 * Action sheet for one row, with delete, call and edit entries in a custom view. Each entry
	 * dismisses the sheet after it acts.
	 */
	public void LongPressListItemDialog(final String account, final int position,final String rowID)
	{
		View item_view = LayoutInflater.from(getActivity()).inflate(
                R.layout.accountlist_dialog, null);
		LinearLayout deleteLayout, CallLayout, EditLayout ;
		deleteLayout = (LinearLayout) item_view.findViewById(R.id.Detele_Button);
		CallLayout = (LinearLayout) item_view.findViewById(R.id.Call_Button);
		EditLayout = (LinearLayout) item_view.findViewById(R.id.Edit_Button);
		
		// Edit is hidden in the side-pane layout, where tapping a row already opens the editor.
		if( rootView.findViewById(R.id.edit_fragment) != null ){
			EditLayout.setVisibility(View.GONE);
		}
		
		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
        
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				ctw)
				.setTitle(account)
				.setView(item_view)
				.setPositiveButton(
						R.string.aver_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialoginterface,
									int i) {
								
							}
						});
		
		// create alert dialog
				final AlertDialog alertDialog = alertDialogBuilder.create();
				
				deleteLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ShowDeleteAlertDialog(account, position);
						alertDialog.dismiss();
					}
				});
				
				CallLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Calls only from the signed-in row, matched by _id, using that row's
						// ServerID column rather than the ServerID field.
						if(SiginAccountRowID.contentEquals(rowID)){
							Cursor cursor = (Cursor) mainList.getItemAtPosition(position);
							String ServerID = cursor.getString(cursor.getColumnIndexOrThrow("ServerID"));
							IAmsipService _service = AmsipService.getService();
							_service.initiateOutgoingCall(ServerID);
						}else{
							ShowAlertDialog(getString(R.string.please_signin_account));
						}
						alertDialog.dismiss();
					}
				});
				
				// Opens the editor activity on this row with EDIT set to true and ROWID set to the
				// row id.
				EditLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle nBundle = new Bundle();
						nBundle.putBoolean("EDIT", true);
						nBundle.putString("ROWID", rowID);
						
						Intent intent = new Intent();
						intent.putExtras(nBundle);
						intent.setClass(getActivity(), AVerAccountContentPage.class);
						startActivity(intent);
						alertDialog.dismiss();
					}
				});
				// show it
				alertDialog.show();
	}
	
	/**
	 * Shows the given text with a single OK button that only closes the dialog.
	 */
	public void ShowAlertDialog(String reason)
	{

		ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
        
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				ctw)
				.setMessage(reason)
				.setPositiveButton(
					    R.string.aver_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialoginterface,
									int i) {
								
							}
						});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();    		
	}
	
	   /**
	    * Asks for confirmation before deleting. The row is looked up by position when OK is
	    * pressed, not when the dialog opens.
	    */
	   public void ShowDeleteAlertDialog(final String account, final int position)
	    {
			ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
	        
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					ctw)
					.setTitle(account)
					.setMessage(R.string.aver_account_delete_alert)
					.setPositiveButton(
						    R.string.aver_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialoginterface,
										int i) {
									Cursor cursor = (Cursor) mainList.getItemAtPosition(position);										
									// 1. Delete SIP account.
									ContentResolver cr = getActivity().getContentResolver();
									String rowId = (cursor.getString(cursor.getColumnIndexOrThrow("_id")));
									// Deleting the signed-in account signs out first and clears
									// the position.
									if (SiginAccountRowID.contentEquals(String.valueOf(rowId)) )
									{
										mAVerAccountList.SignOut();
										itemCheckedNum = -1;										
									}
									// A row above the signed-in one goes, so its position moves up.
									else if (itemCheckedNum > position)
									{
										// For example, with the signed-in row at position 3,
										// deleting position 1 leaves it at 2, while deleting
										// position 4 changes nothing.
										itemCheckedNum--;
									}
									// A single account is addressed by appending its _id to the
									// table URI.
									Uri uri = Uri.parse(AVerAccountTable.CONTENT_URI + "/" + rowId);
									getActivity().getContentResolver().delete(uri, null, null);
									
									// 2. Detach call log entries from the deleted account.
									// 2.1 Find call log entries referencing the account.
									Cursor cursor2 = cr.query(AVerCallLogTable.CONTENT_URI, null, "CallAccountDB_ID" + "=" + rowId, null, null);
					    	   	    int COUNTER=cursor2.getCount();
					    	   	    
					    	   	    // Each call log entry that pointed at the deleted account gets
					    	   	    // CallAccountDB_ID set to "-1". The entries are kept but no
					    	   	    // longer refer to any account.
					    	   	    while(cursor2.moveToNext()) 
					    	   	    {
					    	            // 2.2 Get call log rowId.
					    	   	    	String ID = cursor2.getString(cursor2.getColumnIndex("_id"));										                                              
					    	   	    	Uri logUri = Uri.parse(AVerCallLogTable.CONTENT_URI + "/" + ID);
					    	   	    	
										   ContentValues values = new ContentValues();
										   values.put("CallAccountDB_ID", "-1");
										   // Each entry is updated through its own row URI.
										   cr.update(logUri, values, null, null);
										   
					    	   	    }
									// cursor is the list's own, so only cursor2 is closed here.
									cursor2.close();
								}
							})
							
					.setNegativeButton(
							R.string.aver_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialoginterface,
										int i) {
									
								}
							});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
		}
	    
	    /**
	     * Shows the sip_port_occupied message with a single OK button.
	     */
	    public void ShowPortOccupiedAlertDialog()
	    {

			ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.AVerCustomTheme );
	        
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					ctw)
					.setMessage(R.string.sip_port_occupied)
					.setPositiveButton(
						    R.string.aver_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialoginterface,
										int i) {
									
								}
							});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();    		
		}
	    
	    
		/**
		 * what = 1 redraws the visible rows, which runs getView again and resets every switch from
		 * itemCheckedNum. what = 2 shows the progress dialog, which runmyDialog creates only if
		 * none is showing.
		 */
		public Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
		    		mainList.invalidateViews();
					break;
				case 2:
					runmyDialog();
				}
			}
		};			    
		
	    /**
	     * Time in milliseconds of the last sign-in that passed the one-second check, or 0 before
	     * the first one.
	     */
	    long lastTime = 0; 
	    
	/**
	 * Handles sign-in results by msg.arg1: 0 for success, 1 for a registration failure with the
	 * reason text in msg.obj. Other values are ignored.
	 */
	public class myMessage extends Handler
	{

		@Override
		public void handleMessage(Message msg) {
			AmsipService.getService();
            switch(msg.arg1)
            {

	            case 0: //connect ok
	                // Acts only while a sign-in is pending; once the dialog has been dismissed by
	                // a cancel or a sign-out, late results do nothing.
	                if(myDialog!=null)
	                {
	                	myDialog.dismiss();
	                	myDialog = null;
		                if(bLoginSuccessed==false)
		                {
			                ShowAlertDialogAnd2Button();
			                String ID = ServerID;
			                // The keypad is updated only when the ID contains no "-1".
			                if(ID.indexOf("-1")==-1)
			                	AVerKeypadActivity.setEditText(SIP_Name, ID, true);
			                bLoginSuccessed=true;
		                }
	                }    
	                break;
	
	            case 1: //error Register fail
	                if(myDialog!=null)
	                {
	                	// On failure the position is cleared, the reason is shown, the account is
	                	// signed out and the rows are redrawn so the switch turns off.
	                	itemCheckedNum=-1;

	                    ShowAlertDialog((String)msg.obj);
		                SignOut();

						Message message = new Message();
						message.what = 1;			  
						handler.sendMessage(message);
	                }
	                break;
	            default:
	                break;
            }
		}
	}       
    
	/**
	 * Creates one progress dialog only if none is showing. The user cannot dismiss it by touch;
	 * its Cancel button and the Back key both sign out, clear the position and redraw.
	 */
	public void runmyDialog() {
		if (myDialog == null) {
			myDialog = new ProgressDialog(getActivity());
			myDialog.setTitle(R.string.aver_please_wait);
			myDialog.setMessage(getString(R.string.aver_signing_in));
			myDialog.setIndeterminate(true);
			myDialog.setCancelable(false);
			myDialog.setButton("Cancel", new CancelButtonListener());
			myDialog.show();
			myDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean nBoolean=false;

					// Only Back is consumed by returning true; other keys are passed on to the
					// dialog.
					if(keyCode==KeyEvent.KEYCODE_BACK)
						{
					        Log.d("cancel", "!!!!!");
					        SignOut();
					        itemCheckedNum = -1;

							Message message = new Message();
							message.what = 1;			  
							handler.sendMessage(message);
							nBoolean=true;
						}
					return nBoolean;
				}			
				
			});
	
		}
	}
	/**
	 * Cancel button of the progress dialog; it abandons the pending sign-in the same way the Back
	 * key does.
	 */
	private class CancelButtonListener implements
				DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
	        Log.d("cancel", "!!!!!");
	        SignOut();
	        itemCheckedNum = -1;

			Message message = new Message();
			message.what = 1;			  
			handler.sendMessage(message);
		}	
	}
	
    @Override
    public void onDestroy() {

	   	 // Saves the signed-in position so the next creation of this fragment signs it in again.
	   	 // Saving -1 means nothing is re-signed.
	   	 editor.putInt(LAST_CHECKED_NO, itemCheckedNum);
	   	 editor.commit();
       super.onDestroy();

   }

}
