/*
 * Constants of the store's billing protocol, shared by BillingService and its callers; the two
 * enums map the store's integer codes back to names by ordinal.
 */
package com.dalvera.poikilia.billing;

/**
 * Names and codes of the store's in-app billing protocol (version 1): the requests sent to its
 * billing service, the keys of their bundles and the broadcasts that carry its later answers.
 */
public class Consts {

	/** Codes the store answers with; the store sends the ordinal. */
	public enum ResponseCode {
		/**
		 * Order matters: the store's code is the position here, so RESULT_OK is 0 and RESULT_ERROR
		 * is 6.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** Unknown codes count as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			// Overloads the generated valueOf(String); an int out of range, such as 9 or -1, gives
			// RESULT_ERROR instead of an exception.
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** State of an order; the store sends the ordinal. */
	public enum PurchaseState {
		/**
		 * Ordinals are the store's states: PURCHASED 0, CANCELED 1, REFUNDED 2.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** Unknown states count as CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				// Treating an unknown state as CANCELED makes PurchaseDatabase.updatePurchase
				// delete the item rather than record it.
				return CANCELED;
			}
			return values[index];
		}
	}

	/**
	 * The store's package; the bind intent is restricted to it.
	 */
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	// Broadcasts of the store
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";

	// Request bundle
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	/**
	 * BillingService always sends 1.
	 */
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

	// Response bundle
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
}
