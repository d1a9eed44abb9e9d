/*
 * Registers as a broadcast receiver whose onReceive body is empty, so any broadcast delivered to
 * it has no effect.
 */
package com.ixrivan.android.dss.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    // Received broadcasts are ignored.
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
