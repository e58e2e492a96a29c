/*
 * Column names, projection and content URIs for the call-log table, used by the list fragment for
 * its loader query and deletes, and by the adapter for its column reads.
 */
package com.alnorex.ezmeetup;

import android.net.Uri;
import android.provider.BaseColumns;

public class AVerCallLogTable implements BaseColumns {
	
	/**
	 * Sorts newest first by _id; the fragment's loader query does not pass this order.
	 */
	public static final String DEFAULT_SORT_ORDER = "_id COLLATE LOCALIZED DESC";	
	public static final String DATABASE_NAME = "CallLogDB";
	public static final String TABLE_NAME = "CallLogTable";	
	public static final String KEY_ACCOUNT_ID = "CallAccountDB_ID";
	public static final String KEY_DATE = "CallDate";	
	public static final String KEY_TIME = "CallTime";
	public static final String KEY_STATUS = "CallStatus";
	public static final String KEY_USERNAME = "CallIP";

	public static final String[] PROJECTION = new String[] {  
		_ID, 
		KEY_ACCOUNT_ID,
		KEY_DATE,
		KEY_TIME,		
		KEY_STATUS,
		KEY_USERNAME
	};

	public static final Uri CONTENT_URI = Uri
			.parse("content://" + AVerCallLogList.AUTHORITY + "/" + TABLE_NAME);

	public static final Uri CONTENT_ID_URI_BASE = Uri
		        .parse("content://" + AVerCallLogList.AUTHORITY 
		        + "/" + TABLE_NAME + "/");		
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.example.api-demos-throttle";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.example.api-demos-throttle";
	
public AVerCallLogTable(){}
	
}
