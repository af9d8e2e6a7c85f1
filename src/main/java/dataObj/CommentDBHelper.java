/*
 * SQLite helper for comment_db, whose single table maps a comment id in c_id to a stored comment
 * count. The table is created in onCreate and dropped and recreated on any version change,
 * discarding all rows. Each method obtains the database itself through getReadableDatabase or
 * getWritableDatabase, so no open call is needed first; select returns an open cursor the caller
 * must close.
 */
package dataObj;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressLint("NewApi")
public class CommentDBHelper extends SQLiteOpenHelper {

	// 数据库名
    private static final String DATABASE_NAME = "comment_db";
    // 表名
    private static final String TABLE_NAME = "comment";
    /**
     * Raising this runs onUpgrade, which wipes the table.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String FIELD_ID = "_id";
    public static final String COMMENT_NUM = "comment_num";
    public static final String C_ID = "c_id";
    
	public CommentDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Columns are an autoincrement _id, c_id declared long and comment_num declared int;
		// SQLite maps these declared types by affinity.
		String sql = "Create table " + TABLE_NAME +"(" 
    			+ FIELD_ID + " integer primary key autoincrement," 
    			+ C_ID   		+ " long," 
    			+ COMMENT_NUM   + " int);"; 
    	db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = " DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}
	
    //查询所有记录
    public Cursor select() {
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
        		" " + FIELD_ID + " desc");
        return cursor;
    }
    
    //添加一条记录
    public void insert(ContentValues cv) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	// c_id has no uniqueness constraint, so inserting twice for one cid creates two rows.
    	db.insert(TABLE_NAME, null, cv);
    }
    
  //删除一条记录
  	public void delete(int id) {
  		SQLiteDatabase db = this.getWritableDatabase();
  		String where = FIELD_ID + "=?";
  		String[] whereValue = { Integer.toString(id) };
  		db.delete(TABLE_NAME, where, whereValue);
  	}
  	
  //查询一条记录
  	public int rawQuery(long cid) {
  		int comment_num = 0;
  		SQLiteDatabase db = this.getWritableDatabase();
  		String sql = "select * from "+ TABLE_NAME + " where " +C_ID +"='" + cid + "'";
	    Cursor cursor = db.rawQuery(sql, null);
	    // Only the first matching row is read; with no match the count stays 0.
	    if(cursor.moveToNext()) {
	    	comment_num = cursor.getInt(cursor.getColumnIndex(COMMENT_NUM));
	    }
	    cursor.close();
	    return comment_num;
  	}
  	
	//更新一条记录
	public void update(long cid, ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = C_ID + "=?";
		String[] whereValue = { Long.toString(cid) };
		// Updates every row whose c_id matches; with no match nothing changes and no row is
		// inserted.
		db.update(TABLE_NAME, cv, where, whereValue);
	}
	
	@Override
	public void close() {
		// getWritableDatabase opens the database if it is not already open, and it is then closed.
		SQLiteDatabase db = this.getWritableDatabase();
		if (db != null) {
			db.close();
		}
	}
}
