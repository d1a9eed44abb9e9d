package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * STAND-IN for the store's in-app billing service, the store app's part and not this app's, which
 * can't be had here. A plain Binder that answers the store's billing protocol as the app's
 * BillingServiceStub sends it, unpaid: it supports the "inapp" item type only, owns nothing, and
 * its buy intent opens a purchase screen that never takes a payment. It attaches no local
 * interface, so the app talks to it through its own proxy, as on a phone.
 */
public final class InAppBillingServiceStandIn extends Binder {
    public static final String STORE_PACKAGE = "com.android.vending";
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final Context context;

    private InAppBillingServiceStandIn(Context context) {
        this.context = context;
    }

    /**
     * The host's part: makes the store's service resolve for the BIND action and has Robolectric
     * hand this binder to whoever binds it.
     */
    public static InAppBillingServiceStandIn install(Application application) throws PackageManager.NameNotFoundException {
        ComponentName name = new ComponentName(STORE_PACKAGE, STORE_PACKAGE + ".billing.InAppBillingService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(application.getPackageManager()).addIntentFilterForService(name, new IntentFilter(BIND_ACTION));
        InAppBillingServiceStandIn service = new InAppBillingServiceStandIn(application);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND_ACTION).setPackage(STORE_PACKAGE), name, service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int call = code - FIRST_CALL_TRANSACTION;
        if (call != 0 && call != 2 && call != 3) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        int apiVersion = data.readInt();
        data.readString(); // package name
        String third = data.readString();
        reply.writeNoException();
        if (call == 0) { // isBillingSupported(apiVersion, packageName, type)
            reply.writeInt(supports(apiVersion, third));
            return true;
        }
        Bundle result = new Bundle();
        if (call == 2) { // getBuyIntent(apiVersion, packageName, sku, type, developerPayload)
            String type = data.readString();
            int response = supports(apiVersion, type);
            result.putInt("RESPONSE_CODE", response);
            if (response == RESULT_OK) {
                Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                        .setPackage(STORE_PACKAGE).putExtra("ITEM_ID", third).putExtra("ITEM_TYPE", type);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } else { // getPurchases(apiVersion, packageName, type, continuationToken): nothing is owned
            int response = supports(apiVersion, third);
            result.putInt("RESPONSE_CODE", response);
            if (response == RESULT_OK) {
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            }
        }
        reply.writeInt(1);
        result.writeToParcel(reply, 0);
        return true;
    }

    private static int supports(int apiVersion, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }
}
