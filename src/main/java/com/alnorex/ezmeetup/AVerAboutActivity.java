/*
 * Shows an about screen with the app's version and a custom action bar that holds a back button
 * and a button that opens a popup. onCreate reads the installed package's version name, inflates
 * the action bar view and wires the click listeners that are held as fields. The popup toggle is
 * shared by the action bar button and the popup layout itself, so tapping the open popup hides it
 * again. The quit button stops the background service and then closes this screen and the page
 * screen.
 */
package com.alnorex.ezmeetup;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AVerAboutActivity extends Activity 
{
    @SuppressWarnings("unused")
	private static final String TAG = "AVerAboutActivity";
	
    private Button QuitButton = null;
   
    private RelativeLayout popuplayout = null;
    private RelativeLayout actionbar_popuplayout = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {   
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.aver_about_activity_layout);
        res = getResources();
        
        // The version name comes from the installed package info for this app's own package name,
        // looked up with no extra flags.
        PackageManager packageManager = this.getPackageManager();  
        PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        // The default home icon, title and up arrow are switched off so that only the custom view
        // inflated below shows in the action bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        
        // Inflated with no parent, so the view gets its layout only when setCustomView attaches it
        // to the action bar.
        final View mCustomView = LayoutInflater.from(this).inflate(R.layout.aver_actionbar_layout, null);
        final TextView mTitleTextView = (TextView)mCustomView.findViewById(R.id.aver_actionbar_title);
        
        final TextView mVersionTextView = (TextView)findViewById(R.id.labelViewVersionNumber);
        mVersionTextView.setText("EZMeetup " + packInfo.versionName);
        
        // This part of the popup lives inside the action bar view, while popuplayout lives in the
        // activity layout; the toggle listener keeps both visible or both gone together.
        actionbar_popuplayout = (RelativeLayout)mCustomView.findViewById(R.id.actionbar_popuplayout);
        
        QuitButton = (Button)findViewById(R.id.Quitbuttin);
        popuplayout = (RelativeLayout)findViewById(R.id.popuplayout);
        
        String title = getResources().getString(R.string.aver_title_about);
        mTitleTextView.setText(title);
        final ImageButton btnBack = (ImageButton)mCustomView.findViewById(R.id.aver_actionbar_back);
        final ImageButton otherBack = (ImageButton)mCustomView.findViewById(R.id.aver_actionbar_other);

        btnBack.setOnClickListener(actionbarBackListener);
        otherBack.setOnClickListener(actionbarOtherListener);
        QuitButton.setOnClickListener(QuitListener);
        popuplayout.setOnClickListener(actionbarOtherListener);
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
    }
    
	private Resources res; 
	
    @Override
    public void onDestroy() {
      super.onDestroy();
    }

    View.OnClickListener actionbarBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    
    View.OnClickListener actionbarOtherListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View view) {
            // Visibility is judged only from popuplayout, so INVISIBLE counts as shown and a click
            // in that state hides both layouts.
            if(popuplayout.getVisibility() == View.GONE)
            {
            	popuplayout.setVisibility(View.VISIBLE);
                actionbar_popuplayout.setVisibility(View.VISIBLE);
            }
            else
            {
            	popuplayout.setVisibility(View.GONE);
                actionbar_popuplayout.setVisibility(View.GONE);
            }

        }
    };
    
    View.OnClickListener QuitListener = new View.OnClickListener() 
    {
    	@Override
        public void onClick(View view) 
    	{
    		// The explicit class set on the next line decides which service is stopped.
    		Intent intent = new Intent(Intent.ACTION_MAIN); 
             intent.setClass(getApplicationContext(), AmsipService.class); 
             stopService(intent);
             
    		finish();
    		// Besides this screen, the page activity returned by its static getter is finished
    		// too, so quitting closes both.
    		PageActivity.getPageActivity().finish();
    	}
    };
}
