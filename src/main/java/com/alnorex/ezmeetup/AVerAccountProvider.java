/*
 * Plugs the account table into the generic table provider: its rows live in AVerAccountDBHelper's
 * database.
 */
package com.alnorex.ezmeetup;

import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The accounts, on AVerAccountList.AUTHORITY, stored through AVerAccountDBHelper.
 */
public class AVerAccountProvider extends AVerTableProvider {

	@Override
	protected SQLiteOpenHelper createHelper() {
		return new AVerAccountDBHelper(getContext());
	}

	@Override
	protected Uri tableUri() {
		// The last path segment of this URI, AccountTable, is also the SQL table name that the
		// base class reads and writes.
		return AVerAccountTable.CONTENT_URI;
	}
}
