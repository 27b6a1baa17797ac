/*
 * Keeps purchase receipts in a local SQLite table and reads them back as Purchase objects, each
 * with a PurchaseStatus stored as its enum name. The constructor opens a writable database at once
 * through the nested SQLiteOpenHelper, and each query method uses that handle until close()
 * releases it. Records are added with createPurchase, found by receipt id or by status, and moved
 * between statuses with updatePurchaseStatus. Every query reads all columns and maps rows through
 * cursorToPurchase. Timestamps are saved as text formatted in the device's locale.
 */
package jp.weltedex.sapp.amazon.iap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.device.iap.model.Receipt;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.weltedex.sapp.common.GoogleAnalyticsManager;
import jp.weltedex.sapp.common.Logger;

/**
 * Local database access object class.
 *
 */
public class PurchaseDao {

    public static final String TABLE_PURCHASES = "purchase";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_SKU = "product_id";
    public static final String COLUMN_PURCHASE_DATE = "purchase_date";
    public static final String COLUMN_ITEM_TYPE = "item_type";
    public static final String COLUMN_RECEIPT_ID = "receipt_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_UPDATED = "updated";

    /**
     * Raising this makes onUpgrade drop and recreate the table, discarding all stored records.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "receipts.db";

    /**
     * Query projection; cursorToPurchase looks columns up by name, so their order here does not
     * matter.
     */
    private final String[] allColumns = {COLUMN_ID, COLUMN_UID, COLUMN_SKU, COLUMN_PURCHASE_DATE, COLUMN_ITEM_TYPE, COLUMN_RECEIPT_ID, COLUMN_USER_ID, COLUMN_STATUS, COLUMN_CREATED, COLUMN_UPDATED};

    /**
     * Purchase Status values.
     */
    public enum PurchaseStatus {
        PAID, // if the receipt is saved locally, but not notified to server
        FULFILLED, // if the receipt is both saved locally and notified to server
        /**
         * Callers such as receiptAlreadyFulfilled in IapManager treat this like FULFILLED.
         */
        UNAVAILABLE,
        /**
         * Given by cursorToPurchase when the stored status text matches no enum name.
         */
        UNKNOWN
    };

    private final SQLiteHelper dbHelper;
    private SQLiteDatabase database;

    public PurchaseDao(final Context context) {
        dbHelper = new SQLiteHelper(context);
        // The first call may create or upgrade the database file, running onCreate or onUpgrade on
        // the calling thread.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Close the DAO.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Create purchase record into local storage using receipt and user id.
     */
    public void createPurchase(String uid, final Receipt receipt, final String userId, final PurchaseStatus purchaseStatus) {
        Logger.d("createPurchase: receipt (" + receipt.toString() + 
                ")," + "userId (" + userId + ")" + ", status (" + purchaseStatus + ")");
        Date now = new Date();
        // The text depends on the device locale and style, so it is for display and logging, not
        // for comparison.
        String nowStr = DateFormat.getDateTimeInstance().format(now);
        ContentValues values = new ContentValues();
        values.put(COLUMN_UID, uid);
        values.put(COLUMN_SKU, receipt.getSku());
        // Stored as Date.toString output, a different format from the created and updated columns.
        values.put(COLUMN_PURCHASE_DATE, receipt.getPurchaseDate().toString());
        values.put(COLUMN_ITEM_TYPE, receipt.getProductType().toString());
        values.put(COLUMN_RECEIPT_ID, receipt.getReceiptId());
        values.put(COLUMN_USER_ID, userId);
        values.put(COLUMN_STATUS, purchaseStatus.toString());
        // The updated column stays null until updatePurchaseStatus sets it.
        values.put(COLUMN_CREATED, nowStr);
        try {
            // insertOrThrow raises SQLException on a constraint failure, for example a null uid
            // against NOT NULL; it is reported and rethrown, so the caller's catch also sees it.
            database.insertOrThrow(TABLE_PURCHASES, null, values);
        } catch (SQLException e) {
            GoogleAnalyticsManager.sendCrashReport(e);
            Logger.w("Failed to create the purchase record");
            throw e;
        }

    }

    /**
     * Construct Purchase object with cursor information.
     */
    private Purchase cursorToPurchase(final Cursor cursor) {
        final Purchase purchase = new Purchase();
        purchase.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
        purchase.setUid(cursor.getString(cursor.getColumnIndex(COLUMN_UID)));
        purchase.setSku(cursor.getString(cursor.getColumnIndex(COLUMN_SKU)));
        purchase.setPurchaseDate(cursor.getString(cursor.getColumnIndex(COLUMN_PURCHASE_DATE)));
        purchase.setItemType(cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_TYPE)));
        purchase.setReceiptId(cursor.getString(cursor.getColumnIndex(COLUMN_RECEIPT_ID)));
        purchase.setUserId(cursor.getString(cursor.getColumnIndex(COLUMN_USER_ID)));

        PurchaseStatus purchaseStatus = null;
        try {
            // valueOf throws on null or on text that isn't an exact enum name, so "PAID" maps to
            // PAID but "paid" becomes UNKNOWN.
            purchaseStatus = PurchaseStatus.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS)));
            purchase.setStatus(purchaseStatus);
        } catch (Exception e) {
            purchase.setStatus(PurchaseStatus.UNKNOWN);
            GoogleAnalyticsManager.sendCrashReport(e);
        }

        purchase.setCreated(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED)));
        purchase.setUpdated(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED)));

        return purchase;
    }

    /**
     * Find purchase record using given receipt id and user id.
     */
    public final Purchase findByReceiptId(String receiptId, String userId) {
        Logger.d("findByReceiptId: receiptId (" + receiptId + 
                "), userId (" + userId + ")");
        // Filters on receipt id only; the user id is checked after the row is mapped.
        String whereClause = COLUMN_RECEIPT_ID + " = ?";
        String[] whereArgs = new String[]{receiptId};
        final Cursor cursor = database.query(TABLE_PURCHASES,
                allColumns, whereClause, whereArgs, null, null, null);
        cursor.moveToFirst();
        // With no rows moveToFirst returns false and the cursor counts as after last, which is how
        // an empty result is detected.
        if (cursor.isAfterLast()) {
            Logger.d("getPurchaseRecord: no record " +
                    "found for receipt id (" + receiptId + ")");
            cursor.close();
            return null;
        }

        // If several rows share the receipt id, only the first one returned is used.
        final Purchase purchase = cursorToPurchase(cursor);
        cursor.close();
        // A row for another user gives null, the same as no row. The compare ignores case, so
        // stored "AbC" matches "abc"; a null userId argument never matches.
        if (purchase.getUserId() == null || !purchase.getUserId().equalsIgnoreCase(userId)) {
            Logger.d("getPurchaseRecord: user id not " +
                    "match, receipt id (" + receiptId + "), userId (" + userId + ")");
            return null;
        }
        Logger.d("getPurchaseRecord: record " +
                "found for receipt id (" + receiptId + ")");
        return purchase;
    }

    /**
     * Get all purchase records.
     */
    public final List<Purchase> findAll() {
        final List<Purchase> purchases = new ArrayList<Purchase>();

        final Cursor cursor = database.query(TABLE_PURCHASES,
                allColumns, null, null, null, null, null);

        // The cursor starts before the first row, so moveToNext visits each row once; an empty
        // table gives an empty list.
        while (cursor.moveToNext()) {
            final Purchase purchase = cursorToPurchase(cursor);
            purchases.add(purchase);
        }
        // make sure to close the cursor
        cursor.close();
        return purchases;
    }

    /**
     * @return All purchase records by Status.
     */
    public final List<Purchase> findAllByStatus(PurchaseStatus status) {
        final List<Purchase> purchases = new ArrayList<Purchase>();

        final Cursor cursor = database.query(TABLE_PURCHASES,
                allColumns, COLUMN_STATUS + " = ?", new String[]{status.toString()}, null, null, null);

        while (cursor.moveToNext()) {
            final Purchase purchase = cursorToPurchase(cursor);
            purchases.add(purchase);
        }
        // make sure to close the cursor
        cursor.close();
        return purchases;
    }

    /**
     * Delete all records from table.
     *
     * @return number of deleted rows
     */
    public final int deleteAll() {
        return database.delete(TABLE_PURCHASES, null, null);
    }

    /**
     * Update purchase record with new status.
     * If currentStatus is not null, it is used as an extra filter.
     *
     * @return true if at least one row was updated
     */
    public boolean updatePurchaseStatus(String receiptId, PurchaseStatus currentStatus, PurchaseStatus status) {
        Logger.d("updatePurchaseStatus: receiptId (" + receiptId + "), status:(" + currentStatus + "->" + status + ")");

        String whereClause = COLUMN_RECEIPT_ID + " = ?";
        String[] whereArgs = {receiptId};
        // With a current status the update applies only to rows still in it, so (r, PAID,
        // FULFILLED) on a row already FULFILLED changes 0 rows and returns false; null matches any
        // status.
        if (currentStatus != null) {
            whereClause += " and " + COLUMN_STATUS + " = ?";
            whereArgs = new String[]{receiptId, currentStatus.toString()};
        }

        Date now = new Date();
        String nowStr = DateFormat.getDateTimeInstance().format(now);
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status.toString());
        values.put(COLUMN_UPDATED, nowStr);

        // Every row with this receipt id that passes the filter is changed, and the count of
        // changed rows is returned.
        int updated = database.update(TABLE_PURCHASES, values, whereClause, whereArgs);
        Logger.d("updatePurchaseStatus: updated " + updated);
        return (updated > 0);
    }

    /**
     * Local SQLite helper.
     *
     */
    private class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(final Context context) {
            // A null factory uses the default cursor factory.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase database) {
            createTables(database);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                              final int newVersion) {

            // onUpgrade is only called when the stored version differs, so each upgrade drops the
            // table and recreates it empty.
            if (oldVersion != DATABASE_VERSION) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASES);
                createTables(db);
            }
        }

        private void createTables(final SQLiteDatabase database) {
            // _id as INTEGER PRIMARY KEY gets its value from SQLite when an insert omits it; every
            // other column except created and updated must be non-null.
            final String createTableStatement = "CREATE TABLE "
                    + TABLE_PURCHASES + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY NOT NULL, "
                    + COLUMN_UID + " TEXT NOT NULL, "
                    + COLUMN_SKU + " TEXT NOT NULL, "
                    + COLUMN_PURCHASE_DATE + " TEXT NOT NULL, "
                    + COLUMN_ITEM_TYPE + " TEXT NOT NULL, "
                    + COLUMN_RECEIPT_ID + " TEXT NOT NULL, "
                    + COLUMN_USER_ID + " TEXT NOT NULL, "
                    + COLUMN_STATUS + " TEXT NOT NULL, "
                    + COLUMN_CREATED + " TEXT, "
                    + COLUMN_UPDATED + " TEXT"
                    + ")";

            database.execSQL(createTableStatement);

        }
    }
}
