/*
 * Preference row that shows one SIM's name and color, with a button labelled 1 or 2. The stored
 * value has the form "name:colorId" under the preference's own key; when it is missing, a default
 * is built from a separate plain-name preference and a fixed color for that slot. onBindView
 * caches the views, draws them with updateView, and attaches a click listener and a
 * shared-preference listener. Those listeners live in other classes, which reach this object's
 * private state through the static read accessors and refreshView.
 */
package com.ixrivan.android.dss.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dualsimselector.android.era19.com.dualsimselector.R;

import unnamed.SimInfoClickListener;
import unnamed.PreferenceChangeListener;

public class SimInfoPreference extends Preference {

    private Activity activity;
    private SharedPreferences prefs;
    private String key;
    private TextView nameView;
    private Button colorButton;
    private int colorRes;
    private String simName;
    private View.OnClickListener clickListener;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
     * The static accessors give the listener classes access to the key, name, color and activity
     * that updateView and the constructor set.
     */
    public static String readKey(SimInfoPreference preference) {
        return preference.key;
    }

    public static String readSimName(SimInfoPreference preference) {
        return preference.simName;
    }

    public static int readColorRes(SimInfoPreference preference) {
        return preference.colorRes;
    }

    public static Activity readActivity(SimInfoPreference preference) {
        return preference.activity;
    }

    public static void refreshView(SimInfoPreference preference) {
        preference.updateView();
    }

    public SimInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires inflation from an Activity context; any other Context throws
        // ClassCastException.
        activity = (Activity) context;
        setLayoutResource(R.layout.pref_sim_info_layout);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The fields set here are only valid after the first bind, and updateView relies on them.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        key = getKey();
        nameView = (TextView) view.findViewById(R.id.prefSimInfoName);
        colorButton = (Button) view.findViewById(R.id.prefSimInfoColorBtn);
        updateView();
        clickListener = new SimInfoClickListener(this);
        nameView.setOnClickListener(clickListener);
        colorButton.setOnClickListener(clickListener);
        prefListener = new PreferenceChangeListener(this);
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

    }

    /**
     * Example: key "…first_sim" with no name stored gives a default of "SIM #1:" plus the blue
     * color id, and the button shows "1"; a key without "first" uses the second-SIM name, red and
     * "2".
     */
    private void updateView() {
        simName = "SIM #";
        colorRes = 0;
        String current;
        String defaultString = "";
        if (key.contains("first")) {
            current = prefs.getString("pref_first_sim_name", null);
            defaultString = "1";
            colorRes = R.color.sim_color_blue;
        }
        else {
            current = prefs.getString("pref_second_sim_name", null);
            defaultString = "2";
            colorRes = R.color.sim_color_red;
        }
        if (current != null && !current.equals("")) {
            simName = current;
        }
        else {
            simName += defaultString;
        }
        current = simName + ":" + String.valueOf(colorRes);
        String defaultValue = current;
        String info = prefs.getString(key, defaultValue);
        // Split at the last colon: an operator name may hold colons.
        String[] splited = info.split(":(?=[^:]*$)");
        simName = splited[0];
        // Whatever number is stored is passed through resolveColorRes before it is used as a
        // background.
        colorRes = Integer.parseInt(splited[1]);
        colorRes = resolveColorRes(activity, colorRes);
        nameView.setText(simName);
        colorButton.setBackgroundResource(colorRes);
        colorButton.setText(defaultString);
    }

    // Maps known stored ids to SIM colors; any other id is kept if it resolves to a color
    public static int resolveColorRes(Context context, int colorRes) {
        // Black is the result for customPanel, which breaks without changing it, and for ids that
        // fail to resolve.
        int newColorRes = R.color.sim_color_black;
        switch (colorRes) {
            case R.color.primary_text_default_material_light:
            case R.id.custom:
                newColorRes = R.color.sim_color_blue;
                break;
            case R.color.primary_text_disabled_material_dark:
            case R.id.buttonPanel:
                newColorRes = R.color.sim_color_green;
                break;
            case R.color.primary_text_disabled_material_light:
            case R.id.expanded_menu:
                newColorRes = R.color.sim_color_red;
                break;
            case R.color.ripple_material_dark:
            case R.id.checkbox:
                newColorRes = R.color.sim_color_vilate;
                break;
            case R.id.customPanel:
                break;
            // Other ids are kept only if getColor finds them; a NotFoundException turns them into
            // black.
            default:
                try {
                    context.getResources().getColor(colorRes);
                } catch (Resources.NotFoundException e) {
                    colorRes = R.color.sim_color_black;
                }
                newColorRes = colorRes;
                break;
        }
        return newColorRes;
    }
}
