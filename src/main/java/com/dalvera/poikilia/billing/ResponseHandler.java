/*
 * Relays the billing service's answers to whichever PurchaseObserver is registered, and drops them
 * when none is. Every method that reads or sets sPurchaseObserver holds the ResponseHandler class
 * lock, so register, unregister and the callbacks never interleave. purchaseResponse stores the
 * purchase before it takes that lock.
 */
package com.dalvera.poikilia.billing;

import android.content.Context;

/**
 * Passes the store's answers from BillingService to the registered PurchaseObserver. A bought,
 * cancelled or refunded order is written to the purchase database first, so ownership holds even
 * when no observer is registered.
 */
public class ResponseHandler {
	/**
	 * The single observer; register replaces any earlier one.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Only the registered observer can clear itself, so a late unregister from an older
		// observer leaves a newer one in place.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	static void purchaseResponse(Context context, Consts.PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		// The database write runs outside the lock, so a slow write never blocks register or the
		// other callbacks. The observer is then told with a quantity of 1.
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.updatePurchase(productId, purchaseState, purchaseTime);
		db.close();
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
			}
		}
	}

	static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
		}
	}
}
