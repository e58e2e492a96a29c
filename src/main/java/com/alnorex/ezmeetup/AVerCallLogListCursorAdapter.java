/*
 * Cursor adapter for call-log rows. SimpleCursorAdapter fills the mapped date and time views, and
 * getView then sets the account name, user name and a status icon. The icons come from the static
 * AVerCallLogList instance, and account names are looked up row by row through
 * AVerAccountDBHelper.
 */
package com.alnorex.ezmeetup;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AVerCallLogListCursorAdapter extends SimpleCursorAdapter {
	Context Viewcontext;
	/**
	 * selection and selectAll are public state that getSelectedItems exposes; nothing in this
	 * class changes them.
	 */
	public ArrayList<Integer> selection = new ArrayList<Integer>();
	public boolean  selectAll=false;
	private String mIdColumn;
	private AVerAccountDBHelper mDbHelper  = null;
	public AVerCallLogListCursorAdapter(Context context, int layout, Cursor c,
							String[] from, int[] to, String idColumn) {
		
		super(context, layout, c, from, to);
		mIdColumn = idColumn;
		Viewcontext = context;
		// One helper is created per adapter and reused for every row's account lookup.
		mDbHelper  = new AVerAccountDBHelper(context);
	}
	
	public AVerCallLogListCursorAdapter getAdapter()
	{
		return this;
	}
	
	@Override
	public int getCount() {
	    return super.getCount();
	}

	@Override
	public Object getItem(int position) {
	    return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
	    return super.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // The superclass recycles convertView and binds the date and time; the code below sets
	    // this row's other views.
	    View view = super.getView(position, convertView, parent);
	    TextView title = (TextView) view.findViewById(R.id.Account);
	    TextView text = (TextView) view.findViewById(R.id.UserName);
	    ImageView CallStatusImage = (ImageView) view.findViewById(R.id.CallStatusImage);
	    
	    Cursor cursor = getCursor();
      	// Moves the shared cursor to this row before its columns are read.
      	cursor.moveToPosition(position);
      	
      	String rowID = cursor.getString(cursor.getColumnIndexOrThrow(AVerCallLogTable.KEY_ACCOUNT_ID));
      	String IP = cursor.getString(cursor.getColumnIndexOrThrow(AVerCallLogTable.KEY_USERNAME));	
      	// The status is stored as text and parsed: 0 is incoming, 1 is missed and 2 is outgoing.
      	// Any other number leaves the image unchanged, and non-numeric text throws
      	// NumberFormatException.
      	int CallStatus = Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(AVerCallLogTable.KEY_STATUS)));
      	if(CallStatus == 0)
      	{
      		//Calls in
      		CallStatusImage.setImageDrawable(AVerCallLogList.getAverCallLofList().call_in);
      	}
      	else if(CallStatus == 1)
      	{
      		//Calls miss
      		CallStatusImage.setImageDrawable(AVerCallLogList.getAverCallLofList().call_miss);
      	}
      	else if(CallStatus == 2)
      	{
      		//Calls out
      		CallStatusImage.setImageDrawable(AVerCallLogList.getAverCallLofList().call_out);
      	}
      	// "-1" means no linked account and shows "None". Otherwise the name is fetched with
      	// mDbHelper.get(rowID), and that cursor is closed once it has been read.
      	if(!rowID.contentEquals("-1")){
	      	Cursor cursor_sip = mDbHelper.get(rowID);

	      	int num = cursor_sip.getColumnIndexOrThrow("AccountName");
	      	String accountString = cursor_sip.getString(num);
	      	
			title.setText(accountString);
			text.setText(IP);
			
			cursor_sip.close();
      	}else{
      		title.setText("None");
			text.setText(IP);
      	}
	    
	    return view;
	}
	 ArrayList<Integer> getSelectedItems()
	 {
		 return selection;
	 }
	
}
