/*
 * Renders the app's first screen for inspection rather than asserting anything. It takes the
 * package's launch intent, sets up that activity, and lets background work settle. It then draws
 * the window into a PNG and prints every visible non-empty text.
 */
package com.fenlera.opdsbrowser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host, not a test: Robolectric creates OPDSBrowserApp, launches the
 * manifest's launcher activity as a phone would, writes target/start.png and prints the texts on
 * the screen. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		OPDSBrowserApp app = (OPDSBrowserApp)RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Lets the loads posted to the main looper finish before the screen is drawn.
		AppTestSupport.settle();

		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the window must already have been laid
		// out by setup and settle.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, resolved against the working directory of the test run.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + launcher.getSimpleName() + " (" + activity.getTitle() + "), saved to " + png.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A view that is hidden or gone skips its whole subtree, so no text under it is printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  " + ((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				printTexts(((ViewGroup)view).getChildAt(i));
	}
}
