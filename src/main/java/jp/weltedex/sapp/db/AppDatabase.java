/*
 * Wraps a SQLite database that holds one notification table with an id column and a version
 * column. The constructor opens the database as writable through the nested helper. On first
 * creation, the helper builds the table and seeds one row with version 0. Callers read whole
 * tables with queryAll and change rows by id with update, and close releases the helper.
 */
package jp.weltedex.sapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class AppDatabase {
	private static final String TAG = "AppDatabase";

	private static final String DATABASE_NAME = "app.db";
	private static final int DATABASE_VERSION = 1;

	public static final String NOTIFICATION_TABLE = "notification";

	public static final String ID_COL = BaseColumns._ID;

	private static final String[] TABLE_NAMES = { NOTIFICATION_TABLE };

	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The branch depends on the target version. At version 1 nothing changes; any other
			// target drops every table in TABLE_NAMES and recreates it, which discards all stored
			// rows.
			switch (newVersion) {
			case 1:
				break;
			default:
				for (String table : TABLE_NAMES) {
					db.execSQL("DROP TABLE IF EXISTS " + table);
				}
				createTables(db);
			}
		}

		/**
		 * The id column is INTEGER PRIMARY KEY, so SQLite assigns it, and the seeded row in the
		 * empty table gets id 1.
		 */
		private void createTables(SQLiteDatabase db) {
			db.execSQL(
				"CREATE TABLE " +
				NOTIFICATION_TABLE + "(" +
				ID_COL + " INTEGER PRIMARY KEY" + ", " +
				"version" + " INTEGER" +
				")"
			);
			ContentValues cv = new ContentValues();
			cv.put("version", 0);
			db.insert(NOTIFICATION_TABLE, null, cv);
		}
	}

	public AppDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// Opening the database here runs onCreate or onUpgrade when needed, so setup is finished
		// before any query.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public Cursor queryAll(String tableName, String[] columns) {
		return mDb.query(tableName, columns, null, null, null, null, null);
	}

	/**
	 * The row is matched by _ID with the id bound as a parameter, and synchronized serializes
	 * updates made through this instance.
	 */
	public synchronized void update(String table, ContentValues values, String id) {
		mDb.update(table, values, ID_COL + "=?", new String[]{ String.valueOf(id) });
	}
}
