/*
 * Proxies the store's in-app billing calls over an IBinder by packing each call into a Parcel.
 * asInterface returns the interface attached to the binder when there is one, and otherwise wraps
 * the binder in this class. Each forwarding call first writes a shared header through request
 * (interface token, API version, package name, one more string) and then adds its own fields. It
 * sends the parcel with a transaction code counted up from FIRST_CALL_TRANSACTION:
 * isBillingSupported +0, getSkuDetails +1, getBuyIntent +2, getPurchases +3. It rethrows any
 * exception the service wrote into the reply, unpacks the reply, and recycles both parcels in
 * finally. The remaining three methods throw RemoteException without touching the binder.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Client side of the store's billing service: each call goes through the service's binder in the
 * AIDL way.
 */
public final class BillingServiceStub implements IInAppBillingService {
    /**
     * The same string serves as the interface token written at the head of every request and as
     * the key for queryLocalInterface, so a binder with an interface attached under it is answered
     * without any parcels.
     */
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    private final IBinder remote;

    private BillingServiceStub(IBinder remote) {
        this.remote = remote;
    }

    /**
     * Returns the service's own local interface where it has one, else a proxy over the binder.
     */
    public static IInAppBillingService asInterface(IBinder binder) {
        // A null binder gives null rather than a proxy, so callers must check the result.
        if (binder == null) {
            return null;
        }
        // When the binder lives in this process with the interface attached, that object is
        // returned directly and no marshalling happens.
        Object local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof IInAppBillingService) {
            return (IInAppBillingService) local;
        }
        return new BillingServiceStub(binder);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
        Parcel data = request(apiVersion, packageName, type);
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make this a blocking two-way call: transact returns only once the reply
            // parcel has been filled.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // readException comes before readInt because the service writes an exception header
            // first, and a remote failure is rethrown here as an exception.
            reply.readException();
            return reply.readInt();
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact or
            // readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        Parcel data = request(apiVersion, packageName, type);
        // The SKU bundle follows the shared header, preceded by its presence flag.
        writeBundle(data, skusBundle);
        return bundleCall(IBinder.FIRST_CALL_TRANSACTION + 1, data);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        // For this call the third header slot carries the sku, and type and payload follow it, so
        // the field order differs from the other calls.
        Parcel data = request(apiVersion, packageName, sku);
        data.writeString(type);
        data.writeString(developerPayload);
        return bundleCall(IBinder.FIRST_CALL_TRANSACTION + 2, data);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        Parcel data = request(apiVersion, packageName, type);
        data.writeString(continuationToken);
        return bundleCall(IBinder.FIRST_CALL_TRANSACTION + 3, data);
    }

    @Override
    public Bundle getBuyIntentForSkus(int apiVersion, String packageName, List skus, String type, String developerPayload, String developerPayload2) throws RemoteException {
        throw new RemoteException("getBuyIntentForSkus is not supported");
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String developerPayload) throws RemoteException {
        throw new RemoteException("consumePurchase is not supported");
    }

    @Override
    public int validatePurchase(int apiVersion, String packageName, String developerPayload) throws RemoteException {
        throw new RemoteException("validatePurchase is not supported");
    }

    /**
     * The third string is the item type for most calls but the sku for getBuyIntent.
     */
    private static Parcel request(int apiVersion, String packageName, String third) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeInt(apiVersion);
        data.writeString(packageName);
        data.writeString(third);
        return data;
    }

    /**
     * A leading int of 1 or 0 marks whether a bundle follows, the same convention bundleCall reads
     * back from the reply.
     */
    private static void writeBundle(Parcel data, Bundle bundle) {
        if (bundle != null) {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
        } else {
            data.writeInt(0);
        }
    }

    private Bundle bundleCall(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            // A nonzero flag means a Bundle follows in the reply, and zero yields null.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            // bundleCall recycles the request parcel it was given, so callers must not use data
            // again after passing it in.
            data.recycle();
        }
    }
}
