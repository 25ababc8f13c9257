/*
 * Wraps one SQLiteDatabase connection obtained through a nested SQLiteOpenHelper. Callers must
 * call openConnection before getDb, because getDb returns null until then and again after
 * closeConnection. On first creation the helper builds the tables owned by LocData_db,
 * EventData_db and PathData_db. On a version change it drops those tables and creates them again,
 * which discards every stored row.
 */
package jp.raltedex.pp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashSet;

public class DBHelper {

	private SQLiteDatabase mDb;
	private DBOpenHelper mOpenHelper;
	
	public DBHelper(final Context context){
		mOpenHelper = new DBOpenHelper(context);
	}
	/**
	 * A repeated call while connected does nothing, so every caller shares one handle.
	 */
	public void openConnection(){
		if(mDb == null) mDb = mOpenHelper.getWritableDatabase();
	}
	/**
	 * Clearing the field lets a later openConnection obtain a fresh handle.
	 */
	public void closeConnection(){
		if(mDb != null){
			mDb.close();
			mDb = null;
		}
	}
	public boolean isOppen(){
		return mDb != null ? mDb.isOpen() : false;
	}
	public SQLiteDatabase getDb(){
		return mDb;
	}
	
	private static class DBOpenHelper extends SQLiteOpenHelper {
		/**
		 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which empties all
		 * three tables.
		 */
		private final static int DB_VER = 1;
		private DBOpenHelper(final Context context) {
			super(context, "jp.raltedex.choimobi_gps", null, DB_VER);
		}
		@Override
		public void onCreate(final SQLiteDatabase db) {
			// A SQLException is logged and not rethrown, so opening the database still completes.
			try {
				Log.i("DBHelper.onCreate","--- oncreate ---");
				// The existing table names are passed on so that each createTable skips a table
				// that is already present.
				final HashSet<String> tablenames = getTablenames(db);
				LocData_db.createTable(db, tablenames);
				EventData_db.createTable(db, tablenames);
				PathData_db.createTable(db, tablenames);
			} catch (SQLException dqle) {
				Log.e("ERROR", "DBHelper.DBOpenHelper#onCreate() Error", dqle);
			}
		}
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			try {
				Log.i("DBHelper.onUpgrade","--- onupgrade ---");
				final HashSet<String> tablenames = getTablenames(db);
				LocData_db.dropTable(db, tablenames);
				EventData_db.dropTable(db, tablenames);
				PathData_db.dropTable(db, tablenames);
			} catch (SQLException dqle) {
				Log.e("ERROR", "DBHelper.DBOpenHelper#onUpdate() Error", dqle);
			}
			// Runs after the drops even when a drop threw, so the tables are rebuilt empty at the
			// new version.
			onCreate(db);
		}
		@Override
		public void onOpen(final SQLiteDatabase db){
			super.onOpen(db);
		}
		/**
		 * sqlite_master lists every table in the file, so the set can also include internal
		 * tables.
		 */
		private HashSet<String> getTablenames(final SQLiteDatabase db) throws SQLException
		{
			HashSet<String> set = new HashSet<String>();
			
			final String sql = "select name from sqlite_master where type='table';";
			final Cursor c = db.rawQuery(sql, null);
			c.moveToFirst();
			// The loop count comes from getCount, so an empty result adds nothing even though
			// moveToFirst found no row.
			for(int idx=0;idx<c.getCount();idx++)
			{
				set.add(c.getString(0));
				c.moveToNext();
			}
			c.close();
			return set;
		}
	}
}
