/*
 * Stores path points in the SQLite table pathdata, with one row per msec timestamp, and maps rows
 * to and from PathData beans. Data methods get their database from the given DBHelper, while
 * createTable and dropTable take the database and a set of existing table names. Single inserts
 * and deletes serialize on a class-wide lock, and batch inserts share one non-exclusive
 * transaction. getList pages forward from a timestamp in ascending msec order.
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

import jp.raltedex.pp.bean.PathData;

public class PathData_db {
	private static final String TABLE_NAME = "pathdata";
	public static float MAX_ACCURACY = 150f;
	/**
	 * Indexes 0 to 5 here must match the put order in both insert methods and the cursor get order
	 * in getList and getData.
	 */
	private static final String[] TABLE_COLUMNS = new String[] {
		"msec",			// 0
		"login_id",		// 1
		"late6",		// 2
		"lone6",		// 3
		"alt",			// 4 高度メートル
		"accuracy"		// 5 精度 メートル
	};
	/**
	 * msec is the only typed column, an integer primary key, so a repeated msec makes the insert
	 * fail.
	 */
	private static final String SQL_CREATE = String.format("CREATE TABLE %s ("
			+"%s INTEGER PRIMARY KEY NOT NULL,"
			+"%s,%s,%s,%s,%s"
			+");",
		TABLE_NAME,
		TABLE_COLUMNS[0],
		TABLE_COLUMNS[1],TABLE_COLUMNS[2],
		TABLE_COLUMNS[3],TABLE_COLUMNS[4],
		TABLE_COLUMNS[5]);
	private static final String SQL_DROP = String.format("DROP TABLE %s;",TABLE_NAME);
	/**
	 * Guards only insert, delete and deleteAll of this class.
	 */
	private static final Object lock = new Object();

	/** データ挿入 */
	public static int insert(DBHelper helper, PathData dat) {
		synchronized (lock) {
			int cnt = 0;
			ContentValues values = new ContentValues();
			int n = 0;
			values.put(TABLE_COLUMNS[n++], dat.getMsec());
			values.put(TABLE_COLUMNS[n++], dat.getLogin_id());
			values.put(TABLE_COLUMNS[n++], dat.getLat());
			values.put(TABLE_COLUMNS[n++], dat.getLon());
			values.put(TABLE_COLUMNS[n++], dat.getAlt());

			// Clamped to -9999..9999 and then cast to short, which truncates toward zero: 25.9
			// stores 25, 20000 stores 9999, and NaN stores 0.
			short acc;
			if (dat.getAccuracy() < -9999f) {
				acc = -9999;
			} else if (dat.getAccuracy() > 9999f) {
				acc = 9999;
			} else {
				acc = (short)(dat.getAccuracy());
			}
			values.put(TABLE_COLUMNS[n++], acc);

			SQLiteDatabase sd = helper.getDb();
			long id = sd.insert(TABLE_NAME, null, values);
			// insert signals a rejected row, such as a duplicate msec, by returning -1 instead of
			// throwing, so the result is 1 or 0.
			if (id != -1) {
				cnt++;
			}
			Log.d("DEBUG", "PathData#insert() " + cnt + "  " +  dat.getMsec());
			return cnt;
		}
	}
	/**
	 * Uses the same column mapping and clamping as insert, but without the lock or the log, and
	 * relies on the caller's open transaction on sd.
	 */
	private static int insertTransaction(SQLiteDatabase sd, PathData dat) {
		int cnt = 0;
		ContentValues values = new ContentValues();
		int n = 0;
		values.put(TABLE_COLUMNS[n++], dat.getMsec());
		values.put(TABLE_COLUMNS[n++], dat.getLogin_id());
		values.put(TABLE_COLUMNS[n++], dat.getLat());
		values.put(TABLE_COLUMNS[n++], dat.getLon());
		values.put(TABLE_COLUMNS[n++], dat.getAlt());
		short acc;
		if (dat.getAccuracy() < -9999f) {
			acc = -9999;
		} else if (dat.getAccuracy() > 9999f) {
			acc = 9999;
		} else {
			acc = (short)(dat.getAccuracy());
		}
		values.put(TABLE_COLUMNS[n++], acc);
		long id = sd.insert(TABLE_NAME, null, values);
		if (id != -1) {
			cnt++;
		}
		return cnt;
	}

	/** まとめて挿入 */
	public static int insertTransaction(DBHelper helper, List<PathData> list) {
		SQLiteDatabase sd = helper.getDb();
		int cnt = 0;
		sd.beginTransactionNonExclusive();
		try {
			// Failed rows are skipped, not fatal: of four points with one repeated msec, three are
			// committed and 3 is returned.
			for (PathData dat : list) {
				int ret = insertTransaction(sd,dat);
				if (ret == 1) {
					cnt++;
				}
			}
			sd.setTransactionSuccessful();
			return cnt;
		} finally {
			// Without setTransactionSuccessful, as when the loop throws, ending the transaction
			// rolls back every row of the list.
			helper.getDb().endTransaction();
		}
	}

	/** データを取得、チェック用のカウント */
	public static int getCount(DBHelper helper) {
		Cursor cursor = helper.getDb().query(TABLE_NAME, null, null, null, null, null, null);
		int cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}

	/** データ取得
	 * @param maxcount 最大取得件数 0以下は制限なし */
	public static List<PathData> getList(DBHelper helper, long msec, int maxcount) {

		String selection = null;
		String[] selectArgs = null;
		// A positive msec keeps only rows strictly after it, so passing the last msec read
		// continues from the next row; 0 or less starts from the oldest row.
		if (msec > 0) {
			selection = String.format("%s > ? ",TABLE_COLUMNS[0]);
			selectArgs = new String[] { String.valueOf(msec) };
		}
		String groupBy = null;
		String having = null;
		String orderBy = TABLE_COLUMNS[0];
		// A maxcount of 0 or less maps to 2147483646, which is effectively unlimited; with a limit
		// of 100 and msec 500, up to 100 rows after 500 come back.
		String limit = String.valueOf((maxcount <= 0) ? Integer.MAX_VALUE -1 : maxcount);
		Cursor cursor = helper.getDb().query(TABLE_NAME, TABLE_COLUMNS, selection, selectArgs, groupBy, having, orderBy, limit);

		try {
			int cnt = cursor.getCount();

			// An empty result is reported as null.
			if (cnt <= 0) {
				return null;
			}
			List<PathData> list = new ArrayList<PathData>();
			while(cursor.moveToNext()) {
				int n = 0;
				PathData dat = new PathData();
				dat.setMsec(cursor.getLong(n++));
				dat.setLogin_id(cursor.getString(n++));
				dat.setLat(cursor.getDouble(n++));
				dat.setLon(cursor.getDouble(n++));
				dat.setAlt(cursor.getFloat(n++));
				dat.setAccuracy(cursor.getShort(n++));
				list.add(dat);
			}
			return list;
		} finally {
			cursor.close();
		}
	}

	/** データ取得
	 * @param msec データを特定するタイムスタンプ */
	public static PathData getData(DBHelper helper, long msec) {

		// The selection matches the primary key, so the result is one row or null.
		String selection = String.format("%s = ? ",TABLE_COLUMNS[0]);
		String[] selectArgs = new String[] { String.valueOf(msec) };
		Cursor cursor = helper.getDb().query(TABLE_NAME, TABLE_COLUMNS, selection, selectArgs, null, null, null, null);
		PathData dat = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int n = 0;
			dat = new PathData();
			dat.setMsec(cursor.getLong(n++));
			dat.setLogin_id(cursor.getString(n++));
			dat.setLat(cursor.getDouble(n++));
			dat.setLon(cursor.getDouble(n++));
			dat.setAlt(cursor.getFloat(n++));
			dat.setAccuracy(cursor.getShort(n++));
		}
		cursor.close();
		return dat;
	}

	/** データ削除 */
	public static void delete(DBHelper helper, long endmsec) {
		synchronized (lock) {
			// Deletes rows with msec at or before endmsec, including the boundary itself.
			String where = String.format("%s <= %s",TABLE_COLUMNS[0],String.valueOf(endmsec));
			int cnt = helper.getDb().delete(TABLE_NAME, where, null);
			if (cnt > 0) {
				Log.d("DEBUG", "PathData#delete() " + endmsec + " " + cnt);
			}
		}
	}

	/** データ全削除 */
	public static void deleteAll(DBHelper helper) {
		synchronized (lock) {
			int cnt = helper.getDb().delete(TABLE_NAME, null, null);
			if (cnt > 0) {
				Log.d("DEBUG", "PathData#deleteAll() " + cnt);
			}
		}
	}

	/** テーブル作成 */
	public static void createTable(SQLiteDatabase sd, HashSet<String> tablenames) throws SQLException {
		// SQL_CREATE has no IF NOT EXISTS, so this set check is what lets createTable be called
		// when the table already exists.
		if (!tablenames.contains(TABLE_NAME)) {		// テーブルがなければ作成。
			sd.execSQL(SQL_CREATE);
		}
	}

	/** テーブル削除 */
	public static void dropTable(SQLiteDatabase sd, HashSet<String> tablenames) throws SQLException {
		if (tablenames.contains(TABLE_NAME)) {		// テーブルがあれば削除。
			sd.execSQL(SQL_DROP);
		}
	}
}
