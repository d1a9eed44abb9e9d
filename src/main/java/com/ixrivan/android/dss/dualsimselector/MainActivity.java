/*
 * Shows the settings screen by placing a SettingsFragment as the activity's whole content, and
 * passes each result delivered to the activity on to that fragment.
 */
package com.ixrivan.android.dss.dualsimselector;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import unnamed.SettingsFragment;

public class MainActivity extends ActionBarActivity {

    private SettingsFragment _settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, _settingsFragment)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // _settingsFragment is assigned in onCreate, which runs before any result can arrive here.
        _settingsFragment.onActivityResult(requestCode, resultCode, data);
    }
}
