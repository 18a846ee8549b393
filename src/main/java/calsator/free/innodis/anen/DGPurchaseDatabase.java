/*
 * Wraps a SQLiteOpenHelper around the single purchase table. Insert and update build the same
 * five-column ContentValues. Update and the existence check match rows by DG_productId, never by
 * _id. Each call opens the database through getReadableDatabase or getWritableDatabase, and
 * QueryItems passes its arguments straight to SQLiteDatabase.query.
 */
package calsator.free.innodis.anen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchase database: one table, DG_purchased, with a row for each stored product id. _id holds
 * the order id, so it is text and not unique.
 */
public class DGPurchaseDatabase extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "DG_purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASED_TABLE_NAME = "DG_purchased";

    /**
     * Order matters to readers by index: the tests read index 2 as DG_state and 3 as DG_quantity.
     */
    public static final String[] PURCHASE_COLUMNS = {
        "_id", "DG_productId", "DG_state", "DG_quantity", "DG_max_quantity"
    };

    public DGPurchaseDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + PURCHASED_TABLE_NAME + " (_id TEXT, DG_productId TEXT, "
                + "DG_state INTEGER, DG_quantity INTEGER, DG_max_quantity INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * The cursor belongs to the caller, who must close it, as the test's row helper does.
     */
    public Cursor QueryItems(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit)
    {
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor queryAllPurchasedItems()
    {
        return QueryItems(PURCHASED_TABLE_NAME, PURCHASE_COLUMNS, null, null, null, null, null, null);
    }

    /**
     * The one place column names are set, so insert and update always write all five columns.
     */
    private ContentValues values(String orderId, String productId, int quantity, int maxQuantity, int state)
    {
        ContentValues values = new ContentValues();
        values.put("_id", orderId);
        values.put("DG_productId", productId);
        values.put("DG_state", state);
        values.put("DG_quantity", quantity);
        values.put("DG_max_quantity", maxQuantity);
        return values;
    }

    public void insertDGPurchasedItem(String orderId, String productId, int quantity, int maxQuantity, int state)
    {
        // With no unique constraint, a second insert for the same product id adds a second row
        // instead of replacing the first.
        getWritableDatabase().insert(PURCHASED_TABLE_NAME, null, values(orderId, productId, quantity, maxQuantity, state));
    }

    public void updateDGPurchasedItem(String orderId, String productId, int quantity, int maxQuantity, int state)
    {
        // Rewrites every row with that product id, including _id, which takes the order id passed
        // here.
        getWritableDatabase().update(PURCHASED_TABLE_NAME, values(orderId, productId, quantity, maxQuantity, state),
                "DG_productId=?", new String[] { productId });
    }

    public boolean ExistDGPurchasedItem(String productId)
    {
        // True for one or more matching rows, whatever their DG_state, so refunded rows with
        // quantity 0 still count.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), PURCHASED_TABLE_NAME, "DG_productId=?", new String[] { productId }) > 0;
    }
}
