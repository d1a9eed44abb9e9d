/*
 * Declares the remote billing calls this app can make over the bound service. Each takes an API
 * version and the calling package name, and throws RemoteException when the call across processes
 * fails.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IInAppBillingService extends IInterface {
   /**
    * Returns a response code where 0 means supported. BillingServiceConnection calls it with
    * version 3 or 5 and type "inapp" or "subs".
    */
   int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
   
   Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
   
   Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
   
   Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
   
   Bundle getBuyIntentForSkus(int apiVersion, String packageName, List skus, String type, String developerPayload, String developerPayload2) throws RemoteException;
   
   int consumePurchase(int apiVersion, String packageName, String developerPayload) throws RemoteException;
   
   int validatePurchase(int apiVersion, String packageName, String developerPayload) throws RemoteException;
}
