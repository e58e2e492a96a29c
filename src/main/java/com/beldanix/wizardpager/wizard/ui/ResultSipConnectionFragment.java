/*
 * Shows a wizard page that reports internet and SIP registration status. The page object is
 * fetched by key from the hosting activity, which must implement PageFragmentCallbacks. Text
 * written into the two status views is copied into the page's data and announced with
 * notifyDataChanged. A private broadcast receiver updates the internet view on connectivity
 * changes. After startSipTest restarts network detection and adds this fragment as a listener,
 * registration events write their code and reason into the registration view, and onDetach later
 * unregisters the receiver, removes the listener and drops the callbacks.
 */
package com.beldanix.wizardpager.wizard.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.beldanix.wizardpager.wizard.model.ResultSipConnectionPage;
import com.alnorex.ezmeetup.AmsipCall;
import com.alnorex.ezmeetup.AmsipService;
import com.alnorex.ezmeetup.IAmsipService;
import com.alnorex.ezmeetup.IAmsipServiceListener;
import com.alnorex.ezmeetup.R;

public class ResultSipConnectionFragment extends Fragment implements IAmsipServiceListener {

    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private ResultSipConnectionPage mPage;

    private TextView mInternetView;

    private TextView mRegistrationView;

    private ConfigBroadcastReceiver configBroadcastReceiver;

    /**
     * The key is stored in the fragment arguments, so it is available again in onCreate when the
     * framework recreates the fragment.
     */
    public static ResultSipConnectionFragment create(String key) {
	Bundle args = new Bundle();
	args.putString(ARG_KEY, key);

	ResultSipConnectionFragment fragment = new ResultSipConnectionFragment();
	fragment.setArguments(args);
	return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ResultSipConnection", "lifecycle: onCreate");

		Bundle args = getArguments();
		mKey = args.getString(ARG_KEY);
		// onAttach runs before onCreate, so mCallbacks is already set here.
		mPage = mCallbacks.onGetPage(mKey);
		
		// The receiver is registered with the activity for connectivity changes and unregistered
		// in onDetach.
		configBroadcastReceiver = new ConfigBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().registerReceiver(configBroadcastReceiver, filter);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	Log.i("ResultSipConnection", "lifecycle: onResume");
        if (configBroadcastReceiver == null) {
        	configBroadcastReceiver = new ConfigBroadcastReceiver();
        }
    }

    @Override
    public void onPause() {
    	super.onPause();
    	Log.i("ResultSipConnection", "lifecycle: onPause");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View rootView = inflater.inflate(
	    R.layout.wzfrg_page_resultsipconnection, container, false);
	((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

	mInternetView = ((TextView) rootView.findViewById(R.id.internet));

	mRegistrationView = ((TextView) rootView.findViewById(R.id.registration));

	Log.i("ResultSipConnection", "lifecycle: onCreateView");
	return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
	super.onAttach(activity);

	// Hosting in any activity that does not implement PageFragmentCallbacks fails at once with
	// ClassCastException.
	if (!(activity instanceof PageFragmentCallbacks)) {
	    throw new ClassCastException("Activity must implement PageFragmentCallbacks");
	}

	mCallbacks = (PageFragmentCallbacks) activity;

	IntentFilter filter = new IntentFilter();
	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	getActivity().registerReceiver(configBroadcastReceiver, filter);

    }

    @Override
    public void onDetach() {
    	Log.i("ResultSipConnection", "lifecycle: onDetach");
	// Unregisters the receiver and removes this listener if the SIP service exists, then clears
	// the callbacks before calling super.onDetach.
	getActivity().unregisterReceiver(configBroadcastReceiver);
	IAmsipService amsip = AmsipService.getService();
	if(amsip != null){
	    amsip.removeListener(this);
	}
	mCallbacks = null;
	super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	Log.i("ResultSipConnection", "lifecycle: onViewCreated");
	// Each watcher copies its view's text into the page data under its own key ("internet" or
	// "registration"), storing null if the text is null, and then notifies the page that its data
	// changed.
	mInternetView.addTextChangedListener(new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
		    mPage.getData().putString("internet", (s != null) ? s.toString() : null);
		    mPage.notifyDataChanged();
		}
	    });
	mRegistrationView.addTextChangedListener(new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
		    mPage.getData().putString("registration", (s != null) ? s.toString() : null);
		    mPage.notifyDataChanged();
		}
	    });
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
	super.setMenuVisibility(menuVisible);

	// The views exist only after onCreateView; when the page is hidden, the soft keyboard is
	// closed for this fragment's window.
	if (mInternetView != null) {
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (!menuVisible) {
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	    }
	}
    }

    public void startSipTest(){
	Log.i("WizardActivity", "startSipTest!!!!");
	IAmsipService amsip = AmsipService.getService();
	// Network detection is restarted before this fragment is added as a listener for SIP events.
	if(amsip != null){
	    amsip.restartNetworkDetection();
	    if(amsip != null){
		amsip.addListener(this);
	    }
	}
    }

    public void stopSipTest(){
	Log.i("WizardActivity", "stopSipTest!!!!");

    }

    /**
     * Only registration events update this page; call events are received and left unhandled.
     */
    @Override
    public void onNewAmsipCallEvent(AmsipCall call) {
    }

    @Override
    public void onRemoveAmsipCallEvent(AmsipCall call) {
    }

    @Override
    public void onStatusAmsipCallEvent(AmsipCall call) {
    }

    @Override
    public void onRegistrationEvent(int rid, String remote_uri, int code, String reason) {
	Log.i("WizardActivity", "onRegistrationEvent!");
        // Writes the code and reason joined by a space; for example, code 200 with reason "OK"
        // shows "200 OK".
        mRegistrationView.setText(String.valueOf(code)+" "+reason);
    }

    private class ConfigBroadcastReceiver extends BroadcastReceiver {
        /**
         * Holds the last network info seen, so repeated broadcasts for the same network can be
         * skipped; it stays null until a network has been recorded.
         */
        NetworkInfo previous_network = null;
        public void onReceive(Context context, Intent intent) {
        	if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
        	    ConnectivityManager conn = (ConnectivityManager)
        	    	context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	    	if (conn != null) {
        	    		NetworkInfo network = conn.getActiveNetworkInfo();
        	    		// With no network now and none recorded, the view only shows the
        	    		// no-network text.
        	    		if (network==null && previous_network==null) {
        	    			mInternetView.setText(R.string.nm_nonetworkavailable);   	    			
        	    		} else {
        	    			if (previous_network!=null) {
        	    				// Losing a network that was recorded shows the no-network text and
        	    				// resets the record to null.
        	    				if (network==null) {
	        	    				mInternetView.setText(R.string.nm_nonetworkavailable);   
	        	    				previous_network = network;
	        	    				return;
        	    				}
        	    				// A network whose toString matches the recorded one counts as
        	    				// unchanged, so the view is left as it is.
        	    				if (network.toString().compareTo(previous_network.toString())==0) {
        	    					return;   	    				
        	    				}
        	    			}
        	    			// A connected network is recorded and shown as OK, with " (wifi)"
        	    			// added for Wi-Fi. Any other state is recorded too, but shows the
        	    			// no-network text.
        	    			if (network.getState() == NetworkInfo.State.CONNECTED) {
        	    				previous_network = network;
        	    				if (network.getType()==ConnectivityManager.TYPE_WIFI) {
        	    					mInternetView.setText(getString(android.R.string.ok) + " (wifi)");
        	    				} else {
        	    					mInternetView.setText(getString(android.R.string.ok));
        	    				}
        	                } else {
        	                	previous_network = network;
        	                	mInternetView.setText(R.string.nm_nonetworkavailable);   
        	                }
        	    		}
        	    	}
        	}
        }
    }

}
