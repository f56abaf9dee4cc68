package com.soldelin.appvpn;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.soldelin.zenvpn.R;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
