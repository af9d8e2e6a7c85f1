/*
 * SQLite helper for coll.db with table logtable, whose rows hold bid, name and flag. It keeps one
 * SQLiteDatabase in the field db, so open or queryDB must run before insert, query, rawQuery or
 * del, which use that field directly. onUpgrade is empty, so moving from version 1 to 2 leaves an
 * existing table as it was.
 */
package dataObj;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "coll.db";
	private static final String TBL_NAME = "logtable";
	private static final String CREATE_TBL = "create table " + TBL_NAME + " (_id integer primary key autoincrement,bid long,name text,flag int)";
	/**
	 * Null until open or queryDB runs; the data methods dereference it without a check.
	 */
	private SQLiteDatabase db;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TBL);
	}
	
	public void open(){             
		db=this.getWritableDatabase();      
	}
	
	public void queryDB() {
		// Replaces db, so whichever of open or queryDB ran last decides the handle later calls
		// use.
		db = this.getReadableDatabase();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void insert(ContentValues values) {
		//注意：是这样的标准:db.insert表名, 这个参数设置为null就行了, 第三个是具体设置的数据. 
		db.insert(TBL_NAME, null, values);
	}
	
	public Cursor query() {
		Cursor c = db.query(TBL_NAME, null, null, null, null, null, null);
		return c;
	}

	public Cursor rawQuery(long bid) {
		// Returns an open cursor over rows whose bid matches; the caller must close it.
		String sql = "select * from "+ TBL_NAME + " where bid='" + bid + "'";
	    Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}
	
	public void del(int id) {
		db.delete(TBL_NAME, "_id=?", new String[] {String.valueOf(id)});
	}
	
	@Override
	public void close() {
		// The null check lets close run even if neither open nor queryDB was called.
		if (db != null) {
			db.close();
		}
	}
	
	public boolean deleteDatabase(Context context) {
		// Deletes the database file through the Context, independent of the db field; returns true
		// only if the file was removed.
		return context.deleteDatabase(DB_NAME);
	}
}
