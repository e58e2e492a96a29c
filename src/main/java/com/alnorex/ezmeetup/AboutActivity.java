/*
 * A fragment that shows the splash layout with two text views holding HTML strings as tappable
 * links. onCreateView inflates the layout, and onActivityCreated, which runs after it, finds the
 * views and fills them.
 */
package com.alnorex.ezmeetup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AboutActivity extends Fragment 
{
    private TextView mTextView_link;
    private TextView mTextView_licenselink;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing a null parent means the root view's layout parameters are not taken from the
        // container.
        return inflater.inflate(R.layout.splash_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        
        mTextView_link = (TextView)getView().findViewById(R.id.TextView_link);
    	// The movement method is what makes the links from Html.fromHtml respond to taps; without
    	// it they are only styled.
    	mTextView_link.setMovementMethod(LinkMovementMethod.getInstance());
    	mTextView_link.setText(Html.fromHtml(getString(R.string.visit_us)));
    	
    	mTextView_licenselink = (TextView)getView().findViewById(R.id.TextView_licencelink);
    	mTextView_licenselink.setMovementMethod(LinkMovementMethod.getInstance());
    	mTextView_licenselink.setText(Html.fromHtml(getString(R.string.licenselink)));
    }
    
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    }
}
