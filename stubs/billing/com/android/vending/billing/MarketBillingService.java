/*
 * Stand-in for the store app's in-app billing service (what an app binds with the action
 * "com.android.vending.billing.MarketBillingService.BIND" in package com.android.vending), which runs
 * only inside the store app and can't be had here.
 *
 * It answers as the store does for a user who pays for nothing: billing is supported, a restore finds
 * only what was bought from this stand-in (nothing, unless a test paid), and a purchase request ends
 * unpaid (cancelled at the checkout). Nothing in the app can change that: only a test's own call to
 * payNextPurchase() makes the next purchase request end paid. setBillingAvailable(false) makes it
 * report billing unavailable, as the store does where in-app billing isn't offered.
 * Answers sent later go out as the store's broadcasts to the asking package: RESPONSE_CODE (request_id,
 * response_code) and PURCHASE_STATE_CHANGED (inapp_signed_data: {"orders":[...]}).
 *
 * A run registers it as the service behind bindIntent(); under Robolectric:
 *   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(MarketBillingService.bindIntent(),
 *       MarketBillingService.COMPONENT, new MarketBillingService(app));
 * A new instance starts unpaid and available, with nothing bought.
 */
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MarketBillingService extends IMarketBillingService.Stub {
	public static final ComponentName COMPONENT = new ComponentName("com.android.vending",
			"com.android.vending.billing.MarketBillingService");
	public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	// Codes of the billing protocol
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_DEVELOPER_ERROR = 5;
	static final int PURCHASED = 0;

	private static boolean sPayNext;
	private static boolean sAvailable;

	private final Context mContext;
	private final List<String> mBought = new ArrayList<String>();
	private long mLastRequestId;

	public MarketBillingService(Context context) {
		mContext = context;
		sPayNext = false;
		sAvailable = true;
	}

	public static Intent bindIntent() {
		return new Intent(BIND_ACTION).setPackage(COMPONENT.getPackageName());
	}

	/** For tests only: the next purchase request ends paid. */
	public static void payNextPurchase() {
		sPayNext = true;
	}

	public static void setBillingAvailable(boolean available) {
		sAvailable = available;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String pkg = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		int code = RESULT_OK;
		if (!sAvailable || request.getInt("API_VERSION") != 1) {
			code = RESULT_BILLING_UNAVAILABLE;
		} else if ("REQUEST_PURCHASE".equals(method) && request.getString("ITEM_ID") != null) {
			String item = request.getString("ITEM_ID");
			boolean paid = sPayNext;
			sPayNext = false;
			// No PURCHASE_INTENT is put in the response, unlike the store, which returns one for
			// the app to start its checkout; here the outcome is broadcast at once.
			response.putLong("REQUEST_ID", ++mLastRequestId);
			sendResponseCode(pkg, mLastRequestId, paid ? RESULT_OK : RESULT_USER_CANCELED);
			if (paid) {
				mBought.add(item);
				sendOrders(pkg, List.of(item), request.getString("DEVELOPER_PAYLOAD"));
			}
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			response.putLong("REQUEST_ID", ++mLastRequestId);
			if (!mBought.isEmpty()) {
				sendOrders(pkg, mBought, null);
			}
			sendResponseCode(pkg, mLastRequestId, RESULT_OK);
		} else if (!"CHECK_BILLING_SUPPORTED".equals(method)) {
			code = RESULT_DEVELOPER_ERROR;
		}
		response.putInt("RESPONSE_CODE", code);
		return response;
	}

	private void sendResponseCode(String pkg, long requestId, int code) {
		mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(pkg)
				.putExtra("request_id", requestId).putExtra("response_code", code));
	}

	private void sendOrders(String pkg, List<String> items, String payload) {
		try {
			JSONArray orders = new JSONArray();
			for (String item : items) {
				JSONObject order = new JSONObject().put("packageName", pkg).put("productId", item)
						.put("purchaseState", PURCHASED).put("purchaseTime", System.currentTimeMillis());
				if (payload != null) {
					order.put("developerPayload", payload);
				}
				orders.put(order);
			}
			// Sent without the inapp_signature extra that the store sends beside the data for the
			// app to verify.
			mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(pkg)
					.putExtra("inapp_signed_data", new JSONObject().put("orders", orders).toString()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
