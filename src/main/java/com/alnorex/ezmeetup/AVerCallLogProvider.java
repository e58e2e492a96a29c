/*
 * Serves call-log rows through AVerTableProvider and creates their table at version 1 of
 * AVerCallLogTable.DATABASE_NAME. When a query passes no sort order,
 * AVerCallLogTable.DEFAULT_SORT_ORDER is applied.
 */
package com.alnorex.ezmeetup;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The call-log rows of AVerCallLogTable, on AVerCallLogList.AUTHORITY, newest first by default.
 */
public class AVerCallLogProvider extends AVerTableProvider {

	@Override
	protected SQLiteOpenHelper createHelper() {
		return new SQLiteOpenHelper(getContext(), AVerCallLogTable.DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Every column but _id is TEXT. TABLE_NAME must equal the last segment of
				// CONTENT_URI, because the base class takes the queried table name from that URI.
				db.execSQL("CREATE TABLE " + AVerCallLogTable.TABLE_NAME + " ("
						+ AVerCallLogTable._ID + " INTEGER PRIMARY KEY,"
						+ AVerCallLogTable.KEY_ACCOUNT_ID + " TEXT,"
						+ AVerCallLogTable.KEY_DATE + " TEXT,"
						+ AVerCallLogTable.KEY_TIME + " TEXT,"
						+ AVerCallLogTable.KEY_STATUS + " TEXT,"
						+ AVerCallLogTable.KEY_USERNAME + " TEXT);");
			}

			// Empty, so raising the version number would leave an existing table as it is.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	@Override
	protected Uri tableUri() {
		return AVerCallLogTable.CONTENT_URI;
	}

	@Override
	protected String defaultSortOrder() {
		return AVerCallLogTable.DEFAULT_SORT_ORDER;
	}
}
