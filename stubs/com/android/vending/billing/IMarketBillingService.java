/*
 * Stand-in for the Android Market's in-app billing service interface (a billing host, not rebuilt
 * here). The real one is AIDL; this one serves an in-process binder only, with no marshalling.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMarketBillingService asInterface(IBinder obj)
        {
            // A binder from another process gives null here, and a null binder throws, unlike an
            // AIDL-generated Stub, which returns a proxy or null.
            return (IMarketBillingService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
