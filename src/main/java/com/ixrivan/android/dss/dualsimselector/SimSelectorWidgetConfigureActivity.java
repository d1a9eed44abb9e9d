/*
 * Lets the user configure a home-screen widget or a launcher shortcut that picks one of two SIM
 * slots, and also runs those shortcuts when they are tapped. onCreate picks one of three modes
 * from the intent action: running a shortcut, creating a shortcut, or configuring a widget. The
 * click handlers fill one Settings object, and OnConfigurationFinished stores it under a per-id
 * key prefix and returns the result the launcher expects. saveWidgetSettings, loadWidgetSettings
 * and deleteWidgetSettings share that key scheme, so the five key suffixes must stay the same in
 * all three.
 */
package com.ixrivan.android.dss.dualsimselector;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import dualsimselector.android.era19.com.dualsimselector.R;

import unnamed.Constants;
import unnamed.Settings;
import unnamed.ActionOptions;
import unnamed.DesignOptions;

public class SimSelectorWidgetConfigureActivity extends Activity {
    private SharedPreferences prefs;
    /**
     * Stays invalid until widget mode reads it from the extras; in shortcut mode it is replaced at
     * OK by a newly allocated shortcut id.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private Settings settings;
    private LinearLayout simUseLayout;
    private RadioButton firstSimRadio;
    private RadioButton secondSimRadio;
    private TextView secondSimNameView;
    private Button secondSimImageBtn;
    private TextView firstSimNameView;
    private Button firstSimImageBtn;
    /**
     * Icon resources returned by SimSelectorWidget.getSimIconResource; each updateSimInfo call
     * recomputes them from the current design.
     */
    private int firstSimIconRes;
    private int secondSimIconRes;
    private String firstSimName;
    private String secondSimName;
    /**
     * Set once in onCreate; decides which result OnConfigurationFinished returns.
     */
    private boolean isShortcut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent i = getIntent();
        String action = i.getAction();
        // Running a shortcut: this id was stored by OnConfigurationFinished and is put in the
        // shortcut intent there.
        if (action != null && action.equals("com.ixrivan.android.dss.dualsimselector.ACTION_ON_SHORT_CUT")) {
            // Holds the result of isTrialExpired, so when it is true nothing is written or
            // launched and the activity only finishes.
            boolean isTrial = SimSelectorWidget.isTrialExpired(this);
            if (!isTrial) {
                int shortcutId = i.getIntExtra("com.ixrivan.android.dss.dualsimselector.SHORTCUT_CONTACT_ID", -1);
                // -1 means the extra is missing, so there is no stored settings key to load.
                if (shortcutId != -1) {
                    Settings shortcutSettings = loadWidgetSettings(this, shortcutId);
                    int shortcutAction = shortcutSettings.getAction();
                    // commit writes synchronously, so the chosen slot and name are stored before
                    // the dialer or contacts app starts.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("PREF_INTERSEPT_CALL_SIM", shortcutSettings.getSimSlot());
                    editor.putBoolean("PREF_INTERSEPT_CALL", true);
                    editor.putString("PREF_INTERSEPT_CALL_SIM_NAME", shortcutSettings.getName());
                    editor.commit();
                    // Action 1 opens the dialer and 2 opens contacts; with any other value only
                    // the preferences and the toast take effect.
                    if (shortcutAction == 1) {
                        startActivity(new Intent(Intent.ACTION_DIAL).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    else if (shortcutAction == 2) {
                        Intent intentForContact = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri uri = ContactsContract.Contacts.CONTENT_URI;
                        intentForContact.setData(uri);
                        startActivity(intentForContact);
                    }
                    SimSelectorWidget.showNextCallToast(this, shortcutSettings.getName());
                }
                else {
                    Toast.makeText(this, getString(R.string.recreate_shortcut), Toast.LENGTH_LONG).show();
                }
            }
            // Reached on every path of this branch, so a tapped shortcut never shows the configure
            // layout.
            finish();
        }
        else {
            // Set before any input so that leaving with Back cancels the widget placement.
            setResult(RESULT_CANCELED);
            setContentView(R.layout.sim_selector_widget_configure);
            Bundle extras = i.getExtras();
            if (extras != null) {
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            settings = new Settings();
            simUseLayout = (LinearLayout) findViewById(R.id.simUseConfigureLayout);
            firstSimRadio = (RadioButton) findViewById(R.id.confFirstSimUseBtn);
            secondSimRadio = (RadioButton) findViewById(R.id.confSecondSimUseBtn);
            firstSimImageBtn = (Button) findViewById(R.id.confFirstSimUseImageBtn);
            firstSimNameView = (TextView) findViewById(R.id.confFirstSimName);
            secondSimImageBtn = (Button) findViewById(R.id.confSecondSimUseImageBtn);
            secondSimNameView = (TextView) findViewById(R.id.confSecondSimName);
            // The configure layout serves both modes: an action containing ACTION_CREATE_SHORTCUT
            // means a shortcut, anything else (including null) means a widget, and the widget mode
            // hides the SIM chooser.
            if (action == null || action.isEmpty() || !action.contains(Intent.ACTION_CREATE_SHORTCUT)) {
                isShortcut = false;
                simUseLayout.setVisibility(View.GONE);
            }
            else {
                isShortcut = true;
                View isDisplayedNameBtn = findViewById(R.id.confDisplaySimNameChk);
                isDisplayedNameBtn.setVisibility(View.GONE);
                // Needs the views found above, so it must run after them; the name is then preset
                // to the first SIM until the user picks another.
                updateSimInfo(false);
                settings.setName(firstSimName);
            }
        }
    }

    /**
     * Handles the icons, names and radio buttons of both SIMs. A tapped radio button checks
     * itself, so those cases only clear the other one, while icon and name taps set both radios by
     * hand.
     */
    public void onSimToUseClick(View v) {
        switch (v.getId()) {
            case R.id.confFirstSimUseImageBtn:
            case R.id.confFirstSimName:
                firstSimRadio.setChecked(true);
                secondSimRadio.setChecked(false);
                settings.setSimSlot(0);
                settings.setName(firstSimName);
                break;
            case R.id.confFirstSimUseBtn:
                secondSimRadio.setChecked(false);
                settings.setSimSlot(0);
                settings.setName(firstSimName);
                break;
            case R.id.confSecondSimUseImageBtn:
            case R.id.confSecondSimName:
                firstSimRadio.setChecked(false);
                secondSimRadio.setChecked(true);
                settings.setSimSlot(1);
                settings.setName(secondSimName);
                break;
            case R.id.confSecondSimUseBtn:
                firstSimRadio.setChecked(false);
                settings.setSimSlot(1);
                settings.setName(secondSimName);
                break;
        }
    }

    /**
     * Fills the name and icon fields for both SIMs and shows them. isShortcutCreation is passed
     * through to getSimIconResource.
     */
    private void updateSimInfo(boolean isShortcutCreation) {
        // Stored SIM info has the form "name:colorResId". The name may hold colons, so it splits at
        // the last one.
        String def = "SIM #1:2131492922";
        // Fallback chain: the combined preference is used if present; otherwise the plain name
        // plus a fixed suffix; otherwise a fixed default. A null or empty name counts as missing.
        String current = prefs.getString("pref_first_sim_name", null);
        if (current != null && !current.equals("")) {
            current += ":2131492922";
        }
        else {
            current = def;
        }
        String prefStr = prefs.getString("pref_sim_info_settings_category_first_sim", current);
        // The lookahead matches only a colon with no colon after it, so "Home:Work:7" splits into
        // "Home:Work" and "7".
        String[] info = prefStr.split(":(?=[^:]*$)");
        firstSimName = info[0];
        // Uses the design held in settings, so calling this again after a design change picks the
        // matching icon.
        firstSimIconRes = SimSelectorWidget.getSimIconResource(this, Integer.parseInt(info[1]), settings.getDesign(), isShortcutCreation);

        def = "SIM #2:2131492927";
        current = prefs.getString("pref_second_sim_name", null);
        if (current != null && !current.equals("")) {
            current += ":2131492927";
        }
        else {
            current = def;
        }
        prefStr = prefs.getString("pref_sim_info_settings_category_second_sim", current);
        info = prefStr.split(":(?=[^:]*$)");
        secondSimName = info[0];
        secondSimIconRes = SimSelectorWidget.getSimIconResource(this, Integer.parseInt(info[1]), settings.getDesign(), isShortcutCreation);
        firstSimImageBtn.setBackgroundResource(firstSimIconRes);
        firstSimNameView.setText(firstSimName);

        secondSimImageBtn.setBackgroundResource(secondSimIconRes);
        secondSimNameView.setText(secondSimName);
    }

    /**
     * Bound to both the Cancel and the OK button; any other view id does nothing.
     */
    public void OnConfigurationFinished(View v) {
        switch (v.getId()) {
            case R.id.configCancelBtn:
                setResult(RESULT_CANCELED, null);
                finish();
                break;
            case R.id.configOkBtn:
                if (isShortcut) {
                    // Shortcut ids come from a counter kept above Constants.MAX_WIDGET_ID. With no
                    // stored counter the first shortcut gets MAX_WIDGET_ID + 1, the next
                    // MAX_WIDGET_ID + 2, so they share the settings key space with widget ids
                    // without clashing.
                    int currentId = prefs.getInt("SHORTCUT_ID_BEGIN_WITH_KEY", Constants.MAX_WIDGET_ID);
                    currentId++;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("SHORTCUT_ID_BEGIN_WITH_KEY", currentId);
                    editor.commit();
                    widgetId = currentId;
                    saveWidgetSettings(this, widgetId, settings);
                    // The shortcut relaunches this activity with the action that onCreate checks
                    // first, carrying the id that the settings were saved under.
                    Intent shortcutIntent = new Intent("com.ixrivan.android.dss.dualsimselector.ACTION_ON_SHORT_CUT");
                    shortcutIntent.putExtra("com.ixrivan.android.dss.dualsimselector.SHORTCUT_CONTACT_ID", widgetId);
                    Intent intent = new Intent();
                    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, settings.getName());
                    // Called again with true to get the icon meant for a shortcut, for the current
                    // design.
                    updateSimInfo(true);
                    int selectedIconRes = firstSimIconRes;
                    // Any slot other than 0 takes the second SIM's icon.
                    if (settings.getSimSlot() != 0)
                        selectedIconRes = secondSimIconRes;
                    Resources res = getResources();
                    Bitmap selectedBitmap = BitmapFactory.decodeResource(res, selectedIconRes);
                    int iconSize = (int) getResources().getDimension(android.R.dimen.app_icon_size);
                    // Scaled to a square of the platform launcher icon size without filtering.
                    Bitmap iconBitmap = Bitmap.createScaledBitmap(selectedBitmap, iconSize, iconSize, false);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    saveWidgetSettings(this, widgetId, settings);
                    SimSelectorWidget.updateWidget(this, AppWidgetManager.getInstance(this), widgetId);
                    Intent resultValue = new Intent();
                    // The widget host expects the widget id in the OK result.
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    setResult(RESULT_OK, resultValue);
                    finish();
                }
        }
    }

    public void onActionClick(View v) {
        switch (v.getId()) {
            case R.id.confOpenDialer:
                // Action codes are 1 for the dialer and 2 for contacts, the same values onCreate
                // checks when a shortcut runs.
                settings.setAction(1);
                break;
            case R.id.confOpenContacts:
                settings.setAction(2);
                break;
        }
    }

    public void onConfSimDesign(View v) {
        switch (v.getId()) {
            case R.id.confSimpleSimDesignBtn:
            case R.id.confSimpleSimDesign:
                // Design code 1 is simple and 2 is chip. Both radios are set explicitly so that
                // only one of them is checked, whichever view was tapped.
                settings.setDesign(1);
                ((RadioButton) findViewById(R.id.confChipSimDesign)).setChecked(false);
                ((RadioButton) findViewById(R.id.confSimpleSimDesign)).setChecked(true);
                break;
            case R.id.confChipSimDesignBtn:
            case R.id.confChipSimDesign:
                settings.setDesign(2);
                ((RadioButton) findViewById(R.id.confSimpleSimDesign)).setChecked(false);
                ((RadioButton) findViewById(R.id.confChipSimDesign)).setChecked(true);
                break;
        }
    }

    public void onConfDisplaySimNameChk(View v) {
        CheckBox chk = (CheckBox) v;
        settings.setDisplaySimName(chk.isChecked());
    }

    /**
     * Action and design are stored minus one as zero-based indexes, for example contacts (2) is
     * stored as 1, and loadWidgetSettings adds the one back.
     */
    private static void saveWidgetSettings(Context context, int appWidgetId, Settings settings) {
        String widgetKey = "pref_widget_" + String.valueOf(appWidgetId) + "_";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putInt(widgetKey + "PREFS_SIM_WIDGET_ACTION", settings.getAction() - 1);
        prefsEditor.putInt(widgetKey + "PREFS_SIM_WIDGET_DESIGN", settings.getDesign() - 1);
        prefsEditor.putBoolean(widgetKey + "PREFS_SIM_WIDGET_DISPLAY_SIM_NAME", settings.isDisplaySimName());
        prefsEditor.putInt(widgetKey + "PREFS_SIM_WIDGET_SIM_SLOT", settings.getSimSlot());
        prefsEditor.putString(widgetKey + "PREFS_SIM_WIDGET_SIM_NAME", settings.getName());
        prefsEditor.commit();
    }

    /**
     * Missing keys give action and design index 0, slot 0, name "SIM" and display-name true. A
     * stored action of 1 becomes ActionOptions.values()[1].ordinal() + 1 = 2.
     */
    static Settings loadWidgetSettings(Context context, int appWidgetId) {
        Settings settings = new Settings();
        String widgetKey = "pref_widget_" + String.valueOf(appWidgetId) + "_";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int action = prefs.getInt(widgetKey + "PREFS_SIM_WIDGET_ACTION", 0);
        int design = prefs.getInt(widgetKey + "PREFS_SIM_WIDGET_DESIGN", 0);
        int simSlot = prefs.getInt(widgetKey + "PREFS_SIM_WIDGET_SIM_SLOT", 0);
        String name = prefs.getString(widgetKey + "PREFS_SIM_WIDGET_SIM_NAME", "SIM");
        boolean isDisplay = prefs.getBoolean(widgetKey + "PREFS_SIM_WIDGET_DISPLAY_SIM_NAME", true);
        // A stored index outside the enum's range throws ArrayIndexOutOfBoundsException.
        settings.setAction(ActionOptions.values()[action].ordinal() + 1);
        settings.setDesign(DesignOptions.values()[design].ordinal() + 1);
        settings.setDisplaySimName(isDisplay);
        settings.setSimSlot(simSlot);
        settings.setName(name);
        return settings;
    }

    /**
     * Removes exactly the five keys that saveWidgetSettings writes; a new key must be added in all
     * three methods.
     */
    static void deleteWidgetSettings(Context context, int appWidgetId) {
        String widgetKey = "pref_widget_" + String.valueOf(appWidgetId) + "_";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(widgetKey + "PREFS_SIM_WIDGET_ACTION");
        prefsEditor.remove(widgetKey + "PREFS_SIM_WIDGET_DESIGN");
        prefsEditor.remove(widgetKey + "PREFS_SIM_WIDGET_DISPLAY_SIM_NAME");
        prefsEditor.remove(widgetKey + "PREFS_SIM_WIDGET_SIM_SLOT");
        prefsEditor.remove(widgetKey + "PREFS_SIM_WIDGET_SIM_NAME");
        prefsEditor.commit();
    }
}
