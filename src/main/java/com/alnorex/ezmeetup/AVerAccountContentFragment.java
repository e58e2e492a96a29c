package com.alnorex.ezmeetup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Add or edit an account from the two-pane layouts: it opens the account page with its
 * arguments (EDIT and ROWID to edit a row, none to add one) and leaves the pane.
 */
public class AVerAccountContentFragment extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(getActivity(), AVerAccountContentPage.class);
		if (getArguments() != null) {
			intent.putExtras(getArguments());
		}
		startActivity(intent);
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
