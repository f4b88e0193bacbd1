package com.fenlera.opdsbrowser.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fenlera.opdsbrowser.R;

/**
 * The settings screen, opened from the drawer: show_images, target_path, pref_used_downloader and
 * connectivity_type_warning in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
