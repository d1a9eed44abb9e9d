/*
 * Places a phone call through a chosen SIM. onHandleIntent reads a number and a slot index from
 * the starting intent, waits briefly, builds an ACTION_CALL intent for a tel: URI and lets
 * setupCallIntent attach the slot. setupCallIntent always adds two plain slot extras when a slot
 * is given. On API 22 and later it also uses reflection on TelecomManager to find the name of the
 * phone-account extra and the list of call-capable accounts, then attaches the account at the slot
 * index.
 */
package com.ixrivan.android.dss.dualsimselector;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.telecom.TelecomManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class CallService extends IntentService {
    public CallService() {
        super("CallService");
    }

    @SuppressWarnings("ResourceType")
    private static void setupCallIntent(Uri uri, Intent intent, Context context, int slot) {
        intent.setData(uri);
        // -1 means no slot, so these extras are skipped. On API 22+ the list lookup below then
        // throws on get(-1); that is caught, so no account handle is attached either.
        if(slot != -1) {
            intent.putExtra("com.android.phone.extra.slot", slot);
            intent.putExtra("simSlot", slot);
        }
        if (Build.VERSION.SDK_INT >= 22) {
            String simExtraNameType = null;
            TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
            //get name of extra
            try {
                Field[] declaredFields = telecomManager.getClass().getDeclaredFields();
                for (Field field : declaredFields) {
                    // Matches any declared field whose name contains this text and uses its value
                    // as the extra's key. If nothing matches or reading fails, the key stays null
                    // and the fallback name below is used.
                    if (field.getName().contains("EXTRA_PHONE_ACCOUNT_HANDLE")) {
                        simExtraNameType = field.get(telecomManager).toString();
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                Log.d("era19.com.dual", e.getLocalizedMessage());
            }
            //get extra value(list of accounts)
            List callCapablePhoneAccounts = null;
            try {
                Method[] methods = telecomManager.getClass().getMethods();
                for (Method method : methods) {
                    // The no-argument form: its overloads and getCallCapablePhoneAccountsAcrossProfiles
                    // take other arguments.
                    if (method.getName().equals("getCallCapablePhoneAccounts") && method.getParameterTypes().length == 0) {
                        callCapablePhoneAccounts = (List) method.invoke(telecomManager);
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                // A wrapped exception has no message of its own, and Log refuses a null message.
                Log.d("era19.com.dual", String.valueOf(e.getLocalizedMessage()));
            }
            //get value for intent extra(account for slot)
            Object phoneAccountHandle = null;
            try {
                // An account is chosen only when there are at least two, so with one or none only
                // the plain slot extras are sent. Example: with two accounts, slot 1 picks the
                // second handle.
                if (callCapablePhoneAccounts != null && callCapablePhoneAccounts.size() > 1) {
                    phoneAccountHandle = callCapablePhoneAccounts.get(slot);
                }
            }
            catch (Exception e)
            {
                Log.d("era19.com.dual", e.getLocalizedMessage());
            }

            if (phoneAccountHandle != null) {
                if (simExtraNameType == null || simExtraNameType.isEmpty()) {
                    simExtraNameType = "android.telecom.extra.PHONE_ACCOUNT_HANDLE";
                }
                intent.putExtra(simExtraNameType, (Parcelable) phoneAccountHandle);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try { //short delay before placing the call
            // If the sleep is interrupted, the trace is printed and the call is still placed.
            Thread.sleep(300);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Context context = this.getApplicationContext();

        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String phoneNumber = intent.getStringExtra("PREF_INTERSEPT_CALL_PHONE");
        int simSlot = intent.getIntExtra("PREF_INTERSEPT_CALL_SIM", 0);
        setupCallIntent(Uri.fromParts("tel", phoneNumber, null), callIntent, this, simSlot);
        startActivity(callIntent);

        stopSelf();
    }
}
