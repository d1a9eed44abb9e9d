/*
 * Tracks whether the full version is owned and starts billing setup. The constructor reads the
 * cached premium flag, hides the given view and retitles the trial preference when the flag is
 * set, then binds the Play billing service through a new IabHelper. SetupResultHandler records
 * billingReady or lastError. The purchase and inventory listeners made here go to the helper
 * through BuyClickListener and SetupResultHandler. isPremium is static, so every instance and the
 * click handlers share one value.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import dualsimselector.android.era19.com.dualsimselector.R;

import java.util.Date;
import java.util.List;

public final class PremiumManager {
  /**
   * A boxed Boolean that stays null until the first PremiumManager is built. getTrialDaysLeft,
   * SettingsFragment and BuyClickListener unbox it, so they need that constructor to have run
   * first.
   */
  public static Boolean isPremium;
  
  Context context;
  
  View view;
  
  SharedPreferences prefs;
  
  int titleResId;
  
  int buyResId;
  
  InventoryListener purchaseListener;
  
  QueryInventoryListener inventoryCallback;
  
  String lastError;
  
  boolean billingReady;
  
  Preference trialPreference;
  
  IabHelper helper;
  
  public PremiumManager(Context context, View view, Preference preference, int titleRes, int buyRes) {
    this.context = context;
    this.view = view;
    this.trialPreference = preference;
    this.titleResId = R.string.its_full_version;
    this.buyResId = R.string.buy_full;
    this.billingReady = false;
    this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    isPremium = this.prefs.getBoolean("IS_PREMIUM_APP_PREF", false);
    if (isPremium.booleanValue()) {
      this.view.setVisibility(View.GONE);
      if (this.trialPreference != null)
        this.trialPreference.setTitle(this.titleResId); 
    } 
    this.helper = new IabHelper(context);
    IabHelper iabHelper = this.helper;
    SetupListener setupResultHandler = new SetupResultHandler(this);
    if (iabHelper.setupDone) 
      throw new IllegalStateException("IAB helper is already set up."); 
    iabHelper.serviceConnection = new BillingServiceConnection(iabHelper, setupResultHandler);
    // The bind intent names the Play Store package explicitly. If no service resolves for it,
    // setup fails at once with code 3 and nothing is bound.
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    intent.setPackage("com.android.vending");
    List<ResolveInfo> intentServices = iabHelper.appContext.getPackageManager().queryIntentServices(intent, 0);
    if (!intentServices.isEmpty()) {
      // Connection callbacks arrive on the main thread after this constructor returns, so
      // inventoryCallback below is set by then.
      iabHelper.appContext.bindService(intent, iabHelper.serviceConnection, Context.BIND_AUTO_CREATE);
    } else {
      // This call happens synchronously, before purchaseListener and inventoryCallback are
      // assigned below. The failure branch of SetupResultHandler reads neither of them.
      setupResultHandler.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
    } 
    this.purchaseListener = new PurchaseResultHandler(this, this.context);
    this.inventoryCallback = new InventoryQueryHandler(this);
  }
  
  /**
   * The trial lasts 7 days from first install. For example, an install 9 days ago gives -2. A
   * premium user, or a failed package lookup, gets the full 7.
   */
  public static int getTrialDaysLeft(Context context) {
    int i = 7;
    if (!isPremium.booleanValue())
      try {
        long installSeconds = (context.getPackageManager().getPackageInfo(context.getPackageName(), 4096)).firstInstallTime / 1000L;
        // firstInstallTime and Date.getTime are both in milliseconds, and each is turned into
        // seconds. Integer division truncates partial days, so 47 hours since install counts as 1
        // day.
        int daysSinceInstall = (int)(((new Date()).getTime() / 1000L - installSeconds) / 3600L / 24L);
        i = 7 - daysSinceInstall;
      } catch (Exception exception) {
        exception.printStackTrace();
      }  
    return i;
  }
  
  public final void showDialog(Context context, String title, String message, int iconResId) {
    if (message == null || message.isEmpty())
      message = context.getString(R.string.internal_error); 
    // A null or empty message is replaced first, so this test never sees null. Any message
    // containing -1005 shows no dialog at all.
    if (!message.contains("-1005")) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(title)
              .setMessage(message)
              .setCancelable(false)
              .setNegativeButton("OK", new DismissClickListener(this));
      // Only -1 skips the icon. BuyClickListener passes 0, which still reaches setIcon.
      if (iconResId != -1)
        builder.setIcon(iconResId);
      builder.create().show();
    } 
  }
}
