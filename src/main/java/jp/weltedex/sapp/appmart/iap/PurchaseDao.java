/*
 * Keeps purchase records in a local SQLite table and moves them through the PurchaseStatus values.
 * The constructor opens a writable database through the inner SQLiteHelper, which creates the
 * table on first use. The insert, query, update and delete methods share that one handle until
 * close() is called. Status is stored as the enum constant's name and read back with valueOf;
 * created and updated hold locale-formatted date-time text. IapTask reads the PAID rows and moves
 * them to FULFILLED through updatePurchaseStatus.
 */
package jp.weltedex.sapp.appmart.iap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;

/**
 * 課金情報をローカルストレージに保持するためのクラス
 */
public class PurchaseDao {

    /**
     * Purchase status.
     */
    public static enum PurchaseStatus {
        /**
         * These names are the text written to the status column, so renaming a constant makes
         * existing rows read back as UNKNOWN.
         */
        PAID,               // payment completed
        FULFILLED,          // user rewarded
        UNAVAILABLE,        // product unavailable
        /**
         * Assigned when a stored status string matches no constant.
         */
        UNKNOWN,
    }

    /**
     * Raising the version makes SQLiteOpenHelper call onUpgrade on databases that already exist.
     */
    public static final String DATABASE_NAME = "receipts.db";
    public static final int DATABASE_VERSION = 1;

    // DB接続
    private SQLiteDatabase database;

    // Database fields
    public static final String TABLE_PURCHASES = "purchase";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_SERVICE_ID = "product_id";
    public static final String COLUMN_TRANSACTION_ID = "transaction_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_UPDATED = "updated";

    /**
     * Every query asks for these columns; cursorToPurchase finds each column by name, so their
     * order here does not matter.
     */
    private final String[] allColumns = {COLUMN_ID, COLUMN_UID, COLUMN_SERVICE_ID, COLUMN_TRANSACTION_ID, COLUMN_STATUS, COLUMN_CREATED, COLUMN_UPDATED};
    private final SQLiteHelper dbHelper;

    public PurchaseDao(Context context) {
        dbHelper = new SQLiteHelper(context);
        // The database is opened, and created if needed, at construction, so building this object
        // touches storage at once.
        database = dbHelper.getWritableDatabase();
    }

    /** クローズされていなかったらDBをクローズする */
    public void close() {
        // Every method here uses the same handle, so call this only after the last query or
        // update.
        dbHelper.close();
    }

    /** 新しいPurchase Recordを作成 */
    public void createPurchase(String uid, String serviceId, String transactionId, PurchaseStatus status) {
        Logger.d("createPurchase: transactionId (" + transactionId + ")," +
                 "serviceId (" + serviceId + "), status (" + status + ")");

        // 今の時刻を生成
        Date date = new Date();
        // The text follows the device's locale and time zone, so the same instant can be written
        // differently on different devices.
        String created = DateFormat.getDateTimeInstance().format(date);

        // Purchase Recordを作成
        ContentValues values = new ContentValues();
        values.put(COLUMN_UID, uid);
        values.put(COLUMN_SERVICE_ID, serviceId);
        values.put(COLUMN_TRANSACTION_ID, transactionId);
        values.put(COLUMN_STATUS, status.toString());
        // updated stays null on insert; only updatePurchaseStatus fills it.
        values.put(COLUMN_CREATED, created);

        try {
            // insertOrThrow raises SQLException, for example when a NOT NULL column gets null; the
            // error is reported and then rethrown so the caller still sees it.
            database.insertOrThrow(TABLE_PURCHASES, null, values);
        } catch (SQLException sqle) {
            Logger.w("Failed to create the purchase record");
            GoogleAnalyticsManager.sendCrashReport(sqle);
            throw sqle;
        }
    }

    private Purchase cursorToPurchase(Cursor cursor) {
        Purchase purchase = new Purchase();

        // The cursor must have come from a query over allColumns, which holds every name read
        // here.
        purchase.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        purchase.setUid(cursor.getString(cursor.getColumnIndex(COLUMN_UID)));
        purchase.setServiceId(cursor.getString(cursor.getColumnIndex(COLUMN_SERVICE_ID)));
        purchase.setTransactionId(cursor.getString(cursor.getColumnIndex(COLUMN_TRANSACTION_ID)));

        // valueOf throws on null or unknown text; the record is kept as UNKNOWN and the error is
        // reported, so one bad row does not fail the whole list.
        try {
            purchase.setStatus(PurchaseStatus.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS))));
        } catch (Exception e) {
            purchase.setStatus(PurchaseStatus.UNKNOWN);
            GoogleAnalyticsManager.sendCrashReport(e);
        }

        purchase.setCreated(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED)));
        purchase.setUpdated(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED)));

        return purchase;
    }

    /**
     * Returns the first row with this transaction id, or null. userId only appears in the log and
     * is not part of the filter.
     */
    public final Purchase findByTransactionId(String transactionId, String userId) {
        Logger.d("findByReceiptId: transactionId (" + transactionId + "), userId (" + userId + ")");

        Cursor cursor = database.query(TABLE_PURCHASES, allColumns, "transaction_id = ?", new String[] { transactionId }, null, null, null);

        // On an empty result, moveToFirst leaves the cursor after the last row, which is the
        // no-match test below.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            Logger.d("getPurchaseRecord: no record found for receipt id (" + transactionId + ")");
            cursor.close();
            return null;
        }

        Purchase purchase = cursorToPurchase(cursor);
        cursor.close();
        return purchase;
    }

    public final List<Purchase> findAll() {
        List<Purchase> purchases = new ArrayList<>();

        Cursor cursor = database.query(TABLE_PURCHASES, allColumns, null, null, null, null, null);

        // The cursor starts before the first row, so moveToNext visits every row; an empty table
        // gives an empty list.
        while (cursor.moveToNext()) {
            Purchase purchase = cursorToPurchase(cursor);
            purchases.add(purchase);
        }
        // クローズ処理は必ずする
        cursor.close();
        return purchases;
    }

    public final List<Purchase> findAllByStatus(PurchaseStatus status) {
        List<Purchase> purchases = new ArrayList<>();

        // Rows match only when the stored text equals the enum name exactly.
        Cursor cursor = database.query(TABLE_PURCHASES, allColumns, "status = ?", new String[] { status.toString() }, null, null, null);

        while (cursor.moveToNext()) {
            Purchase purchase = cursorToPurchase(cursor);
            purchases.add(purchase);
        }
        // クローズ処理は必ずする
        cursor.close();
        return purchases;
    }

    public final int deleteAll() {
        // Removes every row and returns how many were deleted.
        return database.delete(TABLE_PURCHASES, null, null);
    }

    /**
     * Updates a purchase record's status.
     * @param transactionId
     * @param fromStatus
     * @param toStatus
     * @return true if Purchase Record was updated.
     */
    public boolean updatePurchaseStatus(String transactionId, PurchaseStatus fromStatus, PurchaseStatus toStatus) {

        Logger.d("updatePurchaseStatus: transactionId (" + transactionId + "), status:(" + fromStatus + "->" + toStatus + ")");
        String where = COLUMN_TRANSACTION_ID + " = ?";
        String[] whereArguments = new String[] { transactionId };
        // With fromStatus the update is conditional. For example, PAID to FULFILLED on a row that
        // is already FULFILLED changes 0 rows and returns false. With null, the row is overwritten
        // whatever its status.
        if (fromStatus != null) {
            where = where + " and " + PurchaseDao.COLUMN_STATUS + " = ?";
            whereArguments = new String[] { transactionId, fromStatus.toString() };
        }
        // 今の時刻を生成
        Date date = new Date();
        String updated = DateFormat.getDateTimeInstance().format(date);

        // 既存のPurchase Recordがあれば、ステータスを更新
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, toStatus.toString());
        values.put(COLUMN_UPDATED, updated);

        // transaction_id has no unique constraint, so every row with this id that matches is
        // changed, and any count above 0 returns true.
        int updatedCount = database.update(TABLE_PURCHASES, values, where, whereArguments);
        Logger.d("updatePurchaseStatus: updated " + updatedCount);
        return updatedCount > 0;
    }

    /**
     * Purchase recordを保存するためのSQLiteOpenHelper
     */
    private class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // At version 1 nothing is dropped; at any other new version all stored records are
            // discarded and the table is created empty.
            if (newVersion == 1) {
                return;
            }

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASES);
            createTables(db);
        }

        /** テーブルを作る。 */
        private void createTables(SQLiteDatabase db) {
            // An INTEGER PRIMARY KEY column takes SQLite's rowid, so _id is assigned automatically
            // because createPurchase never sets it.
            db.execSQL("CREATE TABLE " + TABLE_PURCHASES + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY NOT NULL, "
                    + COLUMN_UID + " TEXT NOT NULL, "
                    + COLUMN_SERVICE_ID + " TEXT NOT NULL, "
                    + COLUMN_TRANSACTION_ID + " TEXT NOT NULL, "
                    + COLUMN_STATUS + " TEXT NOT NULL, "
                    + COLUMN_CREATED + " TEXT, "
                    + COLUMN_UPDATED + " TEXT)");
        }
    }

}
