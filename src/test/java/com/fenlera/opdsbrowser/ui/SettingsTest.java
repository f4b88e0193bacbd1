/*
 * Drives the settings screen under Robolectric, opened from the main drawer, and checks that each
 * preference row writes the value the rest of the app reads. The download-folder test covers three
 * paths. The summary and the edit field first show the default. A typed path is saved and then
 * reaches FileDownloadService when a book is downloaded through BrowserActivityTest's feed setup.
 * A folder chosen in FileExplorerActivity comes back through chained activity results into the
 * still-open dialog. The second test taps the checkbox, list and multi-select rows by position, so
 * rows 0 to 3 must keep that order.
 */
package com.fenlera.opdsbrowser.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlera.opdsbrowser.AppTestSupport;
import com.fenlera.opdsbrowser.FileDownloadService;
import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import static com.fenlera.opdsbrowser.AppTestSupport.find;
import static com.fenlera.opdsbrowser.AppTestSupport.launchNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Opens the settings screen from the drawer. */
	private static SettingsActivity openSettings() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView navigation = (ListView)main.findViewById(R.id.navigation_list);
		// Position 2 of the drawer must be the settings entry; the id is read from the adapter so
		// that listeners keyed on the id see the real row.
		navigation.performItemClick(null, 2, navigation.getItemIdAtPosition(2));
		return launchNext(main);
	}

	/** Taps the settings row at the position and returns the dialog it opens. */
	private static AlertDialog tapRow(SettingsActivity settings, int position) throws Exception {
		settings.getListView().performItemClick(null, position, position);
		AppTestSupport.settle();
		// The row's item is the Preference itself, so this cast fails for any row that is not a
		// DialogPreference, and the dialog exists only once the click above has shown it.
		return (AlertDialog)((DialogPreference)settings.getListView().getItemAtPosition(position)).getDialog();
	}

	/** Gives the request that the activity started last the result of the one it started. */
	private static void returnResult(Activity from, Activity finished) {
		// Takes the intent that the first activity started for a result and hands it the second
		// activity's result code and data, as the system would when that activity finishes.
		Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	@Test
	public void downloadFolderIsShownTypedAndBrowsed() throws Exception {
		OPDSBrowserApp app = OPDSBrowserApp.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		SettingsActivity settings = openSettings();
		// Nothing is stored under target_path yet, so the summary must equal the app's default
		// path.
		assertEquals(app.getDefaultTargetPath(), settings.findPreference("target_path").getSummary());

		AlertDialog dialog = tapRow(settings, 1);
		EditText path = find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals(app.getDefaultTargetPath(), path.getText().toString());
		String typed = folder.getRoot().getPath();
		path.setText(typed);
		AppTestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(typed, prefs.getString("target_path", null));
		assertEquals(typed, settings.findPreference("target_path").getSummary());

		// This block borrows another test class for its feed server and browsing helpers, and
		// tearDown runs in finally so that its setup is undone even when the check fails.
		BrowserActivityTest browsing = new BrowserActivityTest();
		browsing.setUp();
		try {
			browsing.server().serveFeed("/root", BrowserActivityTest.BOOK);
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			BrowserActivity browser = browsing.browse("/root");
			BrowserActivityTest.tapLink(BrowserActivityTest.row(browser, 0), R.id.DownloadLinksText, "epub");
			assertEquals(typed, shadowOf(app).getNextStartedService().getStringExtra(FileDownloadService.EXTRAS_TARGET_PATH));
		} finally {
			browsing.tearDown();
		}

		// The typed root now holds only sub, and sub holds only inner, so row 0 is sub at the top
		// level and inner one level down.
		File inner = new File(folder.newFolder("sub"), "inner");
		inner.mkdir();
		dialog = tapRow(settings, 1);
		Button browse = find(dialog.getWindow().getDecorView(), Button.class);
		browse.performClick();
		FileExplorerActivity top = launchNext(settings);
		ListView files = (ListView)top.findViewById(R.id.FilesList);
		assertEquals("sub", files.getItemAtPosition(0).toString());
		files.performItemClick(null, 0, 0);
		FileExplorerActivity sub = launchNext(top);
		ListView subFiles = (ListView)sub.findViewById(R.id.FilesList);
		// A long press on inner picks it. Results then go back innermost first, sub to top and
		// then top to settings, which is what places the path into the dialog's field.
		subFiles.getOnItemLongClickListener().onItemLongClick(subFiles, null, 0, 0);
		returnResult(top, sub);
		returnResult(settings, top);
		path = find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals(inner.getPath(), path.getText().toString());
		AppTestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(inner.getPath(), prefs.getString("target_path", null));
	}

	@Test
	public void otherSettingsAreStoredUnderTheKeysTheBrowserReads() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OPDSBrowserApp.getInstance());
		SettingsActivity settings = openSettings();

		// One tap flips the row-0 checkbox; reading it with a default of true means only a stored
		// false passes.
		settings.getListView().performItemClick(null, 0, 0);
		assertFalse(prefs.getBoolean("show_images", true));

		// Picking the second entry of the downloader list stores its value "1"; reading with a
		// default of "0" means an unsaved choice fails.
		tapRow(settings, 2).getListView().performItemClick(null, 1, 1);
		AppTestSupport.settle();
		assertEquals("1", prefs.getString("pref_used_downloader", "0"));

		AlertDialog types = tapRow(settings, 3);
		types.getListView().performItemClick(null, 1, 1);
		AppTestSupport.press(types, DialogInterface.BUTTON_POSITIVE);
		// Only the second type is checked before confirming, so the stored set must be exactly
		// {"1"}, and no type may be checked by default.
		assertEquals(Collections.singleton("1"), prefs.getStringSet("connectivity_type_warning", null));
	}
}
