/*
 * Drives BrowserActivity, and MainActivity where a service is opened, against a FeedServer started
 * for each test. Each test serves feeds, opens a browser with start, open or browse, then reads
 * rows, taps links, buttons or menu items, and inspects the intents, dialogs or toasts that
 * follow. Loads run off the main thread and post back to it, so every check on their result goes
 * through waitFor, which runs the main looper until the condition holds. In feed strings, "@"
 * stands for the server's base URL.
 */
package com.fenlera.opdsbrowser.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlera.opdsbrowser.AppTestSupport;
import com.fenlera.opdsbrowser.FeedServer;
import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.OPDSService;
import com.fenlera.opdsbrowser.PhoneDialogs;
import com.fenlera.opdsbrowser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.fenlera.opdsbrowser.AppTestSupport.launchNext;
import static com.fenlera.opdsbrowser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With PhoneDialogs, showDialog(int, Bundle) reaches onCreateDialog(int, Bundle) as it does on a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneDialogs.class)
public class BrowserActivityTest {

	/**
	 * A book entry whose row, once "@" is replaced, shows "Bold summary", "Download: epub",
	 * "Authors: Ann Author" and "Links: More like this". The author's uri and the related link
	 * each open a new browser.
	 */
	static final String BOOK = "<entry><title>Book One</title>"
			+ "<summary type=\"html\">&lt;b&gt;Bold&lt;/b&gt; summary</summary>"
			+ "<author><name>Ann Author</name><uri>@/authors/ann</uri></author>"
			+ "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"@/books/1.epub\"/>"
			+ "<link rel=\"related\" type=\"application/atom+xml\" title=\"More like this\" href=\"@/related\"/></entry>";

	private FeedServer server;

	/**
	 * Each test gets a fresh server on its own port, and tearDown stops it.
	 */
	@Before
	public void setUp() throws Exception {
		server = new FeedServer();
	}

	@After
	public void tearDown() {
		server.close();
	}

	FeedServer server() {
		return server;
	}

	/** Opens a browser on the path as the services list does. */
	ActivityController<BrowserActivity> start(String path) {
		// The service's URL equals the browsed URL. The controller is returned so that a test can
		// recreate the activity, as happens when the screen turns.
		OPDSService service = new OPDSService();
		service.setUrl(server.url(path));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
				.putExtra(BrowserActivity.EXTRAS_URL, server.url(path)).putExtra(BrowserActivity.EXTRAS_SERVICE, service);
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup();
	}

	BrowserActivity open(String path) {
		return start(path).get();
	}

	/** Opens a browser on the path and waits for its first rows. */
	BrowserActivity browse(String path) throws Exception {
		// Waits only until the first rows appear, so later pages or reloads need waits of their
		// own.
		BrowserActivity activity = open(path);
		waitFor(() -> !rows(activity).isEmpty());
		return activity;
	}

	/** The list's rows: an entry's title, or a page header's caption. */
	static List<String> rows(BrowserActivity activity) {
		ListView list = (ListView)activity.findViewById(R.id.EntriesList);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Items that are neither entries nor page headers, such as a footer's, add nothing; a
			// header's caption is read by rendering its view.
			if (item instanceof EntryItem)
				rows.add(((EntryItem)item).getFeedEntry().getTitle());
			else if (item instanceof HeaderItem)
				rows.add(text(list.getAdapter().getView(i, null, list), R.id.FeedPageCaption));
		}
		return rows;
	}

	/**
	 * Builds a new view for the position without a recycled one, so it reflects the data even when
	 * the row is off screen.
	 */
	static View row(BrowserActivity activity, int position) {
		ListView list = (ListView)activity.findViewById(R.id.EntriesList);
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	/** Taps the link whose text is given in the row's text view. */
	static void tapLink(View row, int id, String label) {
		TextView view = (TextView)row.findViewById(id);
		Spanned text = (Spanned)view.getText();
		// Clicks the first ClickableSpan whose covered text equals the label by calling its
		// onClick directly. The view must hold Spanned text, and finding no match fails the test.
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
			if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) {
				span.onClick(view);
				return;
			}
		}
		throw new AssertionError("no link " + label + " in " + text);
	}

	@Test
	public void servicesTapShowsTheCatalogEntries() throws Exception {
		// The latch holds back the server's answer so the progress bar can be seen during the
		// load; it is released further down.
		CountDownLatch release = new CountDownLatch(1);
		server.serve("/root", exchange -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			FeedServer.send(exchange, 200, "application/atom+xml", FeedServer.feed(BOOK
					+ "<entry><title>Two</title><content type=\"html\">&lt;i&gt;Content&lt;/i&gt; text</content></entry>")
					.replace("@", server.url("")).getBytes("UTF-8"));
		});
		OPDSService service = new OPDSService();
		service.setName("Local");
		service.setUrl(server.url("/root"));
		// The service is stored before MainActivity starts, so its list loads it as the single
		// row.
		OPDSBrowserApp.getInstance().getServicesDatabase().addService(service);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView services = (ListView)main.findViewById(R.id.ServicesList);
		waitFor(() -> services.getCount() == 1);

		// launchNext builds the browser from the intent that MainActivity started for the tapped
		// service.
		services.performItemClick(null, 0, services.getItemIdAtPosition(0));
		BrowserActivity browser = launchNext(main);
		assertEquals(server.url("/root"), browser.getIntent().getStringExtra(BrowserActivity.EXTRAS_URL));
		View progress = browser.findViewById(R.id.BrowseProgress);
		waitFor(() -> progress.getVisibility() == View.VISIBLE);
		release.countDown();
		waitFor(() -> rows(browser).size() == 2);
		assertEquals(View.GONE, progress.getVisibility());

		View book = row(browser, 0);
		assertEquals("Book One", text(book, R.id.OPDSEntryTitle));
		// trim drops the whitespace left around the text converted from the HTML summary; the tags
		// themselves are gone.
		assertEquals("Bold summary", text(book, R.id.OPDSEntryDesc).trim());
		assertEquals("Download: epub", text(book, R.id.DownloadLinksText));
		assertEquals("Authors: Ann Author", text(book, R.id.AuthorsText));
		assertEquals("Links: More like this", text(book, R.id.EntryLinksText));
		View two = row(browser, 1);
		assertEquals("Content text", text(two, R.id.OPDSEntryDesc).trim());
		// An entry with no authors hides the authors line rather than leaving it empty.
		assertEquals(View.GONE, two.findViewById(R.id.AuthorsText).getVisibility());
	}

	@Test
	public void failedLoadsShowTheirErrorInAToast() throws Exception {
		// Only the URL is passed, with no service extra. /missing has no responder, so the server
		// answers 404 and the toast names the path.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
				.putExtra(BrowserActivity.EXTRAS_URL, server.url("/missing"));
		Robolectric.buildActivity(BrowserActivity.class, intent).setup();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("/missing"));

		// A server closed at once leaves its port with no listener, so the connection is refused.
		// The reset makes the wait see only the new toast.
		FeedServer closed = new FeedServer();
		closed.close();
		ShadowToast.reset();
		intent.putExtra(BrowserActivity.EXTRAS_URL, closed.url("/root"));
		Robolectric.buildActivity(BrowserActivity.class, intent).setup();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
	}

	@Test
	public void catalogRelatedAndAuthorLinksOpenBrowsers() throws Exception {
		server.serveFeed("/root", "<entry><title>Sub</title>"
				+ "<link type=\"application/atom+xml;profile=opds-catalog\" href=\"@/sub\"/></entry>" + BOOK);
		BrowserActivity browser = browse("/root");
		ListView list = (ListView)browser.findViewById(R.id.EntriesList);

		// Row 0 carries an OPDS catalog link, so clicking it starts a browser on /sub, while the
		// book in row 1 starts nothing. getNextStartedActivity consumes each intent, so each check
		// sees only the latest start.
		list.performItemClick(null, 0, 0);
		assertEquals(server.url("/sub"), shadowOf(browser).getNextStartedActivity().getStringExtra("url"));
		list.performItemClick(null, 1, 1);
		assertEquals(null, shadowOf(browser).getNextStartedActivity());

		tapLink(row(browser, 1), R.id.EntryLinksText, "More like this");
		assertEquals(server.url("/related"), shadowOf(browser).getNextStartedActivity().getStringExtra("url"));
		tapLink(row(browser, 1), R.id.AuthorsText, "Ann Author");
		assertEquals(server.url("/authors/ann"), shadowOf(browser).getNextStartedActivity().getStringExtra("url"));
	}

	/** Taps Load more in the list's footer. */
	static void loadMore(BrowserActivity browser) {
		ListView list = (ListView)browser.findViewById(R.id.EntriesList);
		// The last position is the footer, for which the adapter returns the footer view itself,
		// so clicking its button runs the real listener.
		list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.LoadMoreButton).performClick();
	}

	@Test
	public void loadMoreAppendsNextPagesUnderPageHeaders() throws Exception {
		// /p1 links to /p2 as next, and /p2 has no next link, so once it loads the footer is
		// removed.
		server.serveFeed("/p1", "<link rel=\"next\" type=\"application/atom+xml\" href=\"@/p2\"/><entry><title>A</title></entry>");
		server.serveFeed("/p2", "<entry><title>B</title></entry>");
		BrowserActivity browser = browse("/p1");
		ListView list = (ListView)browser.findViewById(R.id.EntriesList);
		assertEquals(Arrays.asList("Page 1", "A"), rows(browser));

		loadMore(browser);
		waitFor(() -> rows(browser).size() == 4);
		assertEquals(Arrays.asList("Page 1", "A", "Page 2", "B"), rows(browser));
		assertEquals(0, list.getFooterViewsCount());
	}

	/** Taps the Search button and waits for the search dialog. */
	static Dialog openSearch(BrowserActivity browser) throws Exception {
		// Row 0 is the first page's header, and its first child is the Search button. The wait
		// needs a showing dialog that holds the search terms field.
		ViewGroup header = (ViewGroup)row(browser, 0);
		header.getChildAt(0).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.SearchTerms) != null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void atomSearchShowsTheTemplateFieldsAndRemembersThem() throws Exception {
		// The template asks for searchTerms and atom:author, fixes lang=en and has an optional
		// startPage, so the dialog shows fields for the terms and the author only.
		server.serveFeed("/root", "<link rel=\"search\" type=\"application/atom+xml\" "
				+ "href=\"@/search?q={searchTerms}&amp;author={atom:author?}&amp;lang=en&amp;p={startPage?}\"/>"
				+ "<entry><title>A</title></entry>");
		server.serveFeed("/search", "<entry><title>Result</title></entry>");
		BrowserActivity browser = browse("/root");

		Dialog dialog = openSearch(browser);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.SearchTerms).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.SearchAuthor).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.SearchTitle).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.SearchContributor).getVisibility());
		((EditText)dialog.findViewById(R.id.SearchTerms)).setText("tolkien");
		((EditText)dialog.findViewById(R.id.SearchAuthor)).setText("JRR");
		AppTestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);

		BrowserActivity results = launchNext(browser);
		// startPage was left unfilled, so its p parameter is dropped, while lang=en is kept as
		// written.
		assertEquals(server.url("/search?q=tolkien&author=JRR&lang=en"), results.getIntent().getStringExtra("url"));
		waitFor(() -> rows(results).equals(Arrays.asList("Result")));

		// A new browser on the same feed fills the dialog with the values entered before.
		Dialog again = openSearch(browse("/root"));
		assertEquals("tolkien", ((EditText)again.findViewById(R.id.SearchTerms)).getText().toString());
		assertEquals("JRR", ((EditText)again.findViewById(R.id.SearchAuthor)).getText().toString());
	}

	@Test
	public void openSearchDescriptionIsLoadedBeforeTheDialog() throws Exception {
		server.serve("/osd.xml", "application/opensearchdescription+xml",
				"<?xml version=\"1.0\"?><OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\">"
				+ "<Url type=\"text/html\" template=\"" + server.url("/html?q={searchTerms}") + "\"/>"
				+ "<Url type=\"application/atom+xml\" template=\"" + server.url("/search?q={searchTerms}&amp;t={atom:title?}") + "\"/>"
				+ "</OpenSearchDescription>");
		// The feed's search link points at an OpenSearch description, which must be fetched before
		// the dialog can show its fields.
		server.serveFeed("/root", "<link rel=\"search\" type=\"application/opensearchdescription+xml\" href=\"@/osd.xml\"/>"
				+ "<entry><title>A</title></entry>");
		BrowserActivity browser = browse("/root");

		Dialog dialog = openSearch(browser);
		// The title field shows and the author field hides, so the fields come from the atom
		// template, not the html one.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.SearchTitle).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.SearchAuthor).getVisibility());
		((EditText)dialog.findViewById(R.id.SearchTerms)).setText("moby");
		((EditText)dialog.findViewById(R.id.SearchTitle)).setText("dick");
		AppTestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The URL is built from the atom template, with q from the terms and t from the title.
		assertEquals(server.url("/search?q=moby&t=dick"), shadowOf(browser).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void shareOffersTheFeedUrlAndRefreshReloadsIt() throws Exception {
		server.serveFeed("/root", "<link rel=\"next\" type=\"application/atom+xml\" href=\"@/p2\"/><entry><title>Old</title></entry>");
		server.serveFeed("/p2", "<entry><title>More</title></entry>");
		BrowserActivity browser = browse("/root");
		loadMore(browser);
		waitFor(() -> rows(browser).size() == 4);

		// Share goes through a chooser wrapping an ACTION_SEND whose text is the first page's URL,
		// even after the second page was loaded.
		shadowOf(browser).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(server.url("/root"), shared.getStringExtra(Intent.EXTRA_TEXT));

		// Serving /root again replaces its responder. The new feed has no next link, and the
		// refresh leaves only its entry, without page headers or the second page.
		server.serveFeed("/root", "<entry><title>New</title></entry>");
		shadowOf(browser).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> rows(browser).contains("New"));
		assertEquals(Arrays.asList("New"), rows(browser));
	}

	/** Waits for a credentials dialog other than the previous one. */
	static DialogFragment credentials(BrowserActivity browser, DialogFragment previous) throws Exception {
		waitFor(() -> {
			// Looks the fragment up by the tag the activity uses. A null previous accepts any
			// instance; otherwise a different instance must appear.
			Fragment shown = browser.getFragmentManager().findFragmentByTag("credentials_dailog");
			return shown != null && shown != previous && ((DialogFragment)shown).getDialog().isShowing();
		});
		return (DialogFragment)browser.getFragmentManager().findFragmentByTag("credentials_dailog");
	}

	/** Waits for the credentials dialog, fills it and taps Login. */
	static DialogFragment logIn(BrowserActivity browser, DialogFragment previous, String user, String password) throws Exception {
		DialogFragment credentials = credentials(browser, previous);
		Dialog dialog = credentials.getDialog();
		((EditText)dialog.findViewById(R.id.Username)).setText(user);
		((EditText)dialog.findViewById(R.id.Password)).setText(password);
		// Login is clicked on the view, and the method does not wait for the request that follows.
		dialog.findViewById(R.id.LoginButton).performClick();
		return credentials;
	}

	@Test
	public void basicSignInLoadsTheFeedWithTheCredentials() throws Exception {
		String good = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes());
		// Any request without the expected header gets a 401 with a Basic challenge, which opens
		// the credentials dialog.
		server.serve("/secure", exchange -> {
			if (good.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				FeedServer.send(exchange, 200, "application/atom+xml", FeedServer.feed("<entry><title>Secret</title></entry>").getBytes());
			} else {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"x\"");
				FeedServer.send(exchange, 401, "text/plain", "no".getBytes());
			}
		});
		ActivityController<BrowserActivity> controller = start("/secure");

		// The first, unauthenticated load is refused and shows the dialog. The wrong password is
		// refused as well, and credentials then waits for a new dialog rather than the one just
		// used.
		DialogFragment refused = logIn(controller.get(), null, "user", "wrong");
		// Cleared here, so the 401 toast checked at the end is one shown after this point.
		ShadowToast.reset();
		credentials(controller.get(), refused);
		// The screen turns with the dialog open: the new one logs in, and the closed one takes no feed.
		BrowserActivity closed = controller.get();
		// The recreated activity shows its own credentials dialog, found with no previous instance
		// to skip.
		BrowserActivity browser = controller.recreate().get();
		logIn(browser, null, "user", "secret");
		waitFor(() -> rows(browser).equals(Arrays.asList("Secret")));
		// The destroyed activity's list stays empty, because the feed loaded after the login
		// reaches only the new activity.
		assertEquals(Collections.emptyList(), rows(closed));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("401"));
		// Entries end with the Authorization value, so the last request carries the accepted
		// header and the one before it the header given here.
		assertTrue(server.requests.get(server.requests.size() - 1).endsWith(good));
		assertTrue(server.requests.get(server.requests.size() - 2).endsWith("Basic dXNlcjp3cm9uZw=="));
	}

	@Test
	public void otherAuthenticationSchemesAreNotSupported() throws Exception {
		// A Digest challenge is answered with a toast only, and no credentials dialog is added.
		server.serve("/digest", exchange -> {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"x\", nonce=\"1\"");
			FeedServer.send(exchange, 401, "text/plain", "no".getBytes());
		});
		BrowserActivity browser = open("/digest");
		waitFor(() -> ShadowToast.showedToast("Authorization type Digest is not supported."));
		assertEquals(null, browser.getFragmentManager().findFragmentByTag("credentials_dailog"));
	}

	@Test
	public void adShowsAfterALoadUnlessOpenedWithinTheHourOrRoaming() throws Exception {
		for (String path : new String[] {"/1", "/2", "/3", "/4"})
			server.serveFeed(path, "<entry><title>A</title></entry>");
		// The first load shows the ad, and clicking it hides the ad in the next browser.
		View ad = browse("/1").findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());

		ad.performClick();
		assertEquals(View.GONE, browse("/2").findViewById(R.id.adView).getVisibility());
		// Moves the last click to 61 minutes ago, which is 3,660,000 ms and just past the hour, so
		// the ad shows again.
		OPDSBrowserApp.getInstance().getPreferenceMgr().saveLastTimeAdClick(System.currentTimeMillis() - 61 * 60 * 1000);
		assertEquals(View.VISIBLE, browse("/3").findViewById(R.id.adView).getVisibility());

		ConnectivityManager connectivity = (ConnectivityManager)OPDSBrowserApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marking the active network as roaming hides the ad, even though the last click is over
		// an hour old.
		connectivity.getActiveNetworkInfo().setRoaming(true);
		assertEquals(View.GONE, browse("/4").findViewById(R.id.adView).getVisibility());
	}
}
