/*
 * Local record of owned store items: updatePurchase writes what the store reports, and isOwned
 * answers from it, so ownership is known without asking the store again.
 */
package com.dalvera.poikilia.billing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The items the store reported as bought, in the private database "purchase.db". A row per
 * owned item; a cancelled or refunded order removes it.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final String TABLE = "purchased";

	private final SQLiteDatabase mDb;

	/** Opens the database through the context, so an activity that routes names gets the call. */
	public PurchaseDatabase(Context context) {
		mDb = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		// Runs on every open; IF NOT EXISTS makes it a no-op once the table exists.
		mDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (item_id TEXT PRIMARY KEY, purchase_time INTEGER)");
	}

	/** A free tour has no product id and is never owned. */
	public boolean isOwned(String productId) {
		if (productId == null) {
			return false;
		}
		Cursor c = mDb.rawQuery("SELECT 1 FROM " + TABLE + " WHERE item_id = ?", new String[] { productId });
		try {
			// True when at least one row matches.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public void updatePurchase(String productId, Consts.PurchaseState state, long purchaseTime) {
		if (state == Consts.PurchaseState.PURCHASED) {
			// INSERT OR REPLACE keeps one row per item, so a repeated purchase only updates its
			// time.
			mDb.execSQL("INSERT OR REPLACE INTO " + TABLE + " (item_id, purchase_time) VALUES (?, ?)",
					new Object[] { productId, purchaseTime });
		} else {
			// Deleting an item that has no row changes nothing.
			mDb.delete(TABLE, "item_id = ?", new String[] { productId });
		}
	}

	public void close() {
		// Queries fail after close, so close only once the owner is done with it.
		mDb.close();
	}
}
