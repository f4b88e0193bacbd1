/*
 * Tests the services database through the app's helper: removing a service, and upgrading opds.db
 * files written as versions 1 and 2. writeOldDatabase builds the old Services table and sets its
 * version. assertUpgradedKeepingServices then reads the file through the helper, expects version
 * 3, and uses the columns and tables the upgrade must add.
 */
package com.fenlera.opdsbrowser;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OPDSBrowserDatabaseTest {

	/** Writes an older opds.db with services 3 and 7, as that version of the app left it. */
	private static void writeOldDatabase(int version, String servicesColumns) {
		File path = OPDSBrowserApp.getInstance().getDatabasePath(OPDSBrowserDatabase.DATABASE_NAME);
		path.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
		// servicesColumns is spliced in just before AddTime, so when it is not empty it must end
		// with ", "; the version 2 call adds AccessTime.
		db.execSQL("CREATE TABLE Services (_id INTEGER PRIMARY KEY AUTOINCREMENT, Url CHAR(128) UNIQUE NOT NULL, Name CHAR(64), "
				+ servicesColumns + "AddTime DATETIME DEFAULT CURRENT_TIMESTAMP);");
		// Ids 3 and 7 leave a gap, so an upgrade that renumbered the rows would show up as 1 and
		// 2.
		db.execSQL("INSERT INTO Services (_id, Url, Name) VALUES (3, 'http://localhost/a', 'A'), (7, 'http://localhost/b', 'B');");
		db.setVersion(version);
		db.close();
	}

	/** Upgrades through the app's helper and checks that the services and their ids stay. */
	private static void assertUpgradedKeepingServices() throws Exception {
		OPDSBrowserDatabase helper = OPDSBrowserApp.getInstance().getServicesDatabase();
		List<String> services = new ArrayList<>();
		try (Cursor cursor = helper.getServicesCursor()) {
			while (cursor.moveToNext())
				services.add(cursor.getLong(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
		}
		assertEquals(Arrays.asList("3 http://localhost/a A", "7 http://localhost/b B"), services);
		assertEquals(3, helper.getReadableDatabase().getVersion());

		// Writing an access time and a favorite for service 7 needs the upgraded schema, and the
		// favorite must come back with service id 7.
		helper.updateServiceAccessTime(7, new java.util.Date());
		Favorite favorite = new Favorite(7, "Fav", "http://localhost/b/fav");
		helper.addFavorite(favorite);
		try (Cursor cursor = helper.getFavoritesCursor("Url")) {
			cursor.moveToFirst();
			assertEquals(7, helper.getFavorite(cursor.getLong(0)).getServiceId());
		}
		// Selecting IconCachedId throws if that column is missing, and the count of two shows that
		// both services are still there.
		try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT IconCachedId FROM Services", null)) {
			assertEquals(2, cursor.getCount());
		}
	}

	@Test
	public void removingAServiceRemovesItsFavoritesWhileOpenListsKeepTheirRows() throws Exception {
		OPDSBrowserDatabase helper = OPDSBrowserApp.getInstance().getServicesDatabase();
		OPDSService service = new OPDSService();
		service.setName("A");
		service.setUrl("http://localhost/a");
		helper.addService(service);
		try (Cursor services = helper.getServicesCursor()) {
			services.moveToFirst();
			helper.addFavorite(new Favorite(services.getLong(0), "Fav", "http://localhost/a/fav"));
		}
		// Both cursors are opened before the removal and still report their one row afterwards;
		// only a fresh query shows that the favorite went with its service.
		try (Cursor services = helper.getServicesCursor(); Cursor favorites = helper.getFavoritesCursor("Url")) {
			helper.removeService("http://localhost/a");
			assertEquals(1, services.getCount());
			assertEquals(1, favorites.getCount());
		}
		try (Cursor favorites = helper.getFavoritesCursor("Url")) {
			assertEquals(0, favorites.getCount());
		}
	}

	@Test
	public void version1DatabaseUpgradesKeepingItsServices() throws Exception {
		writeOldDatabase(1, "");
		assertUpgradedKeepingServices();
	}

	@Test
	public void version2DatabaseUpgradesKeepingItsServices() throws Exception {
		writeOldDatabase(2, "AccessTime DATETIME DEFAULT NULL, ");
		assertUpgradedKeepingServices();
	}
}
