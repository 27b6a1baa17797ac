/*
 * Stores in-app purchase records in one SQLite file through two tables with identical columns:
 * purchased keeps one current row per purchase, while purchasedHistory receives a new snapshot row
 * each time a record is written or its billing state changes. The constructor opens a single
 * writable handle that every method shares until close() is called. insertNew writes the same
 * values to both tables in one transaction and returns the purchased row's _id. updateBillingState
 * later takes that _id, updates the row and appends a history copy in a second transaction. The
 * query methods return open Cursors that the caller must close.
 */
package jp.weltedex.sapp.billingv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;

import java.text.DateFormat;
import java.util.Date;

import jp.weltedex.sapp.common.Logger;

/**
 * SQLITEを使いやすくするためのクラスです。_idを主キーとして初期化処理なども含めて行います。
 *
 */
public class BillingDatabase {
	public static final String TAG = "BillingDatabase";
	/**
	 * Creates or migrates the file on first open; closing it also closes mDb.
	 */
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Obtained once in the constructor and shared by every method below; no method reopens it
	 * after close().
	 */
	private SQLiteDatabase mDb;
    public static final String DATABASE_NAME = "billing.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on files stored with a lower
	 * number, so each raise needs a new branch there and a matching change in createTables for
	 * fresh installs.
	 */
	public static final int DATABASE_VERSION = 2;
	public static final String BILLING_TABLE_NAME = "purchased";
	public static final String BILLING_HISTORY_TABLE_NAME = "purchasedHistory";
	public static final String BILLING_ID_COL = "_id";
	public static final String BILLING_UUID_COL = "uuid";
	public static final String BILLING_ITEM_TYPE_COL = "item_type";
	public static final String BILLING_ORDER_ID_COL = "order_id";
	public static final String BILLING_PACKAGE_NAME_COL = "package_name";
	public static final String BILLING_PRODUCT_ID_COL = "product_id";
	public static final String BILLING_PURCHASE_TIME_COL = "purchase_time";
	public static final String BILLING_PURCHASE_STATE_COL = "purchase_state";
	public static final String BILLING_DEVELOPER_PAYLOAD_COL = "developer_payload";
	public static final String BILLING_PURCHASE_TOKEN_COL = "purchase_token";
	public static final String BILLING_ORIGINAL_JSON_COL = "original_json";
	public static final String BILLING_SIGNATURE_COL = "signature";
	public static final String BILLING_IAB_RESULT_RESPONSE_COL = "iab_result_response";
	public static final String BILLING_BILLING_STATE_COL = "billing_state";
    public static final String BILLING_IAB_RESULT_MESSAGE_COL = "iab_result_message";
    public static final String BILLING_BILLING_MESSAGE_COL = "billing_message";
    public static final String BILLING_BILLING_VERSION_COL = "billing_version";
	public static final String BILLING_CREATED_COL = "created";
	public static final String BILLING_UPDATED_COL = "updated";
	public static final String BILLING_AUTORENEWING_COL = "autorenewing";
    /**
     * Projection used by every query method; its order fixes the cursor indices, so index 0 is
     * _id, which BillingTask reads with getLong(0).
     */
    public static final String[] BILLING_COLUMNS = {
        BILLING_ID_COL,
        BILLING_UUID_COL,
        BILLING_ITEM_TYPE_COL,
        BILLING_ORDER_ID_COL,
        BILLING_PACKAGE_NAME_COL,
        BILLING_PRODUCT_ID_COL,
        BILLING_PURCHASE_TIME_COL,
        BILLING_PURCHASE_STATE_COL,
        BILLING_DEVELOPER_PAYLOAD_COL,
        BILLING_PURCHASE_TOKEN_COL,
        BILLING_ORIGINAL_JSON_COL,
        BILLING_SIGNATURE_COL,
        BILLING_IAB_RESULT_RESPONSE_COL,
        BILLING_BILLING_STATE_COL,
        BILLING_IAB_RESULT_MESSAGE_COL,
        BILLING_BILLING_MESSAGE_COL,
        BILLING_BILLING_VERSION_COL,
        BILLING_CREATED_COL,
        BILLING_UPDATED_COL,
        BILLING_AUTORENEWING_COL
    };

    /**
     * BillingTask selects purchased rows at BILLING_OK (10) and moves each one to PLATINUM_OK (20)
     * once the server confirms the grant.
     */
    public static final int BILLING_STATE_BILLING_NG = -1; //　課金処理失敗
    public static final int BILLING_STATE_BILLING_START = 0; //　課金処理開始
    public static final int BILLING_STATE_BILLING_OK = 10; //　課金処理成功・白金券追加処理開始
    public static final int BILLING_STATE_PLATINUM_OK = 20; //　課金処理成功・白金券追加処理成功

    public static final int BILLING_STATE_OLD_PURCHASE_TOKEN = 30; //　過去に購入履歴あり

    /**
     * SQLiteOpenHelper calls onCreate only when the file has no version yet, and onUpgrade when
     * the stored version is lower than DATABASE_VERSION.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * コンストラクタ
         *
         * @param context
         */
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /* (非 Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.d("IN, db= " + db);
            // Builds both tables at the current schema, autorenewing included, so onUpgrade never
            // runs on a freshly created file.
            createTables(db);
            Logger.d("OUT");
        }

        /* (非 Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d("IN, db= " + db + " oldVersion= " + oldVersion + " newVersion= " + newVersion);
            //ここにはDB_VERSIONアップ時に実行させたいスキーマの変更処理を記述します
            if (oldVersion < 2) {
                // Version 1 files lack autorenewing; both tables get it so their columns match
                // createTables again, and existing rows hold NULL there. For example, an upgrade
                // from 1 to 2 runs both ALTER statements once, while a file already at 2 skips
                // them.
                Logger.d(" oldVersion < 2 ");
                db.execSQL("ALTER TABLE purchased add autorenewing INTEGER;");
                db.execSQL("ALTER TABLE purchasedHistory add autorenewing INTEGER;");
            }
            Logger.d("OUT");
        }

        /**
         * テーブルを作成する
         *
         * @param db
         */
        private void createTables(SQLiteDatabase db) {
            Logger.d("IN, db= " + db);
            String sql;
            // Both CREATE statements list the same columns in the same order, which lets insertNew
            // put one ContentValues into both tables. _id as INTEGER PRIMARY KEY is the rowid, so
            // the insert calls return it. created and updated are TEXT columns holding formatted
            // date strings.
            sql = "CREATE TABLE " + BILLING_TABLE_NAME + "(" + BILLING_ID_COL + " INTEGER PRIMARY KEY, "
                    + BILLING_UUID_COL + " TEXT, "
                    + BILLING_ITEM_TYPE_COL + " TEXT, "
                    + BILLING_ORDER_ID_COL + " TEXT, "
                    + BILLING_PACKAGE_NAME_COL + " TEXT, "
                    + BILLING_PRODUCT_ID_COL + " TEXT, "
                    + BILLING_PURCHASE_TIME_COL + " INTEGER, "
                    + BILLING_PURCHASE_STATE_COL + " INTEGER, "
                    + BILLING_DEVELOPER_PAYLOAD_COL + " TEXT, "
                    + BILLING_PURCHASE_TOKEN_COL + " TEXT, "
                    + BILLING_ORIGINAL_JSON_COL + " TEXT, "
                    + BILLING_SIGNATURE_COL + " TEXT, "
                    + BILLING_IAB_RESULT_RESPONSE_COL + " INTEGER, "
                    + BILLING_IAB_RESULT_MESSAGE_COL + " TEXT, "
                    + BILLING_BILLING_STATE_COL + " INTEGER, "
                    + BILLING_BILLING_MESSAGE_COL + " TEXT, "
                    + BILLING_BILLING_VERSION_COL + " INTEGER, "
                    + BILLING_CREATED_COL + " TEXT, "
                    + BILLING_UPDATED_COL + " TEXT, "
                    + BILLING_AUTORENEWING_COL + " INTEGER)";
            db.execSQL(sql);
            sql = "CREATE TABLE " + BILLING_HISTORY_TABLE_NAME + "(" + BILLING_ID_COL + " INTEGER PRIMARY KEY, "
                    + BILLING_UUID_COL + " TEXT, "
                    + BILLING_ITEM_TYPE_COL + " TEXT, "
                    + BILLING_ORDER_ID_COL + " TEXT, "
                    + BILLING_PACKAGE_NAME_COL + " TEXT, "
                    + BILLING_PRODUCT_ID_COL + " TEXT, "
                    + BILLING_PURCHASE_TIME_COL + " INTEGER, "
                    + BILLING_PURCHASE_STATE_COL + " INTEGER, "
                    + BILLING_DEVELOPER_PAYLOAD_COL + " TEXT, "
                    + BILLING_PURCHASE_TOKEN_COL + " TEXT, "
                    + BILLING_ORIGINAL_JSON_COL + " TEXT, "
                    + BILLING_SIGNATURE_COL + " TEXT, "
                    + BILLING_IAB_RESULT_RESPONSE_COL + " INTEGER, "
                    + BILLING_IAB_RESULT_MESSAGE_COL + " TEXT, "
                    + BILLING_BILLING_STATE_COL + " INTEGER, "
                    + BILLING_BILLING_MESSAGE_COL + " TEXT, "
                    + BILLING_BILLING_VERSION_COL + " INTEGER, "
                    + BILLING_CREATED_COL + " TEXT, "
                    + BILLING_UPDATED_COL + " TEXT, "
                    + BILLING_AUTORENEWING_COL + " INTEGER)";
            db.execSQL(sql);
            Logger.d("OUT");
        }
    }

    /**
     * コンストラクタ
     *
     * @param context
     */
    public BillingDatabase(Context context) {
        Logger.d("IN, context= " + context);
        // Constructing the helper does not touch the file; getWritableDatabase below creates or
        // upgrades it, so schema errors surface from this constructor.
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
        Logger.d("OUT");
    }

    /**
     * クローズ
     *
     */
    public void close() {
        Logger.d("IN");
        // mDb is closed together with the helper, and nothing in this class reopens it.
        mDatabaseHelper.close();
        Logger.d("OUT");
    }

    /**
     * 購入情報のレコードを購入テーブルと履歴テーブルの両方に作成する
     *
     * @param uuid
     * @param purchase
     * @param iabResult
     * @param billingState
     * @param billingMessage
     * @return 購入テーブルに作成したレコードの_id
     */
    public long insertNew(String uuid, com.android.billingclient.api.Purchase purchase, BillingResult iabResult, int billingState, String billingMessage) {
        // Builds one ContentValues from the purchase and the billing result and inserts it into
        // both tables, so the history row starts out identical to the purchased row apart from its
        // own _id. item_type is fixed to "inapp" and billing_version to 3. The returned id is the
        // purchased row's key, which updateBillingState expects.
        Logger.d("IN, uuid= " + uuid + " purchase= " + purchase + " iabResult= " + iabResult +
                " billingState= " + billingState + " billingMessage= " + billingMessage);
        Date now = new Date();
        // Timestamps are stored as text in the default locale's date-time format. created and
        // updated share one value, so a new row shows no later update.
        String nowStr = DateFormat.getDateTimeInstance().format(now);
        long id;
        ContentValues values = new ContentValues();
        values.put(BillingDatabase.BILLING_UUID_COL, uuid);
        values.put(BillingDatabase.BILLING_ITEM_TYPE_COL, "inapp");
        values.put(BillingDatabase.BILLING_ORDER_ID_COL, purchase.getOrderId());
        values.put(BillingDatabase.BILLING_PACKAGE_NAME_COL, purchase.getPackageName());
        values.put(BillingDatabase.BILLING_PRODUCT_ID_COL, purchase.getSku());
        values.put(BillingDatabase.BILLING_PURCHASE_TIME_COL, purchase.getPurchaseTime());
        values.put(BillingDatabase.BILLING_PURCHASE_STATE_COL, purchase.getPurchaseState());
        values.put(BillingDatabase.BILLING_DEVELOPER_PAYLOAD_COL, purchase.getDeveloperPayload());
        values.put(BillingDatabase.BILLING_PURCHASE_TOKEN_COL, purchase.getPurchaseToken());
        values.put(BillingDatabase.BILLING_ORIGINAL_JSON_COL, purchase.getOriginalJson());
        values.put(BillingDatabase.BILLING_SIGNATURE_COL, purchase.getSignature());
        values.put(BillingDatabase.BILLING_IAB_RESULT_RESPONSE_COL, iabResult.getResponseCode());
        values.put(BillingDatabase.BILLING_IAB_RESULT_MESSAGE_COL, iabResult.getDebugMessage());
        values.put(BillingDatabase.BILLING_BILLING_STATE_COL, billingState);
        values.put(BillingDatabase.BILLING_BILLING_MESSAGE_COL, billingMessage);
        values.put(BillingDatabase.BILLING_BILLING_VERSION_COL, 3);
        values.put(BillingDatabase.BILLING_CREATED_COL, nowStr);
        values.put(BillingDatabase.BILLING_UPDATED_COL, nowStr);
        // ContentValues passes the boolean to SQLite as 1 or 0 in the INTEGER column.
        values.put(BillingDatabase.BILLING_AUTORENEWING_COL, purchase.isAutoRenewing());
        // Both inserts share one transaction. If the history insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the purchased row as
        // well. The exception then reaches the caller and no id is returned.
        mDb.beginTransaction();
        try {
            id = mDb.insertOrThrow(BillingDatabase.BILLING_TABLE_NAME, null, values);
            mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, values);
            mDb.setTransactionSuccessful();
            Logger.d("OUT, id= " + id);
        } finally {
            if (mDb.inTransaction()) {
                mDb.endTransaction();
            }
        }
        return id;
    }

    /**
     * 履歴テーブルにレコードを作成する
     *
     * @param uuid
     * @param purchase
     * @param billingState
     * @param billingMessage
     * @param errorDevPayload purchaseがnullの場合に記録するdeveloper payload
     * @return 作成したレコードの_id
     */
    public long insertHistory(String uuid, Purchase purchase, int billingState, String billingMessage, String errorDevPayload) {
        // Writes a single history row and leaves purchased untouched, so no transaction is needed.
        // The iab_result columns are never set here and stay NULL.
        Date now = new Date();
        String nowStr = DateFormat.getDateTimeInstance().format(now);
        long id;
        ContentValues values = new ContentValues();
        values.put(BILLING_UUID_COL, uuid);
        // With a purchase, its fields are copied. With a null purchase and a non-empty
        // errorDevPayload, only that payload is stored. With neither, the row carries just uuid,
        // state, message, version and timestamps.
        if (purchase != null) {
            values.put(BILLING_ITEM_TYPE_COL, purchase.getItemType());
            values.put(BILLING_ORDER_ID_COL, purchase.getOrderId());
            values.put(BILLING_PACKAGE_NAME_COL, purchase.getPackageName());
            values.put(BILLING_PRODUCT_ID_COL, purchase.getSku());
            values.put(BILLING_PURCHASE_TIME_COL, purchase.getPurchaseTime());
            values.put(BILLING_PURCHASE_STATE_COL, purchase.getPurchaseState());
            values.put(BILLING_DEVELOPER_PAYLOAD_COL, purchase.getDeveloperPayload());
            values.put(BILLING_PURCHASE_TOKEN_COL, purchase.getToken());
            values.put(BILLING_ORIGINAL_JSON_COL, purchase.getOriginalJson());
            values.put(BILLING_SIGNATURE_COL, purchase.getSignature());
            values.put(BillingDatabase.BILLING_AUTORENEWING_COL, purchase.isAutoRenewing());
        } else if (!TextUtils.isEmpty(errorDevPayload)) {
            values.put(BILLING_DEVELOPER_PAYLOAD_COL, errorDevPayload);
        }
        values.put(BILLING_BILLING_STATE_COL, billingState);
        values.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
        values.put(BILLING_BILLING_VERSION_COL, 3);
        values.put(BILLING_CREATED_COL, nowStr);
        values.put(BILLING_UPDATED_COL, nowStr);
        // insertOrThrow turns a failed insert into an exception instead of the -1 that insert
        // would return.
        id = mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, values);
        Logger.d("OUT, _id= " + id);
        return id;
    }

    /**
     * billingStateを指定されたものに変更する
     *
     * @param id
     * @param billingState
     * @param billingMessage
     */
    public synchronized void updateBillingState(long id, int billingState, String billingMessage) {
        // Reads the purchased row for id, updates its state, message and updated time, and appends
        // a history row that copies the row's purchase fields with the new state. The row must
        // exist: with no match moveToNext returns false, and the first getString throws.
        // synchronized only serialises calls made on this same instance.
        Logger.d("IN, _id= " + id + " billingState= " + billingState + " billingMessage= " + billingMessage);
        Date now = new Date();
        String nowStr = DateFormat.getDateTimeInstance().format(now);
        Cursor c;
        c = queryByPK(BILLING_TABLE_NAME, id);
        c.moveToNext();
        ContentValues values = new ContentValues();
        values.put(BILLING_BILLING_STATE_COL, billingState);
        values.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
        values.put(BILLING_UPDATED_COL, nowStr);
        ContentValues copy = new ContentValues();
        // Every column is read as a string, including the INTEGER columns purchase_time,
        // purchase_state and autorenewing. INTEGER affinity turns numeric text such as
        // "1500000000000" back into an integer on insert, and NULL stays NULL.
        copy.put(BILLING_UUID_COL, c.getString(c.getColumnIndexOrThrow(BILLING_UUID_COL)));
        copy.put(BILLING_ITEM_TYPE_COL, c.getString(c.getColumnIndexOrThrow(BILLING_ITEM_TYPE_COL)));
        copy.put(BILLING_ORDER_ID_COL, c.getString(c.getColumnIndexOrThrow(BILLING_ORDER_ID_COL)));
        copy.put(BILLING_PACKAGE_NAME_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PACKAGE_NAME_COL)));
        copy.put(BILLING_PRODUCT_ID_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PRODUCT_ID_COL)));
        copy.put(BILLING_PURCHASE_TIME_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PURCHASE_TIME_COL)));
        copy.put(BILLING_PURCHASE_STATE_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PURCHASE_STATE_COL)));
        copy.put(BILLING_DEVELOPER_PAYLOAD_COL, c.getString(c.getColumnIndexOrThrow(BILLING_DEVELOPER_PAYLOAD_COL)));
        copy.put(BILLING_PURCHASE_TOKEN_COL, c.getString(c.getColumnIndexOrThrow(BILLING_PURCHASE_TOKEN_COL)));
        copy.put(BILLING_ORIGINAL_JSON_COL, c.getString(c.getColumnIndexOrThrow(BILLING_ORIGINAL_JSON_COL)));
        copy.put(BILLING_SIGNATURE_COL, c.getString(c.getColumnIndexOrThrow(BILLING_SIGNATURE_COL)));
        // The snapshot takes the new state and message, and created is set to now, so a history
        // row's created marks the state change rather than the first recording. The iab_result
        // columns are not copied and stay NULL in the snapshot.
        copy.put(BILLING_BILLING_STATE_COL, billingState);
        copy.put(BILLING_BILLING_MESSAGE_COL, billingMessage);
        copy.put(BILLING_BILLING_VERSION_COL, 3);
        copy.put(BILLING_CREATED_COL, nowStr);
        copy.put(BILLING_UPDATED_COL, nowStr);
        copy.put(BILLING_AUTORENEWING_COL, c.getString(c.getColumnIndexOrThrow(BILLING_AUTORENEWING_COL)));
        // Every value the writes need is already held in values and copy, so the cursor is closed
        // before the transaction starts.
        c.close();
        // The update and the history insert commit together. If insertOrThrow fails, the state
        // change on the purchased row is rolled back as well.
        mDb.beginTransaction();
        try {
            mDb.update(BILLING_TABLE_NAME, values, "_id = ?", new String[]{String.valueOf(id)});
            mDb.insertOrThrow(BILLING_HISTORY_TABLE_NAME, null, copy);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        Logger.d("OUT");
    }

    /**
     * itemTypeとbillingStateを指定して全件取得を行う。
     * _idの降順で返す
     *
     * @param table
     * @param itemType
     * @param billingState
     * @return
     */
    public Cursor getByItemTypeDesc(String table, String itemType, int billingState) {
        // table and billingState are concatenated into the SQL and only itemType is bound, so
        // table must be one of the two table names above. billingState is an int, so it always
        // concatenates as a plain number.
        Logger.d("IN item_type= " + itemType);
        Cursor result;
        result = mDb.rawQuery(
                "SELECT * FROM " + table + " WHERE item_type = ? AND billing_state = " + billingState + " ORDER BY _id DESC;"
                , new String[]{String.valueOf(itemType)});
        // getCount runs the query to count its rows, so the cursor is already filled when it is
        // returned.
        Logger.d("OUT cursor count= " + result.getCount());
        return result;
    }

    /**
     * 指定したテーブル名と主キーでレコードを取得する
     *
     * @param table
     * @param id
     * @return
     */
    public Cursor queryByPK(String table, long id) {
        // _id is the primary key, so the cursor holds zero or one row.
        return mDb.query(table, BILLING_COLUMNS,
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
    }

    /**
     * 指定したテーブルの全件取得を行う
     *
     * @param table
     * @return
     */
    public Cursor queryAll(String table) {
        return mDb.query(table, BILLING_COLUMNS,
                null, null, null, null, null);
    }

    /**
     * billingStateを指定して一致するレコードを取得する
     *
     * @param table
     * @param billingState
     * @return
     */
    public Cursor queryBybillingState(String table, int billingState) {
        // The state is bound as a string. Because the column has INTEGER affinity, SQLite compares
        // it as a number, so "10" matches rows holding 10.
        return mDb.query(table, BILLING_COLUMNS,
                BILLING_BILLING_STATE_COL + " = ?", new String[]{String.valueOf(billingState)}, null, null, null);
    }

    /**
     * 指定したテーブルのすべてのレコードを削除する
     *
     * @param table
     */
    public void deleteAll(String table) {
        // A null where clause removes every row of the named table. Clearing one table leaves the
        // other untouched.
        mDb.delete(table, null, null);
    }

    /**
     * 購入テーブルから定期購入(subs)のレコードを削除する
     *
     */
    public void deletePurchasedSubsBillingData() {
        Logger.d("IN delete purchased");
        mDb.beginTransaction();
        try {
            // Only purchased rows whose item_type is "subs" are removed; purchasedHistory keeps
            // its copies.
            mDb.delete(BILLING_TABLE_NAME, BILLING_ITEM_TYPE_COL + " = ?", new String[]{"subs"});
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
        Logger.d("OUT delete purchased");
    }

    /**
     * バキュームをかける.
     *
     */
    public void vacuum() {
        // VACUUM rebuilds the file to reclaim space left by deletes. SQLite rejects it inside an
        // open transaction, so it must not overlap the transactions begun by the methods above.
        mDb.execSQL("vacuum;");
    }
}
