/*
 * Robolectric tests that tap epub links on the browser screen, run the download service by hand
 * against a local feed server and check the saved files, notifications, Wi-Fi warning,
 * system-downloader choice and confirmation-dialog naming. Setup reuses BrowserActivityTest's
 * server and browse helpers, points target_path at a temporary folder and serves three entries:
 * one whose body each test sets, one named by Content-Disposition and one failing with 500. The
 * helpers tapEpub and runDownload must pair up, one run per tap that starts the service, because
 * runDownload consumes the queued service intent and clears the notification it waits for.
 */
package com.fenlera.opdsbrowser.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.widget.EditText;

import com.fenlera.opdsbrowser.AppTestSupport;
import com.fenlera.opdsbrowser.FeedServer;
import com.fenlera.opdsbrowser.FileDownloadService;
import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.fenlera.opdsbrowser.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Each test gets a fresh root directory; both the download target and the confirmation test's
	 * files live under it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Used as a fixture rather than as a test: its setUp and tearDown are called from this class's
	 * own so its server and browse helper can be shared.
	 */
	private final BrowserActivityTest mBrowsing = new BrowserActivityTest();
	private FeedServer server;
	private OPDSBrowserApp app;
	/**
	 * Never created by the test; assertions only look for files in it after downloads.
	 */
	private File target;

	@Before
	public void setUp() throws Exception {
		mBrowsing.setUp();
		server = mBrowsing.server();
		app = OPDSBrowserApp.getInstance();
		target = new File(folder.getRoot(), "books");
		// commit writes synchronously, so the path is stored before any download reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("target_path", target.getPath()).commit();
		// Row positions used by tapEpub follow this order: 0 is "Book One", 1 is "Named", 2 is
		// "Broken".
		server.serveFeed("/root", entry("Book One", "@/books/1.epub") + entry("Named", "@/named") + entry("Broken", "@/broken"));
		server.serve("/named", exchange -> {
			// The download from this entry is expected to be saved as moby.epub, so this header's
			// name wins over the entry title "Named".
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"moby.epub\"");
			FeedServer.send(exchange, 200, "application/epub+zip", "moby".getBytes());
		});
		// The failure test expects the notification title to carry this status's reason phrase,
		// "Internal Server Error".
		server.serve("/broken", exchange -> FeedServer.send(exchange, 500, "text/plain", "broken".getBytes()));
	}

	@After
	public void tearDown() {
		mBrowsing.tearDown();
	}

	/**
	 * Title and href are concatenated without XML escaping, so they must not contain markup
	 * characters.
	 */
	private static String entry(String title, String href) {
		return "<entry><title>" + title + "</title>"
				+ "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"" + href + "\"/></entry>";
	}

	/** Taps an entry's epub link, and grants storage permission when asked. */
	private void tapEpub(BrowserActivity browser, int position) {
		// Read before the tap, because the tap is what triggers the request; when already granted
		// no request is expected and none is checked.
		boolean granted = app.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		BrowserActivityTest.tapLink(BrowserActivityTest.row(browser, position), R.id.DownloadLinksText, "epub");
		if (!granted) {
			ShadowActivity.PermissionsRequest asked = shadowOf(browser).getLastRequestedPermission();
			// Exactly one permission, the storage write, must be asked for.
			assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
			// The grant is recorded before the result is delivered, so the activity finds the
			// permission held when it handles the result.
			shadowOf(app).grantPermissions(asked.requestedPermissions);
			browser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		}
	}

	/** Runs the download that the app asked for, as Android runs its service, and waits for it. */
	private Notification runDownload() throws Exception {
		// Pops one queued service intent, so calling this without a preceding tap that started the
		// service fails.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloadService.class.getName(), started.getComponent().getClassName());
		// Mimics the system lifecycle: create, then one start command with flags 0 and start id 1.
		Robolectric.buildService(FileDownloadService.class, started).create().startCommand(0, 1);
		// title(null) returns "Downloading", so the wait also continues while no notification has
		// appeared yet.
		waitFor(() -> !title(notification()).equals("Downloading"));
		Notification done = notification();
		// Clearing keeps at most one notification shown for the next download, which
		// notification() asserts.
		notifications().cancelAll();
		return done;
	}

	private NotificationManager notifications() {
		return (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The download's notification: each test's downloads are cleared once they end. */
	private Notification notification() {
		List<Notification> shown = shadowOf(notifications()).getAllNotifications();
		// A second notification left over from an earlier download fails the test here.
		assertTrue(shown.size() <= 1);
		return shown.isEmpty() ? null : shown.get(0);
	}

	private static String title(Notification notification) {
		// Null is mapped to "Downloading" so waiting code treats "nothing shown yet" as still in
		// progress.
		return notification == null ? "Downloading" : notification.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void downloadSavesTheFileNamedFromTitleOrServerWithNotifications() throws Exception {
		// Holds back the second half of the body so progress can be observed mid-transfer.
		CountDownLatch rest = new CountDownLatch(1);
		server.serve("/books/1.epub", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/epub+zip");
			// Declared length 8 is "half" plus "done", 4 bytes each; after the first write
			// progress is 4 of 8, which is 50.
			exchange.sendResponseHeaders(200, 8);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("half".getBytes());
				out.flush();
				// Blocks the server's handler until the test releases it after checking the 50%
				// notification.
				rest.await();
				out.write("done".getBytes());
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		BrowserActivity browser = mBrowsing.browse("/root");
		tapEpub(browser, 0);
		// runDownload is not used here because it waits for completion, which cannot happen until
		// the latch is released.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(FileDownloadService.class, started).create().startCommand(0, 1);
		waitFor(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) == 50);
		assertEquals("Downloading", title(notification()));
		rest.countDown();
		waitFor(() -> title(notification()).equals("Download complete"));
		// The completed notification's content intent carries the URI of the saved file, queried
		// below as a content provider.
		Uri opened = shadowOf(notification().contentIntent).getSavedIntent().getData();
		notifications().cancelAll();
		// Name comes from the entry title plus ".epub"; the body must contain both halves in
		// order.
		assertEquals("halfdone", new String(java.nio.file.Files.readAllBytes(new File(target, "Book One.epub").toPath())));
		try (Cursor viewed = app.getContentResolver().query(opened, null, null, null, null)) {
			viewed.moveToFirst();
			assertEquals("Book One.epub", viewed.getString(viewed.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			// SIZE matches the 8 bytes written.
			assertEquals(8, viewed.getLong(viewed.getColumnIndex(OpenableColumns.SIZE)));
		}

		// "Book One.epub" already exists, so this save is expected as "Book One(1).epub", with no
		// space before the number.
		server.serve("/books/1.epub", "application/epub+zip", "again");
		tapEpub(browser, 0);
		assertEquals("Download complete", title(runDownload()));
		assertTrue(new File(target, "Book One(1).epub").exists());

		tapEpub(browser, 1);
		// Row 1's server name wins over its title, giving moby.epub.
		assertEquals("Download complete", title(runDownload()));
		assertTrue(new File(target, "moby.epub").exists());
	}

	@Test
	public void anHttpErrorGivesTheFailedNotificationAndNoFile() throws Exception {
		// Granted up front, so tapEpub expects no permission request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		BrowserActivity browser = mBrowsing.browse("/root");
		tapEpub(browser, 2);
		assertEquals("Download failed: Internal Server Error", title(runDownload()));
		// After the 500 no file named from the title is left behind.
		assertFalse(new File(target, "Broken.epub").exists());
	}

	/** The phone's active network becomes one of the given ConnectivityManager type (TYPE_*). */
	private void connectOn(int type) {
		// Replaces the active network with a connected one of the given type, subtype 0 and
		// available.
		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void listedConnectionTypesAskBeforeDownloading() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Types are stored as strings; with only "1" listed, the Wi-Fi connection below asks first
		// and the mobile one does not.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putStringSet("connectivity_type_warning", new HashSet<>(Collections.singletonList("1"))).commit();
		connectOn(ConnectivityManager.TYPE_WIFI);
		BrowserActivity browser = mBrowsing.browse("/root");

		tapEpub(browser, 0);
		AlertDialog warning = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		// Declining starts no service at all.
		AppTestSupport.press(warning, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedService());

		tapEpub(browser, 0);
		// Accepting starts the service with the tapped link as its source URL; the assertion also
		// consumes that intent.
		AppTestSupport.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(server.url("/books/1.epub"), shadowOf(app).getNextStartedService().getStringExtra(FileDownloadService.EXTRAS_SOURCE_URL));

		connectOn(ConnectivityManager.TYPE_MOBILE);
		// Clears the earlier warning dialog so the null check below sees only dialogs from this
		// tap.
		ShadowDialog.reset();
		tapEpub(browser, 0);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(FileDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theSystemDownloaderGetsTheLinkWhenChosen() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With pref_used_downloader set to "1" the link goes to DownloadManager instead of the
		// app's own service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_used_downloader", "1").commit();
		BrowserActivity browser = mBrowsing.browse("/root");
		tapEpub(browser, 0);

		DownloadManager manager = (DownloadManager)app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Exactly one request is enqueued, for the tapped link.
		assertEquals(1, shadowOf(manager).getRequestCount());
		assertEquals(server.url("/books/1.epub"), shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void confirmationShowsFolderAndNameAndNumbersTakenNames() throws Exception {
		// Directory, base name and extension are passed as separate extras.
		Intent intent = new Intent(app, DownloadConfirmationDialog.class)
				.putExtra(DownloadConfirmationDialog.EXTRAS_TARGET_DIRECTORY, folder.getRoot().getPath())
				.putExtra(DownloadConfirmationDialog.EXTRAS_TARGET_FILENAME, "book")
				.putExtra(DownloadConfirmationDialog.EXTRAS_TARGET_EXTENSION, ".epub");
		DownloadConfirmationDialog dialog = Robolectric.buildActivity(DownloadConfirmationDialog.class, intent).setup().get();
		assertEquals(folder.getRoot().getPath(), ((EditText)dialog.findViewById(R.id.TargetDirectory)).getText().toString());
		// The filename field shows base name and extension joined.
		assertEquals("book.epub", ((EditText)dialog.findViewById(R.id.TargetFilename)).getText().toString());

		String dir = folder.getRoot().getPath();
		// No file exists yet, so the base name comes back unchanged and without the extension.
		assertEquals("book", DownloadConfirmationDialog.getUniqueFilename(dir, "book", ".epub"));
		folder.newFile("book.epub");
		folder.newFile("book (1).epub");
		// With "book.epub" and "book (1).epub" taken, the next free name is "book (2)": numbered
		// with a space and parentheses, extension left off.
		assertEquals("book (2)", DownloadConfirmationDialog.getUniqueFilename(dir, "book", ".epub"));
	}
}
