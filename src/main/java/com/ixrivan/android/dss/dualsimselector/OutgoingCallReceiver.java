/*
 * Intercepts one outgoing call after a SIM was picked from the widget. When the saved intercept
 * flag is on, the dialled call is cancelled, the flag is cleared, and CallService is started to
 * dial the same number through the saved slot.
 */
package com.ixrivan.android.dss.dualsimselector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OutgoingCallReceiver extends BroadcastReceiver {

    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (intent.getAction().contains("NEW_OUTGOING_CALL")) {
            if(preferences.getBoolean("PREF_INTERSEPT_CALL", false)) {
                // Setting the result data of the ordered outgoing-call broadcast to null cancels
                // the call as dialled.
                this.setResultData(null);
                int simSlot = preferences.getInt("PREF_INTERSEPT_CALL_SIM", -1);
                if (simSlot != -1) {
                    String simName = preferences.getString("PREF_INTERSEPT_CALL_SIM_NAME", "");
                    if (simName != null && !simName.isEmpty()) {
                        SimSelectorWidget.showUseSimToast(context, simName);
                    }
                    // The result data was just set to null, so the number comes from the
                    // broadcast's extra.
                    String phoneNumber = getResultData();
                    if (phoneNumber == null) {
                        phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    }
                    // Clearing the flag first lets the call that CallService places pass through
                    // this receiver instead of being cancelled again.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("PREF_INTERSEPT_CALL", false);
                    editor.commit();
                    Intent in = new Intent(context, CallService.class);
                    in.putExtra("PREF_INTERSEPT_CALL_PHONE", phoneNumber);
                    in.putExtra("PREF_INTERSEPT_CALL_SIM", simSlot);
                    context.startService(in);
                }
            }
        }
    }
}
