/*
 * Client of the store's in-app billing service, version 1. Each public request method builds a
 * BillingRequest and calls runRequest, which sends it at once when bound, or queues it and binds;
 * onServiceConnected then drains the queue. run sends the bundle and then either keeps the request
 * in mSentRequests under its id until a RESPONSE_CODE broadcast arrives, or reports the code at
 * once. The queue, the sent map and the receiver are only touched while holding the service's own
 * lock.
 */
package com.dalvera.poikilia.billing;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the store's in-app billing service. Used as a plain object: setContext() gives it the
 * context it binds from; each request binds to the store when needed and is sent once bound. The
 * store answers a request at once (its RESPONSE_CODE), and a sent request later by broadcast:
 * RESPONSE_CODE with the request id, and PURCHASE_STATE_CHANGED with the orders. Every answer
 * goes to ResponseHandler.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	/**
	 * Null until bound, and again after a disconnect or a failed call; runRequest reads it to
	 * choose between sending and queueing.
	 */
	private IMarketBillingService mService;
	/**
	 * Requests waiting for the bind; drained in onServiceConnected.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Requests the store accepted, keyed by request id, until their RESPONSE_CODE broadcast
	 * arrives.
	 */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	/**
	 * Registered at the first successful bind and dropped in unbind.
	 */
	private BroadcastReceiver mReceiver;

	abstract class BillingRequest {
		/**
		 * Sends the request now when bound, else queues it and binds. Returns false when the store
		 * can't be bound.
		 */
		boolean runRequest() {
			synchronized (BillingService.this) {
				if (mService != null) {
					run();
					return true;
				}
				// Queued under the lock so onServiceConnected, which takes the same lock, can't
				// drain the queue between the check and the add.
				mPendingRequests.add(this);
			}
			if (bindToMarketBillingService()) {
				return true;
			}
			synchronized (BillingService.this) {
				// If binding fails, the request leaves the queue again, so nothing runs it later.
				mPendingRequests.remove(this);
			}
			return false;
		}

		/** A request the store accepts waits for its answer by broadcast; any other code is the answer. */
		void run() {
			// run always holds the service lock, because runRequest and onServiceConnected call it
			// inside synchronized code; that lock guards mSentRequests.
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, getMethod());
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			addParams(request);
			Consts.ResponseCode code = Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE;
			long requestId = -1;
			if (mService != null) {
				try {
					Bundle response = mService.sendBillingRequest(request);
					code = Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
					// A response without REQUEST_ID yields -1, so its code is final;
					// CHECK_BILLING_SUPPORTED answered with RESULT_OK this way reports billing as
					// supported at once.
					requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
				} catch (RemoteException e) {
					Log.w(TAG, "The billing service is gone", e);
					mService = null;
				}
			}
			// Example: REQUEST_PURCHASE answered with RESULT_OK and id 42 waits in mSentRequests
			// under 42, while RESULT_BILLING_UNAVAILABLE goes straight to responseCodeReceived.
			if (code == Consts.ResponseCode.RESULT_OK && requestId >= 0) {
				mSentRequests.put(requestId, this);
			} else {
				responseCodeReceived(code);
			}
		}

		abstract String getMethod();

		/**
		 * Only requests with parameters beyond method, version and package override this.
		 */
		void addParams(Bundle request) {
		}

		abstract void responseCodeReceived(Consts.ResponseCode responseCode);
	}

	class CheckBillingSupported extends BillingRequest {
		String getMethod() {
			return "CHECK_BILLING_SUPPORTED";
		}

		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		String getMethod() {
			return "REQUEST_PURCHASE";
		}

		void addParams(Bundle request) {
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			// The payload key is left out when there is no payload.
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
		}

		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		String getMethod() {
			return "RESTORE_TRANSACTIONS";
		}

		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/** Receives the store's later answers while bound. */
	private class StoreReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
				BillingRequest request;
				synchronized (BillingService.this) {
					// A missing id gives -1, which is never a key, so that broadcast is dropped.
					request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
				}
				if (request != null) {
					// A missing code counts as RESULT_ERROR.
					request.responseCodeReceived(Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
							Consts.ResponseCode.RESULT_ERROR.ordinal())));
				}
			} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
				purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
			}
		}
	}

	/** The data holds {"orders":[{"productId", "purchaseState", "purchaseTime", "developerPayload"}, ...]}. */
	private void purchaseStateChanged(String data) {
		try {
			// Malformed JSON or a missing key stops at that order; the orders before it have
			// already been reported.
			JSONArray orders = new JSONObject(data).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// purchaseTime is 0 when absent; the payload is null unless its key is present.
				ResponseHandler.purchaseResponse(this, Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optLong("purchaseTime"),
						order.has("developerPayload") ? order.getString("developerPayload") : null);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Unreadable purchase data: " + data, e);
		}
	}

	/** Gives the service the context it binds and receives from (the tab activity). */
	public void setContext(Context context) {
		// Must come before any request, since getPackageName, bindService and registerReceiver all
		// go through this context; ContextWrapper accepts a base context only once.
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No client binds to this service; it is used as a plain object.
		return null;
	}

	private boolean bindToMarketBillingService() {
		try {
			// setPackage limits the intent to the store's package.
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
			if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
				synchronized (this) {
					// Registered once, and only after a successful bind.
					if (mReceiver == null) {
						mReceiver = new StoreReceiver();
						IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
						filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
						registerReceiver(mReceiver, filter);
					}
				}
				return true;
			}
		} catch (SecurityException e) {
			Log.e(TAG, "Binding to the billing service not allowed", e);
		}
		return false;
	}

	/** Sends the queued requests; without a usable store each gets RESULT_SERVICE_UNAVAILABLE. */
	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		while ((request = mPendingRequests.poll()) != null) {
			request.run();
		}
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		// Later requests queue up and bind again through runRequest.
		mService = null;
	}

	public boolean checkBillingSupported() {
		// The answer reaches ResponseHandler.checkBillingSupportedResponse, which gets true only
		// for RESULT_OK.
		return new CheckBillingSupported().runRequest();
	}

	/** False when the store can't be reached; the answer comes to the PurchaseObserver. */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		// Returns false only when the store can't be bound.
		return new RestoreTransactions().runRequest();
	}

	public void unbind() {
		synchronized (this) {
			if (mReceiver != null) {
				unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		}
		// Call only after a request has bound the service, because unbindService throws
		// IllegalArgumentException for a connection that was never bound; requests still in
		// mSentRequests get no answer after this.
		unbindService(this);
	}
}
