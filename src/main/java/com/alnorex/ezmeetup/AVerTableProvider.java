/*
 * Generic ContentProvider over one table of a SQLite database that a subclass's helper creates.
 * Subclasses supply the helper, the table URI and an optional default sort order. The table name
 * is the URI's last path segment. A URI with a second path segment narrows every operation to that
 * row: an _id test goes before the caller's selection, and the id goes before its arguments. Query
 * cursors watch the table URI, which every successful write notifies.
 */
package com.alnorex.ezmeetup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves one SQLite table: content://authority/table for all rows and .../table/<_id> for one.
 * Every change is notified on the table's URI, so loaders on it reload.
 */
public abstract class AVerTableProvider extends ContentProvider {

	/**
	 * Created once in onCreate; every other method assumes onCreate has already run.
	 */
	private SQLiteOpenHelper helper;

	protected abstract SQLiteOpenHelper createHelper();

	protected abstract Uri tableUri();

	protected String defaultSortOrder() {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Building the helper does not open the file; the database opens lazily in the first
		// get*Database call.
		helper = createHelper();
		return true;
	}

	private String table() {
		return tableUri().getLastPathSegment();
	}

	/** The selection, narrowed to the row that the URI names. */
	private String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		return "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		// The id goes first to match the leading _id=? placeholder: with args {"5060"}, the
		// example above binds {"7","5060"}.
		List<String> args = new ArrayList<String>();
		args.add(uri.getLastPathSegment());
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return args.toArray(new String[args.size()]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = helper.getReadableDatabase().query(table(), projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder == null ? defaultSortOrder() : sortOrder);
		// The cursor watches the table URI, not the request URI, so any write (each one notifies
		// the table URI) reaches it, whether it read one row or all of them.
		c.setNotificationUri(getContext().getContentResolver(), tableUri());
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(), null, values);
		// SQLiteDatabase.insert returns -1 on failure; then no URI is returned and no change is
		// notified.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(tableUri(), null);
		return ContentUris.withAppendedId(tableUri(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// update and delete notify even when no row matched and count is 0.
		int count = helper.getWritableDatabase().update(table(), values, where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(tableUri(), null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(), where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(tableUri(), null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
