/*
 * Sets up process-wide state and offers static helpers used across the app. onCreate starts the
 * analytics trackers and opens the services database. It then records the first installed version
 * code once, seeds a default download folder preference and builds the preference manager. Only
 * then does it publish the instance, so getInstance returns null until onCreate finishes, and
 * isRoaming and getConnectivityType depend on that. The drawable cache and feed loader are static
 * singletons emptied on low memory. downloadPublication hands a download to FileDownloadService
 * through intent extras.
 */
package com.fenlera.opdsbrowser;

import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Arrays;

public class OPDSBrowserApp extends Application {

	private static OPDSBrowserApp sInstance;
	private static FirebaseAnalytics mAnalytics;
	/**
	 * Set in onCreate; if analytics setup throws first it stays null, and each tracker helper
	 * below then catches the failed send and only prints it.
	 */
	private static Tracker mTracker; 
	private static final LazyDrawableCache mDrawableCache = new LazyDrawableCache();
	private static final CachedFeedLoader mFeedLoader = new CachedFeedLoader();
	
	private PreferenceMgr mPrefMgr;
	private OPDSBrowserDatabase mServiceDatabase = null;
	private final AdMgr mAdMgr = new AdMgr();

	public static final String DYNAMIC_APPLICATION_PREFERENCES = "Application";
	private static final String DYN_PREF_FIRST_INSTALLED_VERSION = "FirtInstalledVersion";
	
	public static final String DYN_PREF_SEARCH_AUTHOR = "SearchAuthor";
	public static final String DYN_PREF_SEARCH_CONTRIBUTOR = "SearchContributor";
	public static final String DYN_PREF_SEARCH_TERMS = "SearchTerms";
	public static final String DYN_PREF_SEARCH_TITLE = "SearchTitle";
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Analytics failures are reported and swallowed, so the rest of startup still runs.
		try
		{
			mAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
			mAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
			mTracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("appstart").setNewSession().build());
		}
		catch (Exception e)
		{
			OPDSBrowserApp.safeExceptionTracker("Application::onCreate - Tracker", e);
		}
		
		mServiceDatabase = new OPDSBrowserDatabase(this);
		
		try {
			SharedPreferences prefs = getSharedPreferences(DYNAMIC_APPLICATION_PREFERENCES, Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// 0 means nothing is recorded yet; once written the value is never overwritten, so
				// it keeps the version code of the first install across updates.
				int firstInstalledVersion = prefs.getInt(DYN_PREF_FIRST_INSTALLED_VERSION, 0);
				if (firstInstalledVersion == 0)
				{
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null)
					{
						PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
						if (info != null)
						{
							editor.putInt(DYN_PREF_FIRST_INSTALLED_VERSION, info.versionCode);
							editor.commit();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			OPDSBrowserApp.safeExceptionTracker("Application::onCreate - Preferences", e);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Seeded only when absent, so a folder the user chose is kept.
		if (prefs != null && !prefs.contains("target_path"))
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("target_path", getDefaultTargetPath());
				editor.commit();
			}
		}


		mPrefMgr = new PreferenceMgr(this);
		
		// Assigned last, so getInstance never returns a partly set-up instance.
		sInstance = this;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// Empties both static caches to free memory.
		OPDSBrowserApp.getDrawableCache().clearCache();
		OPDSBrowserApp.getFeedLoader().clearCache();
	}
	
	public static synchronized OPDSBrowserApp getInstance() {
		return sInstance;
	}
	
	/**
	 * False when there is no connectivity manager or no active network.
	 */
	public static boolean isRoaming()
	{
		boolean result = false;
		
		ConnectivityManager cm = (ConnectivityManager)OPDSBrowserApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isRoaming())
				result = true;
		}
		
		return result;
	}

	/**
	 * Returns the active network's type constant, or 0 when there is no manager or no active
	 * network.
	 */
	public static int getConnectivityType()
	{
		int result = 0;

		ConnectivityManager cm = (ConnectivityManager)OPDSBrowserApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				result = ni.getType();
			}
		}

		return result;
	}
	
	/**
	 * Fills the action-description string with the action name and appends the
	 * exception-description string only when the exception has a localized message. Does nothing
	 * for a null context and reports its own failures to the tracker.
	 */
	public static void showActionErrorToast(Context context, int actionName, Exception e)
	{
		if (context == null)
			return;
		
		try {
			String message = String.format(context.getString(R.string.toast_error_part1_action_desc), context.getString(actionName));
			if (e != null) {
				String exceptionMessage = e.getLocalizedMessage();
				if (exceptionMessage != null) {
					message += String.format(context.getString(R.string.toast_error_part2_exception_desc), exceptionMessage);
				}
			}

			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e1)
		{
			OPDSBrowserApp.safeExceptionTracker("Application::showActionErrorToast", e1);
		}
	}
	
	/**
	 * Shows only the exception's localized message as a long toast; nothing is shown when the
	 * exception or its message is null.
	 */
	public static void showErrorToast(Context context, Exception e)
	{
		try {
			if (e != null) {
				String message = e.getLocalizedMessage();
				if (message != null) {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (Exception e1)
		{
			OPDSBrowserApp.safeExceptionTracker("Application::showErrorToast", e1);
		}
	}

	/**
	 * Sends a non-fatal exception hit whose description comes from the standard parser with the
	 * current thread's name.
	 */
	public static void safeExceptionTracker(String location, Exception e)
	{
		try {
			mTracker.send(
					new HitBuilders.ExceptionBuilder()
							.setDescription(new StandardExceptionParser(sInstance, null)
									.getDescription(Thread.currentThread().getName(), e))
							.setFatal(false)
							.build()
			);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void safeEventTracker(String category, String action, String label, long value)
	{
		try {
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.setValue(value)
					.build());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    public static void safeStartViewTracker(String screenName)
    {
        try {
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	public AdMgr getAdMgr()
	{
		return mAdMgr;
	}

	public PreferenceMgr getPreferenceMgr()
	{
		return mPrefMgr;
	}
	
	public String getDefaultTargetPath()
	{
		// A folder named after the package at the root of external storage, used as the default
		// download folder.
		return Environment.getExternalStorageDirectory().toString() + File.separator + this.getPackageName();
	}

	public void downloadPublication(OPDSService service, AtomLink link, String targetPath, String targetFilename, String targetExtension)
	{
		Intent intent = new Intent(this.getApplicationContext(), FileDownloadService.class);
		intent.putExtra(FileDownloadService.EXTRAS_SOURCE_URL, link.getHRef());
		intent.putExtra(FileDownloadService.EXTRAS_TARGET_PATH, targetPath);
		intent.putExtra(FileDownloadService.EXTRAS_TARGET_FILENAME, targetFilename);
		intent.putExtra(FileDownloadService.EXTRAS_TARGET_EXTENSION, targetExtension);
		intent.putExtra(FileDownloadService.EXTRAS_SERVICE, service);

		// Only the first of the link's types is passed; with none, the service uses the server's
		// Content-Type if any, else the type stays null.
		String[] types = link.getType();
		if (types != null && types.length > 0)
			intent.putExtra(FileDownloadService.EXTRAS_TARGET_TYPE, types[0]);

		startService(intent);
	}
	
	/**
	 * Replaces each of the eight characters / \ : * ? | < > with replaceChar and keeps the length,
	 * e.g. a/b:c with a space gives a b c; a null filename throws.
	 */
	public static String replaceInvalidCharactersInFilename(String filename, char replaceChar)
	{
		StringBuilder newFilename = new StringBuilder();
		char [] disallowedChars = new char [] {'/', '\\', ':', '*', '?', '|', '<', '>' };
		// binarySearch needs a sorted array, so the list is sorted on each call before lookup.
		Arrays.sort(disallowedChars);
		
		for (int index = 0; index < filename.length(); index++)
		{
			char nextChar = filename.charAt(index);
			if (Arrays.binarySearch(disallowedChars, nextChar) < 0)
			{
				newFilename.append(nextChar);
			}
			else
			{
				newFilename.append(replaceChar);
			}
		}
		return newFilename.toString();
	}

	public static LazyDrawableCache getDrawableCache() {
		return mDrawableCache;
	}
	
	public static CachedFeedLoader getFeedLoader() {
		return mFeedLoader;
	}
	
	public OPDSBrowserDatabase getServicesDatabase()
	{
		return mServiceDatabase;
	}

	public void backup() {
		// Only signals that data changed; the backup agent decides what is saved.
		BackupManager.dataChanged(getPackageName());
	}

	// permissions
	public boolean hasPermissions(String[] permissions)
	{
		// True only when every listed permission is granted; an empty array gives true.
		for (String permission : permissions)
		{
			if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}

		return true;
	}
}
