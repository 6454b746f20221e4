/*
 * Callback base for billing answers. ResponseHandler calls the package-private post methods from
 * whatever thread delivers an answer. Each post method posts a Runnable that calls the matching
 * abstract callback on the handler's thread, so callbacks run after the post returns, in the order
 * they were posted.
 */
package com.dalvera.poikilia.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the store's answers. ResponseHandler hands them over from any thread; each callback
 * runs on the thread of the handler given here (the UI thread of the activity).
 */
public abstract class PurchaseObserver {
	/**
	 * Every callback runs on this handler's thread, so callbacks may update views when it is the
	 * UI thread's handler.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	/** The answer to BillingService.checkBillingSupported(). */
	public abstract void onBillingSupported(boolean supported);

	/** An order changed state: bought, cancelled or refunded. */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	/** The store's answer to a purchase request; RESULT_USER_CANCELED when it ended unpaid. */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	/** The store's answer to a restore request, after the restored orders were reported. */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		// The arguments are final so the Runnable can still read them when it runs later.
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		// The request object is handed back so the observer can read its public product id and
		// payload.
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
