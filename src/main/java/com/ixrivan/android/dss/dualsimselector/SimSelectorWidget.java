/*
 * Home-screen widget with two SIM icons that sets up a one-shot call intercept. updateWidget reads
 * per-widget settings and the two stored SIM entries, picks the icons, and binds each icon and
 * name to a broadcast back to this provider. On such a click, onReceive stores the chosen slot,
 * its name and an intercept flag in default preferences, opens the dialer or the contacts list,
 * and shows a toast. OutgoingCallReceiver later reads those preferences. Clicks do nothing once
 * the trial has expired for a non-premium user.
 */
package com.ixrivan.android.dss.dualsimselector;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixrivan.android.dss.preferences.SimInfoPreference;

import dualsimselector.android.era19.com.dualsimselector.R;

import unnamed.EnumMaps;
import unnamed.PremiumManager;
import unnamed.Settings;

/**
 * Implementation of App Widget functionality.
 */
public class SimSelectorWidget extends AppWidgetProvider {

    /**
     * Display names of the two SIMs, shared by all widgets in the process. getSimIconForSlot sets
     * them as a side effect, so updateWidget must call it before reading them.
     */
    private static String firstSimName;
    private static String secondSimName;

    public SimSelectorWidget() {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id is redrawn on its own, with its own stored settings.
        for (int appWidgetId : appWidgetIds) updateWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Drops the stored settings of each removed widget so they don't outlive it.
        for (int id : appWidgetIds) SimSelectorWidgetConfigureActivity.deleteWidgetSettings(context, id);
    }

    public static void updateWidget(Context context, AppWidgetManager widgetManager, int appWidgetId){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Per widget, design selects the icon style passed as mode, action selects dialer or
        // contacts, and the flag shows or hides the name labels.
        Settings settings = SimSelectorWidgetConfigureActivity.loadWidgetSettings(context, appWidgetId);
        int widgetMode = settings.getDesign();
        int widgetType = settings.getAction();
        boolean showNames = settings.isDisplaySimName();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sim_selector_widget);

        // These calls must come before the names are read below, since they fill firstSimName and
        // secondSimName.
        int resFirst = getSimIconForSlot(context, sp, 0, widgetMode);
        int resSecond = getSimIconForSlot(context, sp, 1, widgetMode);
        views.setImageViewResource(R.id.widgetSimImageFirst, resFirst);
        views.setImageViewResource(R.id.widgetSimImageSecond, resSecond);

        // Design 2 also hides the number labels. Other designs leave those labels as the layout
        // sets them.
        if(widgetMode == 2) {
            views.setViewVisibility(R.id.widgetSimNumberFirst, View.GONE);
            views.setViewVisibility(R.id.widgetSimNumberSecond, View.GONE);
        }

        views.setTextViewText(R.id.widgetSimNameFirst, firstSimName);
        views.setTextViewText(R.id.widgetSimNameSecond, secondSimName);
        if(!showNames) {
            views.setViewVisibility(R.id.widgetSimNameFirst, View.GONE);
            views.setViewVisibility(R.id.widgetSimNameSecond, View.GONE);
        }

        //first and second icon intents
        PendingIntent firstSimIntent = createPendingIntent(context, appWidgetId, widgetType, 0, firstSimName);
        // The image and the name of one SIM share the same intent, so tapping either one picks the
        // same slot.
        PendingIntent secondSimIntent = createPendingIntent(context, appWidgetId, widgetType, 1, secondSimName);
        views.setOnClickPendingIntent(R.id.widgetSimImageFirst, firstSimIntent);
        views.setOnClickPendingIntent(R.id.widgetSimNameFirst, firstSimIntent);
        views.setOnClickPendingIntent(R.id.widgetSimImageSecond, secondSimIntent);
        views.setOnClickPendingIntent(R.id.widgetSimNameSecond, secondSimIntent);

        widgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first handles standard widget broadcasts such as update and delete, so
        // widgets keep updating after the trial ends. The trial check and its toast then run for
        // every broadcast received here.
        super.onReceive(context, intent);

        if(isTrialExpired(context)) return; //do nothing

        String action = intent.getAction();
        Intent phoneIntent = null;
        // createPendingIntent builds actions as prefix, action and slot, e.g.
        // "com.ixrivan.android.dss.dualsimselector" + "android.intent.action.DIAL" + "_0", hence
        // contains().
        if (action.contains(Intent.ACTION_DIAL)) {
            // The intercept is saved before the dialer opens, so the preferences are in place when
            // the user dials.
            saveInterceptSettings(context, intent);
            phoneIntent = new Intent(Intent.ACTION_DIAL);
            phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(phoneIntent);
            showInterceptToast(context, intent);
        }
        else if(action.contains(Intent.ACTION_VIEW)) {
            saveInterceptSettings(context, intent);
            // Opens the contacts URI that createPendingIntent attached to the click intent.
            phoneIntent = new Intent(Intent.ACTION_VIEW);
            phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri data = intent.getData();
            phoneIntent.setData(data);
            context.startActivity(phoneIntent);
            showInterceptToast(context, intent);
        }
    }

    private static void saveInterceptSettings(Context context, Intent intent) {
        // A missing slot extra is stored as -1. OutgoingCallReceiver treats -1 as no slot and
        // starts no CallService.
        int simSlot = intent.getIntExtra("PREF_INTERSEPT_CALL_SIM", -1);
        String simName = intent.getStringExtra("PREF_INTERSEPT_CALL_SIM_NAME");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("PREF_INTERSEPT_CALL_SIM", simSlot);
        editor.putBoolean("PREF_INTERSEPT_CALL", true);
        editor.putString("PREF_INTERSEPT_CALL_SIM_NAME", simName);
        editor.commit();
    }


            /*
     * Methods for application premium lite period
     */

    public static boolean isTrialExpired(Context context) {
        // Also publishes the premium flag to PremiumManager.isPremium. A premium user never
        // expires. Otherwise only a negative day count expires: with 0 days left the widget still
        // works, while -1 shows the expiry toast and returns true.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isPremium = sp.getBoolean("IS_PREMIUM_APP_PREF", false);
        boolean isTrialExpired = false;
        PremiumManager.isPremium = Boolean.valueOf(isPremium);
        if (!isPremium) {
            int daysLeft = PremiumManager.getTrialDaysLeft(context);
            if (daysLeft < 0) {
                isTrialExpired = true;
            }
        }
        if (isTrialExpired)
            Toast.makeText(context, R.string.dss_trial_expired, Toast.LENGTH_LONG).show();
        return isTrialExpired;
    }

    /////////////////
    /////TOASTS////
    ///////////////

    private static void showInterceptToast(Context context, Intent intent){
        // Uses the name carried by the click intent, not the stored preference.
        String simName = intent.getStringExtra("PREF_INTERSEPT_CALL_SIM_NAME");
        showNextCallToast(context, simName);
    }

    public static void showNextCallToast(Context context, String simName) {
        // The message is the localized prefix, a space, then the name; a null name shows as the
        // text null.
        String message = context.getString(R.string.your_next_call_with_sim) + " " + simName;
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showUseSimToast(Context context, String simName) {
        String message = context.getString(R.string.use_sim) + " " + simName;
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    ///Intent factory
    private static PendingIntent createPendingIntent(Context context, int appWidgetId, int widgetType, int slotNum, String simName) {
        // The "_" plus slot suffix keeps the two icons' intents distinct, since PendingIntent
        // matching ignores extras. FLAG_UPDATE_CURRENT puts the current SIM name in an existing
        // match. appWidgetId as request code separates widgets.
        String actionStr = "com.ixrivan.android.dss.dualsimselector";
        Uri uriData = null;
        // Action values are 1-based, hence the -1. Example: a mapped value of 2 for slot 1 gives
        // the prefix plus android.intent.action.VIEW plus _1, with the contacts URI as data. A
        // value that is neither 1 nor 2 leaves only the prefix and the slot, which onReceive
        // ignores.
        switch (EnumMaps.widgetTypeMap[widgetType - 1]){
            case 1:
                actionStr += Intent.ACTION_DIAL;
                break;
            case 2:
                actionStr += Intent.ACTION_VIEW;
                uriData = ContactsContract.Contacts.CONTENT_URI;
                break;
        }
        actionStr += ("_" + String.valueOf(slotNum));

        Intent intent = new Intent(context, SimSelectorWidget.class);
        intent.setAction(actionStr);
        intent.putExtra("PREF_INTERSEPT_CALL_SIM", slotNum);
        intent.putExtra("PREF_INTERSEPT_CALL_SIM_NAME", simName);
        if(uriData != null) intent.setData(uriData);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    ////////////////
    ///SIM ICONS///
    ////////////////

    private static int getSimIconForSlot(Context context, SharedPreferences sp, int slot, int mode) {
        // The stored value is "name:number". The name may hold colons, so the part after the last
        // colon is parsed as an int and passed as colorId. Both slots are resolved on each call and
        // only one icon is returned.
        String[] firstSimInfo = sp.getString("pref_sim_info_settings_category_first_sim", "SIM #1:" + "2131492922").split(":(?=[^:]*$)");
        // Example: Work:Phone:5 splits into Work:Phone and 5. A stored value with no colon gives a
        // one-element array, so reading index 1 throws.
        firstSimName = firstSimInfo[0];
        int resFirst = getSimIconResource(context, Integer.parseInt(firstSimInfo[1]), mode, false);
        String[] secondSimInfo = sp.getString("pref_sim_info_settings_category_second_sim", "SIM #2:" + "2131492927").split(":(?=[^:]*$)");
        secondSimName = secondSimInfo[0];
        int resSecond = getSimIconResource(context, Integer.parseInt(secondSimInfo[1]), mode, false);
        return slot == 0 ? resFirst : resSecond;
    }

    /**
     * Maps a color id and an icon style to a drawable. The color id is first resolved through
     * SimInfoPreference.resolveColorRes. The 1-based type, looked up in simIconTypeMap, selects
     * the chip family (1) or the simple family (2), and isHuge picks the _196 variant. Unknown
     * colors fall back to black; red uses the orange drawables and vilate the purple ones.
     * Example: style 2, blue, not huge gives sim_simple_blue.
     */
    public static int getSimIconResource(Context context, int colorId, int type, boolean isHuge) {
        int resId = R.drawable.sim_simple_black_196;
        int usingColorId = SimInfoPreference.resolveColorRes(context, colorId);
        switch (EnumMaps.simIconTypeMap[type - 1]) {
            case 1:
                switch (usingColorId) {
                    case R.color.sim_color_blue:
                        resId = isHuge ? R.drawable.sim_chip_blue_196 : R.drawable.sim_chip_blue;
                        break;
                    case R.color.sim_color_deep_blue:
                        resId = isHuge ? R.drawable.sim_chip_deep_blue_196 : R.drawable.sim_chip_deep_blue;
                        break;
                    case R.color.sim_color_deep_green:
                        resId = isHuge ? R.drawable.sim_chip_deep_green_196 : R.drawable.sim_chip_deep_green;
                        break;
                    case R.color.sim_color_deep_purple:
                        resId = isHuge ? R.drawable.sim_chip_deep_purple_196 : R.drawable.sim_chip_deep_purple;
                        break;
                    case R.color.sim_color_green:
                        resId = isHuge ? R.drawable.sim_chip_green_196 : R.drawable.sim_chip_green;
                        break;
                    case R.color.sim_color_red:
                        resId = isHuge ? R.drawable.sim_chip_orange_196 : R.drawable.sim_chip_orange;
                        break;
                    case R.color.sim_color_vilate:
                        resId = isHuge ? R.drawable.sim_chip_purple_196 : R.drawable.sim_chip_purple;
                        break;
                    default:
                        resId = isHuge ? R.drawable.sim_chip_black_196 : R.drawable.sim_chip_black;
                        break;
                }
                break;
            case 2:
                switch (usingColorId) {
                    case R.color.sim_color_blue:
                        resId = isHuge ? R.drawable.sim_simple_blue_196 : R.drawable.sim_simple_blue;
                        break;
                    case R.color.sim_color_deep_blue:
                        resId = isHuge ? R.drawable.sim_simple_deep_blue_196 : R.drawable.sim_simple_deep_blue;
                        break;
                    case R.color.sim_color_deep_green:
                        resId = isHuge ? R.drawable.sim_simple_deep_green_196 : R.drawable.sim_simple_deep_green;
                        break;
                    case R.color.sim_color_deep_purple:
                        resId = isHuge ? R.drawable.sim_simple_deep_purple_196 : R.drawable.sim_simple_deep_purple;
                        break;
                    case R.color.sim_color_green:
                        resId = isHuge ? R.drawable.sim_simple_green_196 : R.drawable.sim_simple_green;
                        break;
                    case R.color.sim_color_red:
                        resId = isHuge ? R.drawable.sim_simple_orange_196 : R.drawable.sim_simple_orange;
                        break;
                    case R.color.sim_color_vilate:
                        resId = isHuge ? R.drawable.sim_simple_purple_196 : R.drawable.sim_simple_purple;
                        break;
                    default:
                        // When isHuge is set, the simple family keeps the initial
                        // sim_simple_black_196.
                        resId = isHuge ? resId : R.drawable.sim_simple_black;
                        break;
                }
                break;
            default:
                // Any other style gives plain black, keeping the initial huge drawable when isHuge
                // is set.
                resId = isHuge ? resId : R.drawable.sim_simple_black;
                break;
        }
        return resId;
    }

}
