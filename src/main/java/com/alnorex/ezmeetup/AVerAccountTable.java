package com.alnorex.ezmeetup;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names, projection and URIs for the account content provider.
 */
public class AVerAccountTable implements BaseColumns {

	public static final String TABLE_NAME = "AccountTable";

	/**
	 * The AccountTable columns that AVerAccountDBHelper creates.
	 */
	public static final String[] PROJECTION = new String[] {
		_ID,
		"AccountName",
		"Protocol",
		"SRTP",
		"Port",
		"UserName",
		"Password",
		"RegisterServer",
		"ProxyServer",
		"ServerID"
	};

	public static final Uri CONTENT_URI = Uri
			.parse("content://" + AVerAccountList.AUTHORITY + "/" + TABLE_NAME);

	public AVerAccountTable(){}

}
