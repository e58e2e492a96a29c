/*
 * Cursor adapter that copies every row of the given cursor into a list of AVerAccount objects at
 * construction time and binds its views from that list rather than from the cursor. getView reuses
 * convertView when one is given, otherwise inflates the item layout, and shows the account name
 * together with the proxy server and port.
 */
package com.alnorex.ezmeetup;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AVerAccountListAdapter extends SimpleCursorAdapter {
	private Context context;
	private List<AVerAccount> account;
	/**
	 * Item layout inflated when no view is available for reuse.
	 */
	private int viewResouceId;
	private boolean prefDebugMode;

	public AVerAccountListAdapter(Context context, int textViewResourceId,
			Cursor c, String[] from, int[] to) {
		super(context, textViewResourceId, c, from, to);
		this.context = context;
		this.viewResouceId = textViewResourceId;
		account = new ArrayList<AVerAccount>();
		// Walks the rows from first to last; a null or empty cursor leaves the list empty.
		for (boolean row = c != null && c.moveToFirst(); row; row = c.moveToNext()) {
			account.add(new AVerAccount(c.getString(c.getColumnIndexOrThrow("AccountName")),
					c.getString(c.getColumnIndexOrThrow("Protocol")), c.getString(c.getColumnIndexOrThrow("Port")),
					c.getString(c.getColumnIndexOrThrow("UserName")), c.getString(c.getColumnIndexOrThrow("Password")),
					c.getString(c.getColumnIndexOrThrow("RegisterServer")), c.getString(c.getColumnIndexOrThrow("ProxyServer")),
					c.getString(c.getColumnIndexOrThrow("ServerID"))));
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            
        	LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(viewResouceId, parent, false);
        }
        Log.d("AVerAccountListAdapter", String.valueOf(position));
        TextView tvId = (TextView) v.findViewById(R.id.Title);
        TextView tvNickName = (TextView) v.findViewById(R.id.text);
        tvId.setText(account.get(position).getACCOUNTNAME());
        // The proxy server and port are joined with a colon, so proxy P with port 5060 shows as
        // "P:5060".
        tvNickName.setText(account.get(position).getProxyServer()+":"+account.get(position).getPORT());
    
		return v;
	}	
}
