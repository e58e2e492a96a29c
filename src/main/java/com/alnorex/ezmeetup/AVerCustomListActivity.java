/*
 * Maps the "target" extra to a preference key and to two parallel string arrays, the labels and
 * the values to store. The labels fill a single-choice list, and the row whose value is already
 * stored is checked. A click stores the value at the same position and closes the list.
 */
package com.alnorex.ezmeetup;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Picks one setting for the "target" extra from its list of choices, with the stored one marked;
 * a pick is stored under the key that AmsipService reads, and closes the list.
 */
public class AVerCustomListActivity extends ListActivity {

	private String key;
	private String[] values;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aver_custom_list_activity);
		String target = getIntent().getStringExtra("target");
		int names, valueArray;
		// Both bandwidth targets share one list and differ only in the key. For example,
		// bandwidthWifi stores under aver_bandwidth_wifi, which StartAmsipLayer reads when the
		// network is Wi-Fi.
		if ("bandwidth3G".equals(target) || "bandwidthWifi".equals(target)) {
			key = "bandwidth3G".equals(target) ? "aver_bandwidth_3g" : "aver_bandwidth_wifi";
			names = R.array.list_bandwidth;
			valueArray = R.array.list_bandwidth_values;
		} else if ("transportProtocol".equals(target)) {
			key = "aver_transport_protocol_directcall";
			names = R.array.list_transport_protocol_ip_directcall;
			valueArray = R.array.list_transport_protocol_values_ip_directcall;
		} else {
			// No list of codecs is offered.
			finish();
			// Return at once: key and values are never set on this path.
			return;
		}
		// The values array must line up with the label array index by index, because a click's
		// position indexes values.
		values = getResources().getStringArray(valueArray);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.aver_custom_list_item, android.R.id.text1,
				getResources().getStringArray(names)));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		String stored = PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
		// indexOf gives -1 when no matching value is stored, for example the empty-string default.
		getListView().setItemChecked(Arrays.asList(values).indexOf(stored), true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(key, values[position]);
		// commit writes synchronously, so the value is saved before the list closes.
		editor.commit();
		finish();
	}
}
