/*
 * Wraps a local SQLite database, calllogs.db, holding one table of call records. open must be
 * called before the fetch, insert and delete methods, which use the database it stores; close
 * releases the helper. insertCallLog turns an AmsipCall's times, remote URI, description and
 * direction into one row. fetchAllCallLog returns all six columns.
 */
package com.alnorex.ezmeetup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The call history that CallLogActivity lists: one row per ended call, dates as epoch
 * milliseconds in text, isincoming "1" or "0".
 */
public class CallLogDB {

	private static final String TABLE = "calllogs";
	private final SQLiteOpenHelper helper;
	/**
	 * Null until open is called.
	 */
	private SQLiteDatabase db;

	public CallLogDB(Context context) {
		helper = new SQLiteOpenHelper(context, "calllogs.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, start_date TEXT, end_date TEXT,"
						+ " aor TEXT, description TEXT, isincoming TEXT);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public CallLogDB open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper also closes the database that open obtained, so further calls need
		// open again.
		helper.close();
	}

	/** Newest first. */
	public Cursor fetchAllCallLog() {
		return db.query(TABLE, new String[] { "_id", "start_date", "end_date", "aor", "description", "isincoming" },
				null, null, null, null, "_id DESC");
	}

	public long insertCallLog(AmsipCall call) {
		ContentValues values = new ContentValues();
		// String.valueOf turns the call's time fields into decimal text for the TEXT columns.
		values.put("start_date", String.valueOf(call.start_date));
		values.put("end_date", String.valueOf(call.end_date));
		values.put("aor", call.mRemoteUri);
		values.put("description", call.description);
		values.put("isincoming", call.mIncomingCall ? "1" : "0");
		// Returns the new row id, or -1 if the insert failed.
		return db.insert(TABLE, null, values);
	}

	public void deleteAll() {
		// A null where clause removes every row.
		db.delete(TABLE, null, null);
	}
}
