/*
 * Robolectric tests for outgoing-call interception and CallService. dial sends an ordered
 * NEW_OUTGOING_CALL broadcast whose initial result data is the number, and records what result
 * data is left once the app's receivers have run. placeCall starts CallService with a prepared
 * intent and waits for the call activity it starts. account registers and enables a call-capable
 * phone account. The tests check four cases: a call is cancelled and handed on when the intercept
 * preferences are armed, the service builds an ACTION_CALL with slot extras and the matching
 * account, an unarmed call goes through untouched, and no account is added with fewer than two.
 */
package com.ixrivan.android.dss.dualsimselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Holds the result data seen by the final receiver. "unset" stays only if that receiver never
     * ran, and null means an earlier receiver cleared the data.
     */
    private String finalResult;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void dial(String number) {
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // Reset before each broadcast so a value left by an earlier dial cannot satisfy the
        // assertions.
        finalResult = "unset";
        // Ordered delivery lets the app's receivers run first and replace or clear the result
        // data, and this anonymous receiver always runs last.
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finalResult = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        // Idling the main looper delivers the whole broadcast chain before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent placeCall(Intent start) throws InterruptedException {
        // The loop below waits up to 200 × 20 ms, about 4 s, for a started activity and returns
        // null if none appears.
        Robolectric.buildService(CallService.class, start).create().startCommand(0, 1);
        Intent call = null;
        for (int i = 0; i < 200 && call == null; i++) {
            Thread.sleep(20);
            call = shadowOf(app).getNextStartedActivity();
        }
        return call;
    }

    private static PhoneAccountHandle account(TelecomManager telecom, String id) {
        // Registering with CAPABILITY_CALL_PROVIDER and then enabling the account makes it a
        // callable account. The tests register sim0 before sim1 and expect slot 1 to map to the
        // second handle.
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName("com.android.phone", "Telephony"), id);
        telecom.registerPhoneAccount(PhoneAccount.builder(handle, id).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
        shadowOf(telecom).enablePhoneAccount(handle, true);
        return handle;
    }

    @Test
    public void armedOutgoingCallIsCancelledAndHandedToCallService() {
        // Arms interception for slot 1 under the name "Work", which the toast below must show.
        prefs.edit().putBoolean("PREF_INTERSEPT_CALL", true).putInt("PREF_INTERSEPT_CALL_SIM", 1)
                .putString("PREF_INTERSEPT_CALL_SIM_NAME", "Work").commit();
        dial("5551234");

        // A null final result means the app cleared the result data, which cancels the original
        // call.
        assertNull(finalResult);
        // The default of true means only an explicit false written by the receiver passes, so the
        // arming is used up by one call.
        assertFalse(prefs.getBoolean("PREF_INTERSEPT_CALL", true));
        assertEquals("Calling with Work", ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), service.getComponent().getClassName());
        assertEquals("5551234", service.getStringExtra("PREF_INTERSEPT_CALL_PHONE"));
        assertEquals(1, service.getIntExtra("PREF_INTERSEPT_CALL_SIM", -1));
    }

    @Test
    public void callServicePlacesCallOnChosenSlotsAccount() throws Exception {
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        account(telecom, "sim0");
        PhoneAccountHandle second = account(telecom, "sim1");
        Intent call = placeCall(new Intent(app, CallService.class).putExtra("PREF_INTERSEPT_CALL_PHONE", "5551234")
                .putExtra("PREF_INTERSEPT_CALL_SIM", 1));

        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.fromParts("tel", "5551234", null), call.getData());
        // The slot is sent under two extra keys, and both must carry 1.
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));
        assertEquals(1, call.getIntExtra("simSlot", -1));
        assertEquals(second, call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void unarmedCallPassesThrough() {
        dial("5551234");
        assertEquals("5551234", finalResult);
        // With nothing armed no service may start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void callServiceAddsNoAccountWithFewerThanTwo() throws Exception {
        // With only one registered account and no slot extra, the slot falls back to 0 and no
        // account handle is attached.
        account(app.getSystemService(TelecomManager.class), "sim0");
        Intent call = placeCall(new Intent(app, CallService.class).putExtra("PREF_INTERSEPT_CALL_PHONE", "5551234"));

        assertEquals(0, call.getIntExtra("simSlot", -1));
        assertFalse(call.hasExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }
}
