/*
 * Shows a form for adding or editing one account record (name, transport protocol, SRTP flag,
 * port, user, password, register server, proxy server and server ID) and saves it through the
 * content resolver. onCreate reads the launching intent's extras, builds the action bar, finds the
 * views and binds listeners. When EDIT is true, fillData loads the stored row; otherwise an IP
 * extra prefills the register server and marks the add as coming from the call log. Tapping a row
 * opens an edit dialog that writes back into its TextView. The action bar's back button checks the
 * fields, then either updates or inserts the row, and closes the page.
 */
package com.alnorex.ezmeetup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AVerAccountContentPage extends Activity {
	
	/**
	 * These views hold the live form values; AddAccount and ModifyAccount read their text
	 * directly, so whatever the dialogs last wrote is what gets saved.
	 */
	private TextView	AccountName, Port, Protocoltext,userid,password,RegisterServer,ProxyServer;
	/**
	 * The label views are only read, to supply each edit dialog's title.
	 */
	private TextView	AccountNameTitle, ProctocolTitle, PortTitle,useridTitle,passwordTitle,RegisterServerTitle,ProxyServerTitle,ServerIDTitle;
	private TextView 	ServerID;
	private CheckBox	SRTPCheckBox;

	private ArrayAdapter<String> listAdapter;
	private LinearLayout accountNameLayout = null;
	private LinearLayout ProtocolLayout = null;
	private LinearLayout PortLayout = null;
	private LinearLayout useridLayout = null;
	private LinearLayout passwordLayout = null;
	private LinearLayout RegisterServerLayout = null;
	private LinearLayout ProxyServerLayout = null;
	private LinearLayout ServerIDLayout = null;
	private RelativeLayout	actionbar_popuplayout = null;
	

	
	/**
	 * Extras of the launching intent; null means a plain add with an empty form, and it also
	 * decides the action bar title.
	 */
	private Bundle nBundle = null;
	/**
	 * Set by fillData from the loaded row's _id and appended to the content URI by ModifyAccount;
	 * stays null on the add path.
	 */
	private String  RowID = null;
	/**
	 * Chooses update (true) or insert (false) when the form is saved.
	 */
	private boolean bModify = false;
	/**
	 * True only on the non-edit path with extras, where AddAccount also writes the new account's
	 * id into the call log row named by the CallLogRowID extra.
	 */
	private boolean bCallLogAdd = false;
	/**
	 * Index into list_transport_protocol that the protocol dialog preselects; it starts at 2,
	 * which that dialog maps to TLS, and fillData replaces it with the stored protocol's index.
	 */
	private int	clickItem = 2;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aver_account_content);

        nBundle = this.getIntent().getExtras();	
		// The extras must be read first, because the action bar title depends on nBundle.
		Actionbarintit();
		// findViews must run before setListensers and fillData, since both dereference the view
		// fields.
		findViews();
		setListensers();
		
        if(nBundle != null)
        {
	    	// A missing EDIT key reads as false, so such a launch is treated as an add.
	    	if(nBundle.getBoolean("EDIT"))
	    	{
	    		fillData();	
	    		bModify = true;
	    	}	
	    	else
	    	{
	    		String IP = nBundle.getString("IP");
	    		if (IP.contains(":")) {
	    			String[] tmp = IP.split(":");
	    			RegisterServer.setText(tmp[0]);
				}
	    		else {
	    			RegisterServer.setText(IP);
				}
				
	    		

	    		bModify = false;
	    		bCallLogAdd = true;

	    	}
        }
        else
        {
	    	bModify = false;
        }
	}
    
    private void fillData() {	
    	// This local shadows the RowID field, and the field is filled from the cursor's _id below.
    	String RowID = nBundle.getString("ROWID");
    	
        ContentResolver cr = getContentResolver();   
        // Looks up a single account by _id; the cursor is read at its first row.
        final Cursor cur = cr.query(AVerAccountTable.CONTENT_URI, AVerAccountTable.PROJECTION, "_id=?", new String[]{RowID + ""}, null);
        cur.moveToFirst();
        
        this.RowID = cur.getString(cur.getColumnIndexOrThrow("_id"));

		AccountName.setText(cur.getString(cur.getColumnIndexOrThrow("AccountName")));
		
		// The stored protocol is matched exactly against the resource list. With no match, the
		// protocol text keeps its layout value and clickItem stays at its previous index.
		String tempProtocolString = cur.getString(cur.getColumnIndexOrThrow("Protocol"));
        String[] mNames = getResources().getStringArray(R.array.list_transport_protocol);
		for(int i = 0;i<mNames.length;i++)
		{
			if(tempProtocolString.equals(mNames[i]))
			{
				Protocoltext.setText(mNames[i]);	
				clickItem = i;
				break;
			}
		}
		
		// SRTP is stored as 1 for on; any other value leaves the checkbox as laid out rather than
		// clearing it.
		int SRTP_int = cur.getInt(cur.getColumnIndexOrThrow("SRTP"));
		if(SRTP_int == 1)
			SRTPCheckBox.setChecked(true);
		Port.setText(cur.getString(cur.getColumnIndexOrThrow("Port")));
		userid.setText(cur.getString(cur.getColumnIndexOrThrow("UserName")));
		password.setText(cur.getString(cur.getColumnIndexOrThrow("Password")));
		RegisterServer.setText(cur.getString(cur.getColumnIndexOrThrow("RegisterServer")));
		ProxyServer.setText(cur.getString(cur.getColumnIndexOrThrow("ProxyServer")));
		ServerID.setText(cur.getString(cur.getColumnIndexOrThrow("ServerID")));
		cur.close();
	}
    
    /**
     * Replaces the standard action bar with a custom view whose back button acts as the save
     * action.
     */
    private void Actionbarintit()
	{
		android.app.ActionBar actionBar = getActionBar();

		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		LayoutInflater mInflater = LayoutInflater.from(this);

		View mCustomView = mInflater.inflate(R.layout.aver_actionbar_layout,null);

		TextView mTitleTextView = (TextView)mCustomView.findViewById(R.id.aver_actionbar_title);
		
		actionbar_popuplayout = (RelativeLayout)mCustomView.findViewById(R.id.actionbar_popuplayout);
		
		
        
        // The title reads "edit" only when extras exist and EDIT is true; both other cases read
        // "add".
        String title = null;
        if(nBundle == null)
		{
			title = getResources().getString(R.string.aver_account_add);	
		}
        else if(nBundle.getBoolean("EDIT"))
        {
			title = getResources().getString(R.string.aver_account_edit);	
        }
		else
		{
			title = getResources().getString(R.string.aver_account_add);	
		}	 
        
		mTitleTextView.setText(title);
		

		ImageButton btnBack = (ImageButton)mCustomView.findViewById(R.id.aver_actionbar_back);
		ImageButton btnmenu = (ImageButton)mCustomView.findViewById(R.id.aver_actionbar_other);
		btnmenu.setVisibility(View.GONE);
		actionBar.setCustomView(mCustomView);
	
		actionBar.setDisplayShowCustomEnabled(true);
		// Leaving through this back button runs validation and saving, not a plain finish.
		btnBack.setOnClickListener(Add_EditClickListener);
	}
	
	private void findViews() {

		AccountName = (TextView) findViewById(R.id.AccountNameEditText);
		Port = (TextView) findViewById(R.id.PortEditText);
		Protocoltext = (TextView) findViewById(R.id.ProtocolEditText);
		SRTPCheckBox = (CheckBox)findViewById(R.id.SrtpCheckbox);
		
        userid = (TextView) findViewById(R.id.UserNameEditText);
        password = (TextView) findViewById(R.id.PasswordeditText);
        RegisterServer = (TextView) findViewById(R.id.RegisterServerEditText);
        ProxyServer = (TextView) findViewById(R.id.ProxyServerEditText);
        ServerID = (TextView) findViewById(R.id.ServerIDEditText);
        
        AccountNameTitle = (TextView) findViewById(R.id.AccountNameTextView);
		ProctocolTitle = (TextView) findViewById(R.id.ProtocolTextView);
		PortTitle = (TextView) findViewById(R.id.PortTextView);
		useridTitle = (TextView) findViewById(R.id.UserNameTextView);
		passwordTitle = (TextView) findViewById(R.id.PasswordTextView);
		RegisterServerTitle = (TextView) findViewById(R.id.RegisterServerTextView);
		ProxyServerTitle = (TextView) findViewById(R.id.ProxyServerTextView);
		ServerIDTitle = (TextView) findViewById(R.id.ServerIDTextView);
		
		accountNameLayout = (LinearLayout) findViewById(R.id.AccountNameLayout);
		ProtocolLayout = (LinearLayout) findViewById(R.id.ProtocolLayout);
		PortLayout = (LinearLayout) findViewById(R.id.PortLayout);
		useridLayout = (LinearLayout) findViewById(R.id.UserNameLayout);
		passwordLayout = (LinearLayout) findViewById(R.id.PasswordLayout);
		RegisterServerLayout = (LinearLayout) findViewById(R.id.RegisterServerLayout);
		ProxyServerLayout = (LinearLayout) findViewById(R.id.ProxyServerLayout);
		ServerIDLayout = (LinearLayout) findViewById(R.id.ServerIDLayout);
		
	}
	
	/**
	 * The whole row layout is clickable, so tapping anywhere on a row opens its editor.
	 */
	private void setListensers() {
		accountNameLayout.setOnClickListener(AccountNameListener);
		ProtocolLayout.setOnClickListener(ProtocolListener);
		PortLayout.setOnClickListener(PortListener);
		useridLayout.setOnClickListener(useridListener);
		passwordLayout.setOnClickListener(passwordListener);
		RegisterServerLayout.setOnClickListener(RegisterServerListener);
		ProxyServerLayout.setOnClickListener(ProxyServerListener);
		ServerIDLayout.setOnClickListener(ServerIDListener);
	}
	
	private View.OnClickListener Add_EditClickListener = new View.OnClickListener(){
		

		public void onClick(View v) {
		
			Port.getText().toString().isEmpty();
			ProxyServer.getText().toString().isEmpty();
			// Name, port, user, password, register server and proxy server must all be non-empty,
			// and none may contain "--"; ServerID is not checked. For example, an empty proxy
			// server shows the alert and the page stays open.
			if(AccountName.getText().toString().isEmpty() || Port.getText().toString().isEmpty() ||
					userid.getText().toString().isEmpty() || password.getText().toString().isEmpty() ||
					RegisterServer.getText().toString().isEmpty() || ProxyServer.getText().toString().isEmpty()  ||
					AccountName.getText().toString().indexOf("--") !=-1 ||  Port.getText().toString().toString().indexOf("--") !=-1 ||
					userid.getText().toString().toString().indexOf("--") !=-1 || password.getText().toString().toString().indexOf("--") !=-1 
					|| RegisterServer.getText().toString().toString().indexOf("--") !=-1 
					|| ProxyServer.getText().toString().toString().indexOf("--") !=-1 )
					
			{
				ShowNoCompleteAlertDialog();
			}
			else
			{
				if(bModify)
				{
					ModifyAccount();
				}
				else
				{
					AddAccount();
				}	
				// The page closes only after a save; when validation fails the user stays on the
				// form to correct it.
				finish();
			}
				
		}
	};
	
	private View.OnClickListener CancelClickListener = new View.OnClickListener(){
		
		
		public void onClick(View v) {
			finish();
		}
	};

	View.OnClickListener actionbarBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener AccountNameListener = new View.OnClickListener() {


		public void onClick(View v) {
			// Type 0 is plain text with no format check.
			showDialog(AccountNameTitle.getText().toString(), AccountName.getText().toString(), AccountName, 0);
		}
	};

	private View.OnClickListener ProtocolListener = new View.OnClickListener() {

		
		public void onClick(View v) {

			onCreateDialogSingleChoice();
		}
		
	};
	
	private View.OnClickListener PortListener = new View.OnClickListener() {
		
		
		public void onClick(View v) {
			// Type 2 gives a numeric keyboard and always prefills the current port.
			showDialog(PortTitle.getText().toString(), Port.getText().toString(), Port, 2);
		}
	};

	
	private View.OnClickListener useridListener = new View.OnClickListener() {
		
		
		public void onClick(View v) {
			showDialog(useridTitle.getText().toString(), userid.getText().toString(), userid, 0);
		}
		
	};
	
	private View.OnClickListener passwordListener = new View.OnClickListener() {
		
		
		public void onClick(View v) {
			showDialog(passwordTitle.getText().toString(), password.getText().toString(), password, 0);
		}
	};
	private View.OnClickListener RegisterServerListener = new View.OnClickListener() {
		
		
		public void onClick(View v) {
			// Type 1 checks the entry with checkIPHostName when OK is pressed.
			showDialog(RegisterServerTitle.getText().toString(), RegisterServer.getText().toString(),RegisterServer, 1);
		}
	};
	private View.OnClickListener ProxyServerListener = new View.OnClickListener() {
		
		
		public void onClick(View v) {
			showDialog(ProxyServerTitle.getText().toString(), ProxyServer.getText().toString(), ProxyServer, 1);
		}
	};
	private View.OnClickListener ServerIDListener = new View.OnClickListener() {
		
	
		public void onClick(View v) {
			
			showDialog(ServerIDTitle.getText().toString(), ServerID.getText().toString(), ServerID, 0);
		}
	};

	

	/**
	 * Inserts a new account row from the current form values and, for a call log add, links that
	 * call log entry to the new row.
	 */
	private void AddAccount()
    {
    	ContentResolver cr = getContentResolver();
    	ContentValues values = new ContentValues();

		values.put("AccountName", AccountName.getText().toString());
		values.put("Protocol", Protocoltext.getText().toString());
		int tmpSRTPint = 0;
		if(SRTPCheckBox.isChecked())
		{
			tmpSRTPint = 1;
		}	
		values.put("SRTP", tmpSRTPint);
		// Port is stored as an integer. Validation guarantees it is non-empty, and its editor only
		// offers numeric input.
		values.put("Port", Integer.valueOf(Port.getText().toString()));
		
		values.put("UserName", userid.getText().toString());
		values.put("Password", password.getText().toString());
		values.put("RegisterServer", RegisterServer.getText().toString());
		values.put("ProxyServer", ProxyServer.getText().toString());
		values.put("ServerID", ServerID.getText().toString());
		
		Uri AccountUri = cr.insert(AVerAccountTable.CONTENT_URI, values);
		
		// Splits the returned row URI's path on "/". For a path shaped like "/table/7" the pieces
		// are "", "table" and "7", so index 2 below is taken as the new row id.
		String[] AccountID = AccountUri.getPath().split("/");
		if(bCallLogAdd)
        {

        	String CallLogRowID = nBundle.getString("CallLogRowID");

        	// Targets the single call log row by appending the id passed in the extras.
        	Uri uri = Uri.parse(AVerCallLogTable.CONTENT_URI + "/" +CallLogRowID);
        	
        	ContentValues CallLogvalues = new ContentValues();
        	CallLogvalues.put("CallAccountDB_ID", AccountID[2]);
        	// The call log's CallIP is set from the ServerID field, not from the register server.
        	CallLogvalues.put("CallIP", ServerID.getText().toString());
        	
        	cr.update(uri, CallLogvalues, null, null);
		}
    	
    }
    
    private void ModifyAccount()
    {
    	ContentResolver cr = getContentResolver();
    	// Appending RowID makes the URI name one row, so the update needs no selection arguments.
    	Uri uri = Uri.parse(AVerAccountTable.CONTENT_URI + "/" +RowID);
    	
    	ContentValues values = new ContentValues();

		values.put("AccountName", AccountName.getText().toString());
		values.put("Protocol", Protocoltext.getText().toString());
		int tmpSRTPint = 0;
		if(SRTPCheckBox.isChecked())
		{
			tmpSRTPint = 1;
		}	
		values.put("SRTP", tmpSRTPint);
		values.put("Port", Integer.valueOf(Port.getText().toString()));
		
		values.put("UserName", userid.getText().toString());
		values.put("Password", password.getText().toString());
		values.put("RegisterServer", RegisterServer.getText().toString());
		values.put("ProxyServer", ProxyServer.getText().toString());
		values.put("ServerID", ServerID.getText().toString());
		

		cr.update(uri, values, null, null);
		
    }
    
	/**
	 * Opens a single-line edit dialog for one field. type 0 accepts any text, 1 requires an IP
	 * address or host name, and 2 uses a numeric keyboard; OK writes the text into textview.
	 */
	private void showDialog(String title, String text, TextView textview, final int type) {
        AlertDialog.Builder editDialog = new AlertDialog.Builder(this);
		editDialog.setTitle(title);

		final EditText editText = new EditText(this);
		editText.setSingleLine();
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		if(type ==2)
		{
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			editText.setText(text);
		}	
		else
		{
			// A non-port value containing "--" is not prefilled, so the editor opens empty and the
			// user retypes it.
			if(text.indexOf("--") != -1)
				;
			else
				editText.setText(text);
		}	
		editDialog.setView(editText);
		
		editDialog.setNegativeButton(getString(R.string.aver_cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				// Cancel only hides the keyboard; the field keeps its previous value.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

			}
		});

		editDialog.setPositiveButton(getString(R.string.aver_ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				// Invalid host or IP input shows a toast and leaves the field unchanged.
				if(type ==1)
				{
					boolean isPass = checkIPHostName(editText.getText().toString());
					if(isPass){
						textview.setText(editText.getText().toString());
					}
					else{
						Toast.makeText(AVerAccountContentPage.this, "Format error", Toast.LENGTH_SHORT).show();
					}
				}	
				else
				{
					textview.setText(editText.getText().toString());
				}	
			}
		});

		AlertDialog dialog = editDialog.create();
		// Asks for the soft keyboard to be visible as the dialog opens, so typing can start at
		// once.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();
		
	}
	
    /**
     * Tells the user the form is incomplete; its single OK button only dismisses the alert.
     */
    public void ShowNoCompleteAlertDialog(){
		ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.AVerCustomTheme);
		
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctw)        	
          	.setMessage(R.string.aver_complete_setting)
          	.setPositiveButton(R.string.aver_ok,
              	new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialoginterface, int i) {  

                  	
                  }
              });	
	  	AlertDialog alertDialog = alertDialogBuilder.create();	
		alertDialog.show();	
    }


	/**
	 * Lets the user pick a transport protocol. Picking one also overwrites the port with its
	 * default (TCP and UDP 5060, TLS 5061), replacing any custom port; Cancel changes nothing.
	 */
	public Dialog onCreateDialogSingleChoice() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] mNames = getResources().getStringArray(R.array.list_transport_protocol);
		builder.setTitle(getString(R.string.aver_pref_transport_protocol)).setSingleChoiceItems(mNames, clickItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 'which' argument contains the index position of the selected item

						switch (which) {
						// Labels are fixed per index, and mNames is used only for display, so the
						// resource array's order must be TCP, UDP, TLS for the shown choice to
						// match what is stored.
						case 0:
							Protocoltext.setText("TCP");
							Port.setText("5060");
							clickItem = 0;
							break;
						case 1:
							Protocoltext.setText("UDP");
							Port.setText("5060");
							clickItem = 1;
							break;
						case 2:
							Protocoltext.setText("TLS");
							Port.setText("5061");
							clickItem = 2;
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.aver_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		// Builds and shows the dialog; the returned Dialog is ignored by its caller.
		return builder.show();
	}

	/**
	 * Check whether the input string is ip address or host name

	 * @param input
	 * The string to be checked
	 * @return Is IP address or host name, return ture, else return false
	 */
	public static boolean checkIPHostName(String input){
		Pattern IpPattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
		// Lowercase only. Labels use letters, digits and inner hyphens, and at least one dotted
		// suffix of 2-7 characters is required. "sip.example.com" passes, while "Example.com" and
		// "localhost" fail. Each label is matched in one way only, so a long name that fails
		// fails at once.
		Pattern HostPattern = Pattern.compile("^([a-z0-9]([\\-a-z0-9]*[a-z0-9])?\\.){0,}([a-z0-9]([\\-a-z0-9]*[a-z0-9])?)(\\.[a-z0-9]{2,7})+$");
		Matcher matcherIp = IpPattern.matcher(input);
		Matcher matcherHost = HostPattern.matcher(input);

		// The input is accepted if it matches either the IP pattern or the host name pattern.
		if(matcherIp.matches() || matcherHost.matches()){
			return true;
		}else{
			return false;
		}
	}
}
