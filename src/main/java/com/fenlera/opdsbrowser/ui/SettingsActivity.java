package com.fenlera.opdsbrowser.ui;

import android.content.Intent;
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

	/**
	 * Hands the folder that FileExplorerActivity returns to the download folder's dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PathDialogPreference.REQUEST_BROWSE && resultCode == RESULT_OK)
			((PathDialogPreference)findPreference("target_path")).onFolderChosen(data.getStringExtra(FileExplorerActivity.EXTRAS_RESULT_PATH));
	}
}
