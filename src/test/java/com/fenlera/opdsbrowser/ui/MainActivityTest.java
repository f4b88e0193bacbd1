/*
 * Robolectric tests of the main screen: on first start it shows the services fragment, stores the
 * default download path and a first-installed version of 1, and its drawer opens from the home
 * button and switches to favorites or starts the settings screen.
 */
package com.fenlera.opdsbrowser.ui;

import android.app.Fragment;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.fenlera.opdsbrowser.AppTestSupport;
import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstStartShowsServicesAndStoresDefaults() throws Exception {
		OPDSBrowserApp app = (OPDSBrowserApp)RuntimeEnvironment.getApplication();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets pending work run before the shown fragment and stored preferences are checked.
		AppTestSupport.settle();

		Fragment shown = activity.getFragmentManager().findFragmentById(R.id.main_frame);
		assertTrue(shown instanceof ServicesFragment);
		assertNotNull(activity.findViewById(R.id.AddService));
		assertEquals(app.getDefaultTargetPath(),
				PreferenceManager.getDefaultSharedPreferences(app).getString("target_path", null));
		// The key is spelled as the app stores it.
		assertEquals(1, app.getSharedPreferences(OPDSBrowserApp.DYNAMIC_APPLICATION_PREFERENCES, 0).getInt("FirtInstalledVersion", 0));
	}

	@Test
	public void drawerOpensAndSwitchesScreens() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DrawerLayout drawer = (DrawerLayout)activity.findViewById(R.id.main_layout);
		ListView navigation = (ListView)activity.findViewById(R.id.navigation_list);

		shadowOf(activity).clickMenuItem(android.R.id.home);
		// The drawer counts as open only after its frames are drawn.
		AppTestSupport.drawFrames(activity);
		assertTrue(drawer.isDrawerOpen(navigation));

		// Item 1 swaps the main frame to favorites, while item 2 starts another activity instead.
		navigation.performItemClick(navigation.getChildAt(1), 1, navigation.getItemIdAtPosition(1));
		AppTestSupport.settle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_frame) instanceof FavoritesFragment);
		assertNotNull(activity.findViewById(R.id.FavoritesList));

		navigation.performItemClick(navigation.getChildAt(2), 2, navigation.getItemIdAtPosition(2));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started intent, so the settings screen is built from it to
		// check its target_path preference.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		assertNotNull(settings.findPreference("target_path"));
	}
}
