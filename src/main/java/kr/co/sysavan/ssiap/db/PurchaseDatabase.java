/*
 * Keeps in-app purchase records in a local SQLite database with two tables. The history table
 * holds one row per order, keyed by order id. The purchased table holds, for each product, how
 * many of its history rows are in PURCHASED state. The constructor opens a writable database
 * through the nested SQLiteOpenHelper, which either creates both tables or adds newer columns on
 * upgrade. insertOrder and deleteOrder change one history row and then recount that product's
 * PURCHASED rows to rewrite or remove its purchased row, so the counts follow history when orders
 * change through those two methods.
 */
package kr.co.sysavan.ssiap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.billing.Consts;
import kr.co.sysavan.sspatcher.Logger;

public final class PurchaseDatabase extends DatabaseBase {
    public static final Companion Companion = new Companion();
    private static final String TAG = "DBForGoogleV3";
    private static final String DATABASE_NAME = "ssiapforgoogle.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases: version 2 added
     * marketPayload, and version 3 added signature.
     */
    private static final int DATABASE_VERSION = 3;
    public static final String HISTORY_ORDER_ID_COL = "_id";
    public static final String HISTORY_STATE_COL = "state";
    public static final String HISTORY_PRODUCT_ID_COL = "productId";
    public static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    public static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    public static final String HISTORY_MARKET_PAYLOAD_COL = "marketPayload";
    public static final String HISTORY_SIGNATURE_COL = "signature";
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    /**
     * Readers fetch by position, so this order matters: 0 order id, 1 product id, 2 state, 4
     * developer payload, 5 market payload, 6 signature. Reordering it breaks
     * getPurchasedHistoryList and both recount loops.
     */
    private static final String[] HISTORY_COLUMNS = {HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL, HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL, HISTORY_MARKET_PAYLOAD_COL, HISTORY_SIGNATURE_COL};
    public static final String PURCHASED_PRODUCT_ID_COL = "_id";
    public static final String PURCHASED_QUANTITY_COL = "quantity";
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    private static final String[] PURCHASED_COLUMNS = {PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL};
    private final SQLiteDatabase database;
    private final DatabaseHelper helper;

    /**
     * Opens the database right away, so any table creation or upgrade runs here on the caller's
     * thread. The handle lives as long as this object and is released only in finalize.
     */
    public PurchaseDatabase(Context context) {
        super();
        this.helper = new DatabaseHelper(context);
        SQLiteDatabase writableDatabase = this.helper.getWritableDatabase();
        this.database = writableDatabase;
    }

    private final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, PurchaseDatabase.DATABASE_NAME, (SQLiteDatabase.CursorFactory) null, PurchaseDatabase.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String str;
            // Each step checks oldVersion on its own, so a version-1 database runs both ALTERs in
            // order: 1 to 3 adds marketPayload, then signature. A version-2 database adds only
            // signature. The '' defaults give old rows empty strings in the new columns.
            if (oldVersion < 2) {
                String format = String.format(Locale.US, "db upgrade %d->%d", Arrays.copyOf(new Object[]{Integer.valueOf(oldVersion), 2}, 2));
                str = format;
                Logger.debug(PurchaseDatabase.TAG, str);
                db.execSQL("ALTER TABLE " + "history" + " ADD COLUMN " + PurchaseDatabase.HISTORY_MARKET_PAYLOAD_COL + " TEXT DEFAULT '' ");
            }
            // The log here reads oldVersion to 3, even when the first step already moved a
            // version-1 database to 2.
            if (oldVersion < PurchaseDatabase.DATABASE_VERSION) {
                String format2 = String.format(Locale.US, "db upgrade %d->%d", Arrays.copyOf(new Object[]{Integer.valueOf(oldVersion), Integer.valueOf(PurchaseDatabase.DATABASE_VERSION)}, 2));
                str = format2;
                Logger.debug(PurchaseDatabase.TAG, str);
                db.execSQL("ALTER TABLE " + "history" + " ADD COLUMN " + PurchaseDatabase.HISTORY_SIGNATURE_COL + " TEXT DEFAULT '' ");
            }
        }

        private final void createTables(SQLiteDatabase database) {
            // New installs get the current schema directly, including both columns that onUpgrade
            // adds, so onUpgrade never touches tables made here.
            database.execSQL("CREATE TABLE history(" + PurchaseDatabase.HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, " + PurchaseDatabase.HISTORY_STATE_COL + " INTEGER, " + PurchaseDatabase.HISTORY_PRODUCT_ID_COL + " TEXT, " + PurchaseDatabase.HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, " + PurchaseDatabase.HISTORY_MARKET_PAYLOAD_COL + " TEXT DEFAULT '', " + PurchaseDatabase.HISTORY_SIGNATURE_COL + " TEXT DEFAULT '', " + PurchaseDatabase.HISTORY_PURCHASE_TIME_COL + " INTEGER)");
            database.execSQL("CREATE TABLE purchased(" + PurchaseDatabase.PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, " + PurchaseDatabase.PURCHASED_QUANTITY_COL + " INTEGER)");
        }
    }

    @Override
    public Collection<PurchaseManager.PurchasedHistoryItem> getPurchasedHistoryList() {
        ArrayList list = new ArrayList();
        Cursor cursor = this.database.query("history", HISTORY_COLUMNS, (String) null, (String[]) null, (String) null, (String) null, (String) null);
        while (cursor.moveToNext()) {
            // Only rows whose stored ordinal maps to PURCHASED are returned; rows in other states
            // stay in the table but are skipped.
            if (Consts.PurchaseState.fromIndex(cursor.getInt(2)) == Consts.PurchaseState.PURCHASED) {
                String orderId = cursor.getString(0);
                String productId = cursor.getString(1);
                String developerPayload = cursor.getString(4);
                String marketPayload = cursor.getString(5);
                String signature = cursor.getString(6);
                list.add(new PurchaseManager.PurchasedHistoryItem(orderId, productId, developerPayload, marketPayload, signature));
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Deletes the order's history row first, then counts the product's remaining PURCHASED rows.
     * For example, three purchased orders with one deleted leaves quantity 2; deleting the last
     * one removes the purchased row, because updatePurchase deletes on zero. Being synchronized
     * with insertOrder keeps recounts on one instance from interleaving.
     */
    public synchronized void deleteOrder(String orderId, String productId) {
        deleteHistory(orderId);
        Cursor cursor = this.database.query("history", HISTORY_COLUMNS, "productId=?", new String[]{productId}, (String) null, (String) null, (String) null, (String) null);
        if (cursor != null) {
            int count = 0;
            try {
                // recount the remaining purchased orders of this product
                while (cursor.moveToNext()) {
                    int state = cursor.getInt(2);
                    if (Consts.PurchaseState.fromIndex(state) == Consts.PurchaseState.PURCHASED) {
                        count++;
                    }
                }
                updatePurchase(productId, count);
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public void updateDeveloperPayload(PurchaseManager.PurchasedHistoryItem item) {
        ContentValues values = new ContentValues();
        values.put(HISTORY_DEVELOPER_PAYLOAD_COL, item.getDeveloperPayload());
        // Only the developer payload of the row matching the item's order id changes; if no row
        // matches, nothing is written.
        this.database.update("history", values, HISTORY_ORDER_ID_COL + "=?", new String[]{item.getOrderId()});
    }

    /**
     * Does nothing; the database stays open until finalize closes the helper.
     */
    @Override
    public void close() {
    }

    @Override
    public Collection<PurchaseManager.PurchasedStoreItem> getPurchasedItemList() {
        ArrayList list = new ArrayList();
        Cursor cursor = queryPurchasedItems();
        while (cursor.moveToNext()) {
            String productId = cursor.getString(0);
            // Quantity comes from the purchased table. The date is DatabaseBase.Clock's default
            // date, because the purchased table stores no time.
            list.add(new PurchaseManager.PurchasedStoreItem(productId, cursor.getInt(1), DatabaseBase.Clock.getDefaultDate()));
        }
        cursor.close();
        return list;
    }

    private final void insertHistory(String orderId, String productId, Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload, String marketPayload, String signature) {
        ContentValues values = new ContentValues();
        values.put(HISTORY_ORDER_ID_COL, orderId);
        values.put(HISTORY_PRODUCT_ID_COL, productId);
        // State is stored as the enum ordinal and read back with fromIndex, so reordering the
        // PurchaseState constants changes how existing rows are read.
        values.put(HISTORY_STATE_COL, Integer.valueOf(purchaseState.ordinal()));
        values.put(HISTORY_PURCHASE_TIME_COL, Long.valueOf(purchaseTime));
        values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
        values.put(HISTORY_MARKET_PAYLOAD_COL, marketPayload);
        values.put(HISTORY_SIGNATURE_COL, signature);
        // replace inserts a new row or overwrites the one with the same order id. Re-sending an
        // order updates its state instead of adding a duplicate, so the counts stay per distinct
        // order.
        this.database.replace("history", (String) null, values);
    }

    private final void deleteHistory(String orderId) {
        this.database.delete("history", "_id=?", new String[]{orderId});
    }

    private final Cursor queryPurchasedItems() {
        Cursor query = this.database.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, (String) null, (String[]) null, (String) null, (String) null, (String) null);
        return query;
    }

    // A quantity of zero removes the product from the purchased table.
    private final void updatePurchase(String productId, int quantity) {
        if (quantity == 0) {
            this.database.delete(PURCHASED_ITEMS_TABLE_NAME, "_id=?", new String[]{productId});
            return;
        }
        ContentValues values = new ContentValues();
        values.put(PURCHASED_PRODUCT_ID_COL, productId);
        values.put(PURCHASED_QUANTITY_COL, Integer.valueOf(quantity));
        // replace stores the fresh recount as the quantity; it does not add to the old value.
        this.database.replace(PURCHASED_ITEMS_TABLE_NAME, (String) null, values);
    }

    /**
     * Writes or replaces the order, then recounts the product's PURCHASED history rows and stores
     * and returns that count. For example, two earlier purchased orders plus a new PURCHASED one
     * returns 3; re-inserting an existing order with another state lowers the count. If the
     * recount throws, the exception is swallowed and the method returns whatever was counted so
     * far.
     */
    public synchronized int insertOrder(String orderId, String productId, Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload, String marketPayload, String signature) {
        insertHistory(orderId, productId, purchaseState, purchaseTime, developerPayload, marketPayload, signature);
        Cursor cursor = this.database.query("history", HISTORY_COLUMNS, "productId=?", new String[]{productId}, (String) null, (String) null, (String) null, (String) null);
        int count = 0;
        if (cursor != null) {
            try {
                // recount the purchased orders of this product
                while (cursor.moveToNext()) {
                    int state = cursor.getInt(2);
                    if (Consts.PurchaseState.fromIndex(state) == Consts.PurchaseState.PURCHASED) {
                        count++;
                    }
                }
                updatePurchase(productId, count);
            } catch (Exception ignored) {
            } finally {
                cursor.close();
            }
            return count;
        }
        // Reached only when the query returns no cursor; the purchased table is left unchanged.
        return 0;
    }

    /**
     * Empties both tables; the schema and database version are kept.
     */
    public final void deleteAll() {
        this.database.delete("history", (String) null, (String[]) null);
        this.database.delete(PURCHASED_ITEMS_TABLE_NAME, (String) null, (String[]) null);
    }

    @Override
    public ArrayList<PurchaseManager.UnconsumedPurchasedItem> getUnconsumedPurchaseItem() {
        ArrayList arrayList = new ArrayList();
        // Built on getPurchasedHistoryList, so only orders in PURCHASED state are considered.
        Iterator<PurchaseManager.PurchasedHistoryItem> iter = getPurchasedHistoryList().iterator();
        while (iter.hasNext()) {
            PurchaseManager.PurchasedHistoryItem historyItem = iter.next();
            PurchaseManager.CatalogItem item = PurchaseManager.ProductCatalog.getInstance().getItem(historyItem.getProductId());
            // A product missing from the catalog gives null and is skipped, as is any catalog item
            // whose type is not COUNTABLE_ITEM.
            if (item != null && item.getItemType() == PurchaseManager.ItemType.COUNTABLE_ITEM) {
                arrayList.add(new PurchaseManager.UnconsumedPurchasedItem(historyItem));
            }
        }
        return arrayList;
    }

    @Override
    protected final void finalize() {
        // Closing the helper here is the only place the database opened in the constructor is
        // released.
        this.helper.close();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
