/*
 * Robolectric tests for the home-screen widget, the launcher shortcut and their shared configure
 * activity. setUp sets the install age to one day, which the tests treat as inside the trial,
 * while later calls with 8 days produce the expiry toast. Per-widget settings are read and written
 * under the key prefix "pref_widget_<id>_". Shortcut ids start above Constants.MAX_WIDGET_ID.
 * widgetClick presses a view in the rendered widget and returns the first broadcast it sent, and
 * imageRes reports which drawable resource an icon was built from. Together they cover saving and
 * cancelling the configure screen, redrawing on update, cleaning up on delete, arming the next
 * call, trial expiry, and creating and tapping shortcuts.
 */
package com.ixrivan.android.dss.dualsimselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dualsimselector.android.era19.com.dualsimselector.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.Constants;
import unnamed.Phone;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;
    private SharedPreferences prefs;
    private AppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        widgets = AppWidgetManager.getInstance(app);
        Phone.installedDaysAgo(app, 1);
    }

    private static int imageRes(View widget, int id) {
        // The shadow drawable keeps the resource id it was inflated from, so the result can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void saveWidget(int id, int action, int design, boolean names) {
        // For example, widget 5 gives keys such as "pref_widget_5_PREFS_SIM_WIDGET_ACTION".
        String key = "pref_widget_" + id + "_";
        prefs.edit().putInt(key + "PREFS_SIM_WIDGET_ACTION", action).putInt(key + "PREFS_SIM_WIDGET_DESIGN", design)
                .putBoolean(key + "PREFS_SIM_WIDGET_DISPLAY_SIM_NAME", names).commit();
    }

    private Intent widgetClick(int widgetId, int iconId) {
        // Clearing first makes get(0) below the broadcast this click sent, not an earlier one.
        shadowOf(app).clearBroadcastIntents();
        // The shadow AppWidgetManager returns the widget's current rendered view, and performClick
        // fires the pending intent bound to that icon.
        shadowOf(widgets).getViewFor(widgetId).findViewById(iconId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents().get(0);
    }

    @Test
    public void configureScreenSavesChoicesDrawsWidgetAndReturnsItsId() {
        // createWidget binds a new widget of this provider and layout and returns its id.
        int widgetId = shadowOf(widgets).createWidget(SimSelectorWidget.class, R.layout.sim_selector_widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        SimSelectorWidgetConfigureActivity screen = Robolectric.buildActivity(SimSelectorWidgetConfigureActivity.class, configure).setup().get();
        // In widget mode the SIM-slot chooser is hidden; it shows only for shortcuts.
        assertEquals(View.GONE, screen.findViewById(R.id.simUseConfigureLayout).getVisibility());
        screen.findViewById(R.id.confOpenContacts).performClick();
        screen.findViewById(R.id.confSimpleSimDesign).performClick();
        // Clicking the name checkbox turns it off, because display of the name defaults to on;
        // that is why the name view is GONE below.
        screen.findViewById(R.id.confDisplaySimNameChk).performClick();
        screen.findViewById(R.id.configOkBtn).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result intent must echo the widget id back to the widget host.
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View widget = shadowOf(widgets).getViewFor(widgetId);
        // With no SIM info saved, the simple design gives the blue icon.
        assertEquals(R.drawable.sim_simple_blue, imageRes(widget, R.id.widgetSimImageFirst));
        assertEquals(View.GONE, widget.findViewById(R.id.widgetSimNameFirst).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetSimNumberFirst).getVisibility());
        // The broadcast action only contains ACTION_VIEW rather than equalling it, so the check
        // uses contains.
        assertTrue(widgetClick(widgetId, R.id.widgetSimImageFirst).getAction().contains(Intent.ACTION_VIEW));

        // A second screen on the same intent checks that Cancel finishes with RESULT_CANCELED.
        SimSelectorWidgetConfigureActivity cancelled = Robolectric.buildActivity(SimSelectorWidgetConfigureActivity.class, configure).setup().get();
        cancelled.findViewById(R.id.configCancelBtn).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void updateDrawsEachWidgetFromSimColoursAndDeleteRemovesItsSettings() {
        int widgetId = shadowOf(widgets).createWidget(SimSelectorWidget.class, R.layout.sim_selector_widget);
        // SIM info is stored as "name:colour resource id"; the first SIM here is named Home with
        // the green colour.
        prefs.edit().putString("pref_sim_info_settings_category_first_sim", "Home:" + R.color.sim_color_green)
                .putString("pref_sim_info_settings_category_second_sim", "Work:2131492927").commit();
        // Action 0 gives a dial click and design 1 draws the chip icons asserted below, with names
        // shown.
        saveWidget(widgetId, 0, 1, true);
        // The update broadcast is limited to this package and lists the ids to redraw.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        shadowOf(Looper.getMainLooper()).idle();

        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals(R.drawable.sim_chip_green, imageRes(widget, R.id.widgetSimImageFirst));
        assertEquals(R.drawable.sim_chip_orange, imageRes(widget, R.id.widgetSimImageSecond));
        // The widget shows the name part before the colour.
        assertEquals("Work", ((TextView) widget.findViewById(R.id.widgetSimNameSecond)).getText().toString());
        // While names are displayed, the number view of that SIM is hidden.
        assertEquals(View.GONE, widget.findViewById(R.id.widgetSimNumberSecond).getVisibility());
        Intent click = widgetClick(widgetId, R.id.widgetSimImageSecond);
        assertTrue(click.getAction().contains(Intent.ACTION_DIAL));
        // The second icon carries slot index 1 and its SIM name in the click intent.
        assertEquals(1, click.getIntExtra("PREF_INTERSEPT_CALL_SIM", -1));
        assertEquals("Work", click.getStringExtra("PREF_INTERSEPT_CALL_SIM_NAME"));

        // The delete broadcast is sent explicitly to the provider class.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, SimSelectorWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        // No key under this widget's prefix may survive deletion.
        for (String key : prefs.getAll().keySet()) {
            assertFalse(key, key.startsWith("pref_widget_" + widgetId + "_"));
        }
    }

    @Test
    public void tappingWidgetSimArmsNextCallOpensDialerAndToastsName() {
        int widgetId = shadowOf(widgets).createWidget(SimSelectorWidget.class, R.layout.sim_selector_widget);
        // No settings are saved, so defaults apply, and a SIM with no saved info is named "SIM
        // #2".
        widgetClick(widgetId, R.id.widgetSimImageSecond);

        assertTrue(prefs.getBoolean("PREF_INTERSEPT_CALL", false));
        assertEquals(1, prefs.getInt("PREF_INTERSEPT_CALL_SIM", -1));
        assertEquals("SIM #2", prefs.getString("PREF_INTERSEPT_CALL_SIM_NAME", null));
        // The widget tap opens the dialer in addition to arming the call.
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("Your next call will use SIM #2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingWidgetAfterTrialOnlyToastsExpiry() {
        int widgetId = shadowOf(widgets).createWidget(SimSelectorWidget.class, R.layout.sim_selector_widget);
        // Eight days is past the trial, so the same tap must arm nothing.
        Phone.installedDaysAgo(app, 8);
        widgetClick(widgetId, R.id.widgetSimImageFirst);

        // contains, not getBoolean, shows the flag was never written.
        assertFalse(prefs.contains("PREF_INTERSEPT_CALL"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.dss_trial_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createShortcutReturnsIntentNameAndIconForChosenSim() {
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // Resolving CREATE_SHORTCUT through the manifest gives the component to launch, so the
        // screen opens in shortcut mode.
        ComponentName handler = app.getPackageManager().resolveActivity(create, 0).getComponentInfo().getComponentName();
        SimSelectorWidgetConfigureActivity screen = Robolectric.buildActivity(SimSelectorWidgetConfigureActivity.class,
                create.setComponent(handler)).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.simUseConfigureLayout).getVisibility());
        // The name checkbox is hidden in shortcut mode, where the SIM name becomes the shortcut
        // label.
        assertEquals(View.GONE, screen.findViewById(R.id.confDisplaySimNameChk).getVisibility());
        screen.findViewById(R.id.confSecondSimUseImageBtn).performClick();
        screen.findViewById(R.id.configOkBtn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.ixrivan.android.dss.dualsimselector.ACTION_ON_SHORT_CUT", shortcut.getAction());
        int id = shortcut.getIntExtra("com.ixrivan.android.dss.dualsimselector.SHORTCUT_CONTACT_ID", -1);
        // The first shortcut gets the id just above Constants.MAX_WIDGET_ID, so it cannot collide
        // with a widget id.
        assertEquals(Constants.MAX_WIDGET_ID + 1, id);
        assertEquals("SIM #2", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull((Bitmap) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        // The shortcut's settings are stored under its own id with the chosen slot 1.
        assertEquals(1, SimSelectorWidgetConfigureActivity.loadWidgetSettings(app, id).getSimSlot());
    }

    @Test
    public void simNameWithColonIsDrawnAndOfferedWhole() {
        // The name contains a colon, yet the whole "Tele:Two" must be kept, and the colour still
        // read as green.
        prefs.edit().putString("pref_sim_info_settings_category_first_sim", "Tele:Two:" + R.color.sim_color_green).commit();
        int widgetId = shadowOf(widgets).createWidget(SimSelectorWidget.class, R.layout.sim_selector_widget);
        saveWidget(widgetId, 0, 1, true);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        shadowOf(Looper.getMainLooper()).idle();
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("Tele:Two", ((TextView) widget.findViewById(R.id.widgetSimNameFirst)).getText().toString());
        assertEquals(R.drawable.sim_chip_green, imageRes(widget, R.id.widgetSimImageFirst));

        SimSelectorWidgetConfigureActivity screen = Robolectric.buildActivity(SimSelectorWidgetConfigureActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        screen.findViewById(R.id.configOkBtn).performClick();
        assertEquals("Tele:Two", shadowOf(screen).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    private int widgetKeys(int id) {
        // Counts stored keys under this id's prefix, to show that settings are saved and deleted
        // as one set.
        int count = 0;
        for (String key : prefs.getAll().keySet()) {
            count += key.startsWith("pref_widget_" + id + "_") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void widgetSettingsAreSavedLoadedAndDeletedAsOneKeySet() {
        int widgetId = shadowOf(widgets).createWidget(SimSelectorWidget.class, R.layout.sim_selector_widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Pressing OK untouched saves the screen's defaults: action 1, design 2, names shown.
        Robolectric.buildActivity(SimSelectorWidgetConfigureActivity.class, configure).setup().get().findViewById(R.id.configOkBtn).performClick();
        unnamed.Settings loaded = SimSelectorWidgetConfigureActivity.loadWidgetSettings(app, widgetId);
        assertEquals(1, loaded.getAction());
        assertEquals(2, loaded.getDesign());
        assertTrue(loaded.isDisplaySimName());
        assertEquals(4, widgetKeys(widgetId)); // a widget has no SIM name, so no name key

        SimSelectorWidgetConfigureActivity.deleteWidgetSettings(app, widgetId);
        assertEquals(0, widgetKeys(widgetId));
        // After deletion, loading still gives defaults of action 1, design 1 and name "SIM". The
        // design default here differs from the screen's 2.
        unnamed.Settings missing = SimSelectorWidgetConfigureActivity.loadWidgetSettings(app, widgetId);
        assertEquals(1, missing.getAction());
        assertEquals(1, missing.getDesign());
        assertEquals("SIM", missing.getName());
    }

    private SimSelectorWidgetConfigureActivity tapShortcut(Intent shortcut) {
        // Resolving through the manifest filter checks that the activity is really registered for
        // the shortcut action.
        ComponentName handler = app.getPackageManager().resolveActivity(shortcut, 0).getComponentInfo().getComponentName();
        return Robolectric.buildActivity(SimSelectorWidgetConfigureActivity.class, shortcut.setComponent(handler)).setup().get();
    }

    private static Intent shortcut() {
        // CATEGORY_DEFAULT is needed for resolveActivity to match an implicit intent.
        return new Intent("com.ixrivan.android.dss.dualsimselector.ACTION_ON_SHORT_CUT").addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Test
    public void tappingShortcutArmsItsSimAndOpensContacts() {
        int id = Constants.MAX_WIDGET_ID + 1;
        String key = "pref_widget_" + id + "_";
        // Stored settings for a shortcut: action 1 opens contacts, as asserted below, slot 1,
        // named "Work".
        prefs.edit().putInt(key + "PREFS_SIM_WIDGET_ACTION", 1).putInt(key + "PREFS_SIM_WIDGET_SIM_SLOT", 1)
                .putString(key + "PREFS_SIM_WIDGET_SIM_NAME", "Work").commit();
        SimSelectorWidgetConfigureActivity screen = tapShortcut(
                shortcut().putExtra("com.ixrivan.android.dss.dualsimselector.SHORTCUT_CONTACT_ID", id));

        // The activity finishes itself once it has armed the call and opened contacts.
        assertTrue(screen.isFinishing());
        assertTrue(prefs.getBoolean("PREF_INTERSEPT_CALL", false));
        assertEquals(1, prefs.getInt("PREF_INTERSEPT_CALL_SIM", -1));
        assertEquals("Work", prefs.getString("PREF_INTERSEPT_CALL_SIM_NAME", null));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, opened.getData());
        assertEquals("Your next call will use Work", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutWithoutIdAsksToRecreateAndExpiredTrialStopsIt() {
        // A shortcut intent without an id only asks the user to recreate the shortcut.
        tapShortcut(shortcut());
        assertEquals(app.getString(R.string.recreate_shortcut), ShadowToast.getTextOfLatestToast());

        Phone.installedDaysAgo(app, 8);
        // With the trial expired, even a valid shortcut finishes without arming a call or starting
        // an activity.
        SimSelectorWidgetConfigureActivity screen = tapShortcut(
                shortcut().putExtra("com.ixrivan.android.dss.dualsimselector.SHORTCUT_CONTACT_ID", Constants.MAX_WIDGET_ID + 1));
        assertTrue(screen.isFinishing());
        assertFalse(prefs.contains("PREF_INTERSEPT_CALL"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
