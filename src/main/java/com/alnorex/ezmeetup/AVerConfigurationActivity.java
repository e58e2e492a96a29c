/*
 * Settings screen that shows the stored direct-call SIP port from the default preferences and a
 * custom action bar with back and menu-toggle buttons. Its setting rows either open
 * AVerCustomListActivity with a "target" extra naming the setting or, for the SIP port, open an
 * edit dialog. The port is kept both in the field port and in the text view, and the dialog
 * updates both when it saves. Quit stops AmsipService and finishes both this activity and
 * PageActivity.
 */
package com.alnorex.ezmeetup;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AVerConfigurationActivity extends Activity{

	private SharedPreferences mConfiguration;
	private String port;
	private LinearLayout MenuLinearLayout;
	private TextView tvSipPort;
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aver_configuration_activity_layout);		
		
		PreferenceManager.setDefaultValues(getApplicationContext(),
	    		R.xml.aver_pref_config, false);
		
		mConfiguration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults are applied first, so the "0000" fallback is used only when the key has neither
		// a stored nor a default value.
		port = mConfiguration.getString("aver_sip_port_directcall", "0000");
		
		tvSipPort = (TextView) findViewById(R.id.aver_config_sip_port_value);
		tvSipPort.setText(port);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		View mCustomView = LayoutInflater.from(this).inflate(
				R.layout.aver_actionbar_layout, null);
		TextView title = (TextView)mCustomView.findViewById(R.id.aver_actionbar_title);
		title.setText("Configuration");
		ImageButton btnBack = (ImageButton)mCustomView.findViewById(R.id.aver_actionbar_back);
		ImageButton otherButton = (ImageButton)mCustomView.findViewById(R.id.aver_actionbar_other);
		otherButton.setOnClickListener(actionbarOtherListener);
		btnBack.setOnClickListener(actionbarBackListener);
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		
		Button quitButton = (Button)findViewById(R.id.menu_exit);
		quitButton.setOnClickListener(QuitListener);
		MenuLinearLayout = (LinearLayout)findViewById(R.id.pop_up_menu);
		
		LinearLayout llBandwidth3G = (LinearLayout) findViewById(R.id.aver_config_3g_bandwidth_linearlayout);
		LinearLayout llBandwidthWifi = (LinearLayout) findViewById(R.id.aver_config_wifi_bandwidth_linearlayout);
		LinearLayout llSipPort = (LinearLayout) findViewById(R.id.aver_config_sip_port_ip_directcall);
		LinearLayout llTransportProtocol = (LinearLayout) findViewById(R.id.aver_config_transport_protocol_ip_directcall);
		
		// All four rows share one listener, which decides what to do from the view's tag.
		llBandwidth3G.setOnClickListener(layoutlistener);
		llBandwidthWifi.setOnClickListener(layoutlistener);
		llSipPort.setOnClickListener(layoutlistener);
		llTransportProtocol.setOnClickListener(layoutlistener);
		
	}
	
	View.OnClickListener layoutlistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			Bundle bundle = new Bundle();
			Intent intent = new Intent();
			String tag = (String) v.getTag();
			// Any tag that matches none of the branches falls through to "transportProtocol".
			String target = "transportProtocol";
			if (tag.equals("tag_videocodec")) {
				target = "videoCodec";
			} else if (tag.equals("tag_audiocodec")){
				target = "audioCodec";
			} else if (tag.equals("tag_bandwidth_3g")){
				target = "bandwidth3G";
			} else if (tag.equals("tag_bandwidth_wifi")){
				target = "bandwidthWifi";
			} else if (tag.equals("tag_sip_port_ip_directcall")) {
				// The SIP port is edited in place by a dialog rather than through the list
				// activity; the return skips starting the intent.
				showDialog();
				return;
			}
			
			bundle.putString("target", target);
			intent.putExtras(bundle);
			intent.setClass(AVerConfigurationActivity.this, AVerCustomListActivity.class);
			startActivity(intent);
		}
	};
	
	View.OnClickListener actionbarBackListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();					
		}
	};
	
	View.OnClickListener QuitListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// stopService matches by component, so the explicit AmsipService class decides which
			// service stops. The service is stopped first, then this activity and PageActivity are
			// finished.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClass(getApplicationContext(),AmsipService.class);
			stopService(intent);
			finish();
			PageActivity.getPageActivity().finish();
		}
	};
	
	View.OnClickListener actionbarOtherListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Toggles the pop-up menu that holds the quit button.
			if(MenuLinearLayout.getVisibility() == View.VISIBLE)
				MenuLinearLayout.setVisibility(View.GONE);
			else
				MenuLinearLayout.setVisibility(View.VISIBLE);					
		}
	};
	
	void showDialog() {
		String title = getResources().getString(R.string.aver_config_sip_port_ip_directcall);
	    AlertDialog.Builder b = new AlertDialog.Builder(this);

	    b.setTitle(title);
	    
	    // The field is prefilled with the current port, and whatever text is entered is saved as
	    // is.
	    final EditText input = new EditText(this);	    
	    input.setText(port);
	    b.setView(input);
	    

	    b.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
	    	public void onClick(DialogInterface dialog, int whichButton) {
	    		String result = input.getText().toString();
	    		
		    	SharedPreferences.Editor lEditor = mConfiguration.edit();
		    	lEditor.putString("aver_sip_port_directcall", result);		    	
		    	// commit writes synchronously, and it runs before the view and field are updated
		    	// so the preference and the displayed value match.
		    	lEditor.commit();
		    	
		    	tvSipPort.setText(result);
		    	port = result;
		    	
	        }
	    });

	    // A null listener means cancel only closes the dialog and nothing is saved.
	    b.setNegativeButton("CANCEL", null);

	    b.create().show();
	}
	
}
