/*
 * Checks that browser rows load feed thumbnails, each row its own, and that turning show_images
 * off stops both fetching and display. setUp reuses BrowserActivityTest's server and serves a feed
 * of three entries. The first is a green PNG inlined as a base64 data URI, and the other two are
 * red and blue PNGs served over HTTP, so a row showing another row's color is caught.
 */
package com.fenlera.opdsbrowser.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.fenlera.opdsbrowser.AppTestSupport;
import com.fenlera.opdsbrowser.FeedServer;
import com.fenlera.opdsbrowser.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static com.fenlera.opdsbrowser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode gives bitmaps real pixel data, which png() and shownColor need to write
 * colors and read them back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailsTest {

	private final BrowserActivityTest mBrowsing = new BrowserActivityTest();
	private FeedServer server;

	@Before
	public void setUp() throws Exception {
		mBrowsing.setUp();
		server = mBrowsing.server();
		server.serve("/red.png", exchange -> FeedServer.send(exchange, 200, "image/png", png(Color.RED)));
		server.serve("/blue.png", exchange -> FeedServer.send(exchange, 200, "image/png", png(Color.BLUE)));
		String inline = "data:image/png;base64," + Base64.encodeToString(png(Color.GREEN), Base64.NO_WRAP);
		// The Red and Blue entries point at the two paths served above; the inline entry needs no
		// request.
		server.serveFeed("/root", entry("Inline", inline) + entry("Red", "@/red.png") + entry("Blue", "@/blue.png"));
	}

	@After
	public void tearDown() {
		mBrowsing.tearDown();
	}

	private static String entry(String title, String thumbnail) {
		return "<entry><title>" + title + "</title><link rel=\"http://opds-spec.org/image/thumbnail\" type=\"image/png\" href=\""
				+ thumbnail + "\"/></entry>";
	}

	/**
	 * Builds a solid 4 by 4 PNG; PNG is lossless, so every pixel decodes back to exactly the given
	 * color, alpha included.
	 */
	private static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static int shownColor(ImageView view) {
		assertEquals(View.VISIBLE, view.getVisibility());
		// The view must be visible before its color counts; any pixel of the solid image would do,
		// and (1,1) lies inside the 4 by 4 bounds.
		return ((BitmapDrawable)view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void eachEntryShowsItsOwnThumbnail() throws Exception {
		BrowserActivity browser = mBrowsing.browse("/root");
		ImageView[] thumbnails = new ImageView[3];
		for (int i = 0; i < 3; i++)
			thumbnails[i] = (ImageView)BrowserActivityTest.row(browser, i).findViewById(R.id.thumbnail);
		// The wait covers only the two images fetched over the network; settle is then called
		// before all three rows are read.
		waitFor(() -> thumbnails[1].getDrawable() != null && thumbnails[2].getDrawable() != null);
		AppTestSupport.settle();

		assertEquals(Color.GREEN, shownColor(thumbnails[0]));
		assertEquals(Color.RED, shownColor(thumbnails[1]));
		assertEquals(Color.BLUE, shownColor(thumbnails[2]));
	}

	@Test
	public void showImagesOffFetchesAndShowsNone() throws Exception {
		// commit writes synchronously, so the setting is stored before the browser opens and reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_images", false).commit();
		BrowserActivity browser = mBrowsing.browse("/root");
		for (int i = 0; i < 3; i++) {
			ImageView thumbnail = (ImageView)BrowserActivityTest.row(browser, i).findViewById(R.id.thumbnail);
			AppTestSupport.settle();
			assertEquals(View.INVISIBLE, thumbnail.getVisibility());
			assertEquals(null, thumbnail.getDrawable());
		}
		// The request log is the failure message; no .png path may have been fetched, which covers
		// both served thumbnails.
		assertTrue(server.requests.toString(), server.requests.stream().noneMatch(r -> r.contains(".png")));
	}
}
