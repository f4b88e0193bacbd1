/*
 * Robolectric tests for managing services and favorites through the UI: a service is validated,
 * added, edited and removed via the properties screen and the long-press menu; a favorite is added
 * from the browser across a recreate, then opened, edited and removed; and the services list's
 * scroll position survives switching screens. Results are checked both in the list views and in
 * the app's services database. Helpers read rows, open a row's long-press menu, pick menu items by
 * title and answer confirmation dialogs.
 */
package com.fenlera.opdsbrowser.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.opdsbrowser.AppTestSupport;
import com.fenlera.opdsbrowser.FeedServer;
import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.OPDSBrowserDatabase;
import com.fenlera.opdsbrowser.OPDSService;
import com.fenlera.opdsbrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fenlera.opdsbrowser.AppTestSupport.find;
import static com.fenlera.opdsbrowser.AppTestSupport.launchNext;
import static com.fenlera.opdsbrowser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesAndFavoritesTest {

	/**
	 * The app's own database, so services added here appear on screen and what the screens save is
	 * counted here.
	 */
	private final OPDSBrowserDatabase db = OPDSBrowserApp.getInstance().getServicesDatabase();

	private static int count(Cursor cursor) {
		try {
			return cursor.getCount();
		} finally {
			// Closed even if getCount throws, so counting never leaks a cursor.
			cursor.close();
		}
	}

	/** The rows that a services or favorites list shows: name and URL. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Builds each row fresh from the adapter, so rows scrolled off screen are read too.
			View row = list.getAdapter().getView(i, null, list);
			// One helper serves both lists by choosing the name and URL view ids from the list's
			// id.
			rows.add(((TextView)row.findViewById(list.getId() == R.id.ServicesList ? R.id.ServiceName : R.id.FavoriteName)).getText()
					+ " " + ((TextView)row.findViewById(list.getId() == R.id.ServicesList ? R.id.ServiceUrl : R.id.FavoriteUrl)).getText());
		}
		return rows;
	}

	/** Long-presses the row and returns the titles of the context menu that opens. */
	private static AlertDialog longPress(ListView list, int position) throws Exception {
		AppTestSupport.settle();
		// getChildAt indexes visible children only, so the position is shifted by the first
		// visible one; the row must be on screen.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		AppTestSupport.settle();
		// The menu is found as the latest dialog shown.
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	private static List<String> titles(AlertDialog menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			titles.add(menu.getListView().getItemAtPosition(i).toString());
		return titles;
	}

	private static void choose(AlertDialog menu, String title) throws Exception {
		int position = titles(menu).indexOf(title);
		menu.getListView().performItemClick(null, position, position);
		AppTestSupport.settle();
	}

	private static void answer(String button) throws Exception {
		// Any text other than "Yes" presses the negative button.
		AppTestSupport.press(ShadowDialog.getLatestDialog(), button.equals("Yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
	}

	/** Types into the properties screen and taps Save. */
	private static void save(ServicePropertiesActivity properties, String name, String url) {
		((EditText)properties.findViewById(R.id.ServiceName)).setText(name);
		((EditText)properties.findViewById(R.id.ServiceUrl)).setText(url);
		// Save is found as a Button under the content view.
		find(properties.findViewById(android.R.id.content), Button.class).performClick();
	}

	/** The user comes back to the screen from another one. */
	private static void returnTo(ActivityController<MainActivity> main) throws Exception {
		// A full pause-to-resume cycle, as when coming back from the properties screen, so the
		// list shows the saved change.
		main.pause().stop().restart().start().resume();
		AppTestSupport.settle();
	}

	@Test
	public void addEditAndRemoveAService() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ListView services = (ListView)main.findViewById(R.id.ServicesList);
		main.findViewById(R.id.AddService).performClick();
		ServicePropertiesActivity add = launchNext(main);

		// Each row is name, URL and expected toast; new String(new char[64]) is 64 NUL characters,
		// turned into 64 'n's to exceed the name limit.
		String[][] refused = {
				{"", "http://localhost/opds", "The service name is empty."},
				{new String(new char[64]).replace('\0', 'n'), "http://localhost/opds", "The service name is too long."},
				{"Local", "", "The service URL is empty."},
				{"Local", "localhost/opds", "no protocol: localhost/opds"}};
		for (String[] input : refused) {
			save(add, input[0], input[1]);
			assertEquals(input[2], ShadowToast.getTextOfLatestToast());
		}
		AppTestSupport.settle();
		// None of the refused inputs may have stored a row.
		assertEquals(0, count(db.getServicesCursor()));

		save(add, "Local", "http://localhost/opds");
		// Saving finishes the properties screen; the wait covers that finishing not happening at
		// once.
		waitFor(add::isFinishing);
		returnTo(controller);
		assertEquals(Arrays.asList("Local http://localhost/opds"), rows(services));

		choose(longPress(services, 0), "Edit");
		ServicePropertiesActivity edit = launchNext(main);
		// The edit screen fills its fields after opening, hence the wait before reading them.
		waitFor(() -> ((EditText)edit.findViewById(R.id.ServiceName)).getText().toString().equals("Local"));
		assertEquals("http://localhost/opds", ((EditText)edit.findViewById(R.id.ServiceUrl)).getText().toString());
		save(edit, "Renamed", "http://localhost/other");
		waitFor(edit::isFinishing);
		returnTo(controller);
		assertEquals(Arrays.asList("Renamed http://localhost/other"), rows(services));

		choose(longPress(services, 0), "Remove");
		// Declining leaves the row in place.
		answer("No");
		assertEquals(1, services.getCount());
		choose(longPress(services, 0), "Remove");
		answer("Yes");
		waitFor(() -> services.getCount() == 0);
		assertEquals(0, count(db.getServicesCursor()));
	}

	@Test
	public void favoritesAreAddedBrowsedEditedAndRemoved() throws Exception {
		OPDSService service = new OPDSService();
		service.setName("Local");
		// The server is closed when the test ends, even on failure.
		try (FeedServer server = new FeedServer()) {
			server.serveFeed("/root", "<entry><title>A</title></entry>");
			service.setUrl(server.url("/root"));
			db.addService(service);
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			ListView services = (ListView)main.findViewById(R.id.ServicesList);
			waitFor(() -> services.getCount() == 1);
			services.performItemClick(null, 0, services.getItemIdAtPosition(0));
			// The browser is built from the intent the services list started.
			ActivityController<BrowserActivity> browsing = Robolectric.buildActivity(BrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup();
			waitFor(() -> !BrowserActivityTest.rows(browsing.get()).isEmpty());

			shadowOf(browsing.get()).clickMenuItem(R.id.menu_add_favorite);
			AppTestSupport.settle();
			// The screen turns with the dialog open, and the system makes the dialog again.
			BrowserActivity browser = browsing.recreate().get();
			AppTestSupport.settle();
			// Found by the tag as the app spells it, since recreate made a new dialog.
			Dialog add = ((DialogFragment)browser.getFragmentManager().findFragmentByTag("add_to_favorites_dailog")).getDialog();
			// The URL field is preset to the browsed feed's URL.
			assertEquals(server.url("/root"), ((TextView)add.findViewById(R.id.FavoriteUrl)).getText().toString());
			((EditText)add.findViewById(R.id.FavoriteName)).setText("Mine");
			add.findViewById(R.id.SaveButton).performClick();
			AppTestSupport.settle();

			ListView navigation = (ListView)main.findViewById(R.id.navigation_list);
			// Drawer item 1 shows the favorites list.
			navigation.performItemClick(null, 1, navigation.getItemIdAtPosition(1));
			AppTestSupport.settle();
			ListView favorites = (ListView)main.findViewById(R.id.FavoritesList);
			waitFor(() -> favorites.getCount() == 1);
			assertEquals(Arrays.asList("Mine " + server.url("/root")), rows(favorites));

			favorites.performItemClick(null, 0, 0);
			BrowserActivity opened = launchNext(main);
			// Opening a favorite passes its URL and the service it was saved from.
			assertEquals(server.url("/root"), opened.getIntent().getStringExtra(BrowserActivity.EXTRAS_URL));
			assertEquals("Local", ((OPDSService)opened.getIntent().getSerializableExtra(BrowserActivity.EXTRAS_SERVICE)).getName());

			AlertDialog menu = longPress(favorites, 0);
			// The favorites menu offers exactly these three items, in this order.
			assertEquals(Arrays.asList("Browse", "Remove", "Edit"), titles(menu));
			choose(menu, "Edit");
			Dialog edit = ((DialogFragment)main.getFragmentManager().findFragmentByTag("favorite_properpties_dialog")).getDialog();
			assertEquals("Mine", ((TextView)edit.findViewById(R.id.FavoriteName)).getText().toString());
			((EditText)edit.findViewById(R.id.FavoriteName)).setText("Renamed");
			edit.findViewById(R.id.SaveButton).performClick();
			waitFor(() -> rows(favorites).equals(Arrays.asList("Renamed " + server.url("/root"))));

			choose(longPress(favorites, 0), "Remove");
			answer("Yes");
			waitFor(() -> favorites.getCount() == 0);
		}
	}

	@Test
	public void servicesListKeepsItsScrollPositionWhenLeftAndShownAgain() throws Exception {
		// Thirty rows are enough that position 20 needs scrolling.
		for (int i = 0; i < 30; i++) {
			OPDSService service = new OPDSService();
			service.setName("Service " + i);
			service.setUrl("http://localhost/" + i);
			db.addService(service);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView navigation = (ListView)main.findViewById(R.id.navigation_list);
		ListView services = (ListView)main.findViewById(R.id.ServicesList);
		waitFor(() -> services.getCount() == 30);
		services.setSelection(20);
		AppTestSupport.settle();
		assertEquals(20, services.getFirstVisiblePosition());

		navigation.performItemClick(null, 1, navigation.getItemIdAtPosition(1));
		AppTestSupport.settle();
		navigation.performItemClick(null, 0, navigation.getItemIdAtPosition(0));
		AppTestSupport.settle();
		ListView shownAgain = (ListView)main.findViewById(R.id.ServicesList);
		waitFor(() -> shownAgain.getCount() == 30);
		AppTestSupport.settle();
		// Coming back builds a new ListView, so the position must be restored rather than kept by
		// the old view.
		assertTrue(shownAgain != services);
		assertEquals(20, shownAgain.getFirstVisiblePosition());
	}
}
