/*
 * Reads and writes EventData rows in the actevent table through a DBHelper whose connection is
 * already open. Rows are keyed by msec, so the time also serves as the identity: a second event in
 * the same millisecond fails to insert, getData fetches by exact time, and getList and delete work
 * on ranges up to a cutoff. Inserts and deletes are serialized on a class-wide lock, and reads do
 * not take it.
 */
package jp.raltedex.pp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.raltedex.pp.bean.EventData;

public class EventData_db {
	
	/**
	 * The order matters: inserts and cursor reads both use these positions, so index 0 is msec, 1
	 * is the id and 2 is the event code.
	 */
	private final static String[] TABLE_COLUMNS = {
		"msec",
		"login_id",
		"act",
	};
	private static final String TABLE_NAME = "actevent";
	private static final String SQL_DROP = "DROP TABLE "+TABLE_NAME+";";
	/**
	 * Only msec is declared with a type and constraints; the other two columns rely on SQLite's
	 * dynamic typing.
	 */
	private static final String SQL_CREATE = 
		"CREATE TABLE "+TABLE_NAME+" (" +
			TABLE_COLUMNS[0]+" INTEGER PRIMARY KEY NOT NULL," +
			TABLE_COLUMNS[1]+"," +
			TABLE_COLUMNS[2]+"" +
		");";
	
	private static final Object lock = new Object();
	
	/**
	 * Returns 1 when SQLiteDatabase.insert yields a row id and 0 when it returns -1. It returns -1
	 * instead of throwing on a constraint failure, such as a duplicate msec.
	 */
	public static int insert(final DBHelper helper, final EventData dat){
		synchronized (lock) {
			int result = 0;
			int idx = 0;
			final ContentValues values = new ContentValues();
			values.put(TABLE_COLUMNS[idx++], dat.getMsec());
			values.put(TABLE_COLUMNS[idx++], dat.getUser_id());
			values.put(TABLE_COLUMNS[idx++], dat.getEvent_cd());
			final long ret = helper.getDb().insert(TABLE_NAME, null, values);
			if(ret != -1) result++;
			Log.d("DEBUG", "ActEvent#insert() "+result);
			return result;
		}
	}
	
	/**
	 * Counts by querying every row into a cursor, so the cost grows with the size of the table.
	 */
	public static int getCount(final DBHelper helper){
		Cursor c = helper.getDb().query(TABLE_NAME, null, null, null, null, null, null);
		final int records = c.getCount();
		c.close();
		return records;
	}
	/**
	 * Returns events with msec at or below the cutoff, oldest first, up to maxcount. An msec of 0
	 * or less means no cutoff, and a maxcount of 0 or less means Integer.MAX_VALUE - 1. When
	 * nothing matches it returns null, not an empty list. Example: msec 5000 and maxcount 2 over
	 * rows 1000, 3000 and 7000 yield 1000 and 3000.
	 */
	public static List<EventData> getList(final DBHelper helper, final long msec, final int maxcount){
		List<EventData> list = null;
		final String table = TABLE_NAME;
		final String[] columns = TABLE_COLUMNS;
		String selection = null;
		String[] selectionAry = null;
		String groupby = null;
		String having = null;
		String orderby = TABLE_COLUMNS[0]+" ASC";
		String limit = null;
		
		if(msec > 0)
		{
			selection = TABLE_COLUMNS[0]+" <= ? ";
			selectionAry = new String[] {String.valueOf(msec)};
		}
		limit = String.valueOf(maxcount > 0 ? maxcount : Integer.MAX_VALUE - 1);
		final Cursor c = helper.getDb().query(table, columns, selection, selectionAry, groupby, having, orderby, limit);
		try {
			if(c.getCount() > 0){
				list = new ArrayList<EventData>();
				while(c.moveToNext()) {
					int idx = 0;
					EventData dat = new EventData();
					dat.setMsec(c.getLong(idx++));
					dat.setUser_id(c.getString(idx++));
					dat.setEvent_cd(c.getInt(idx++));
					list.add(dat);
				}
			}
		} finally {
			c.close();
		}
		return list;
	}
	/**
	 * Returns the one row whose msec equals the argument, or null when there is none; the primary
	 * key allows at most one match.
	 */
	public static EventData getData(final DBHelper helper, final long msec){
		EventData data = null;
		final Cursor c = helper.getDb().query(TABLE_NAME, TABLE_COLUMNS, TABLE_COLUMNS[0]+" = ?", new String[]{String.valueOf(msec)}, null, null, null, null);
		if(c.getCount() > 0){
			c.moveToFirst();
			int idx = 0;
			data = new EventData();
			data.setMsec(c.getLong(idx++));
			data.setUser_id(c.getString(idx++));
			data.setEvent_cd(c.getInt(idx++));
		}
		c.close();
		return data;
	}
	
	/**
	 * Deletes every row at or before endmsec, inclusive, the same bound getList uses.
	 */
	public static void delete(final DBHelper helper, final long endmsec){
		synchronized (lock) {
			final int count = helper.getDb().delete(TABLE_NAME, TABLE_COLUMNS[0]+" <= ? ", new String[]{String.valueOf(endmsec)});
			if(count > 0) Log.d("DEBUG", "AccData#delete() "+ endmsec + " " + count);
		}
	}
	public static void deleteAll(final DBHelper helper){
		synchronized (lock) {
			final int count = helper.getDb().delete(TABLE_NAME, null, null);
			if(count > 0) Log.d("DEBUG", "PathData#deleteAll() "+ count);
		}
	}
	
	/**
	 * Creates the table only when its name is missing from tablenames, so calling this on an
	 * existing database does nothing.
	 */
	public static void createTable(final SQLiteDatabase db, final HashSet<String> tablenames) throws SQLException
	{
		if(!tablenames.contains(TABLE_NAME))
		{
			db.execSQL(SQL_CREATE);
		}
	}
	/**
	 * Drops the table only when it is present, so a database without it raises no error here.
	 */
	public static void dropTable(final SQLiteDatabase db, final HashSet<String> tablenames) throws SQLException
	{
		if(tablenames.contains(TABLE_NAME))
		{
			db.execSQL(SQL_DROP);
		}
	}
}
