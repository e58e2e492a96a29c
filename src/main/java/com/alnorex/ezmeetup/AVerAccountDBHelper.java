/*
 * Opens the SQLite file productDB2.db at schema version 3, which holds the accounts in
 * AccountTable. onCreate builds the table with every column, including SRTP. onUpgrade adds the
 * SRTP column to an older database. get returns a cursor for one row id, already moved to its
 * first row.
 */
package com.alnorex.ezmeetup;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AVerAccountDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes existing installs run onUpgrade the next time the database is
     * opened.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "productDB2.db";
    private SQLiteDatabase db;
    
    AVerAccountDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    
    @Override
    public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE AccountTable (_id INTEGER PRIMARY KEY,"
            	+ "AccountName TEXT,"
                + "Protocol TEXT,"
                + "SRTP INTEGER,"
                + "Port INTEGER,"
                + "UserName TEXT,"
                + "Password TEXT,"
                + "RegisterServer TEXT,"
                + "ProxyServer TEXT,"
                + "ServerID TEXT"
                + ");");
            
            
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Any real upgrade adds the SRTP column with default 0 inside a transaction, whatever the
    	// old version was; any other call recreates the table through onCreate.
    	if(newVersion>oldVersion){
    		db.beginTransaction();

            String alterTableSql = "ALTER TABLE AccountTable ADD COLUMN SRTP integer DEFAULT 0";
            db.execSQL(alterTableSql);

            oldVersion++;

        	boolean isSuccess =true;
            if (isSuccess) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
    	}
    	else
    	{
    		onCreate(db);
    	}
    }
    
    //Get AVerAccount Table.
	public Cursor get(String rowId) throws SQLException
    {
        Cursor mCursor = null;
       
        // Stores the opened database in the db field, so each get call reuses or reopens it
        // through the helper.
        db = getWritableDatabase();
        
        mCursor = db.query(
        		true,
       			"AccountTable",
       			AVerAccountTable.PROJECTION ,
       			"_ID=?",
       			new String[]{String.valueOf(rowId)},
       			null,
       			null,
       			null,
       			null);
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

   
}
