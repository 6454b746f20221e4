/*
 * Stand-in for the store app's in-app billing interface, com.android.vending.billing.IMarketBillingService
 * (an AIDL interface shipped only with the store app). Same shape as the generated code, in-process only:
 * asInterface() answers with the local binder, there is no proxy for another process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	/**
	 * Has no onTransact here, unlike the store's Stub, which unpacks Binder transactions into
	 * sendBillingRequest calls.
	 */
	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder obj) {
			return obj == null ? null : (IMarketBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
