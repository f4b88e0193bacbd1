/*
 * Downloads one file per queued intent on the service's worker thread, saves it under a target
 * folder and reports progress through one system notification. onHandleIntent reads the extras and
 * opens the connection, through an HTTP proxy when the service object gives a host and a positive
 * port. It picks the final name from the response headers or the requested name, numbers it to
 * avoid overwriting, then streams the body with copyFile. addProgressNotification sets the
 * builder, manager and id that every later progress, completion and failure update reuses, so it
 * must run before any of them.
 */
package com.fenlera.opdsbrowser;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class FileDownloadService extends IntentService {

	public static final String EXTRAS_SOURCE_URL = "source_url";
	public static final String EXTRAS_TARGET_PATH = "target_path";
	public static final String EXTRAS_TARGET_FILENAME = "target_filename";
	public static final String EXTRAS_TARGET_EXTENSION = "target_extension";
	public static final String EXTRAS_TARGET_TYPE  = "target_type";
	public static final String EXTRAS_SERVICE  = "service";
	public static final String EXTRAS_USER  = "user";
	public static final String EXTRAS_PASSWORD  = "password";

	/**
	 * Shared across instances so each download gets a new id, and earlier downloads keep their own
	 * notifications instead of being replaced.
	 */
	private static int sNotificationId = 0;

	private NotificationManager mNotificationManager = null;
	private NotificationCompat.Builder mBuilder;
	private int mNotificationId = 0;

	/**
	 * Pre-increments, so the first id handed out is 1.
	 */
	public static int GetNextNotificationId()
	{
		return ++sNotificationId;
	}

	public FileDownloadService() {
		super("FileDownloadService");
	}

	public FileDownloadService(String name) {
		super(name);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
        HttpURLConnection urlConnection = null;
		try {
			// A missing extras bundle or source URL throws here, before the notification exists;
			// the failure handlers catch their own errors in that case.
			URL url = new URL(intent.getExtras().getString(EXTRAS_SOURCE_URL));

			String destPath = intent.getExtras().getString(EXTRAS_TARGET_PATH);
			String destFilename = intent.getExtras().getString(EXTRAS_TARGET_FILENAME);
			String destExtension = intent.getExtras().getString(EXTRAS_TARGET_EXTENSION);
			String destFileDisplayType = intent.getExtras().getString(EXTRAS_TARGET_TYPE);
			OPDSService service = (OPDSService)intent.getExtras().getSerializable("service");

			String userName =  intent.getExtras().getString("user");
			String password =  intent.getExtras().getString("password");

			addProgressNotification(destFilename);

			String proxyHost = service.getProxyAddress();
			if (proxyHost != null && !proxyHost.isEmpty() && service.getProxyPort() > 0)
			{
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, service.getProxyPort()));
				urlConnection = (HttpURLConnection)url.openConnection(proxy);
			}
			else
			{
				urlConnection = (HttpURLConnection)url.openConnection();
			}

			// getResponseCode performs the request; any code of 400 or more ends the download
			// before folders or files are created.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
			{
				setFailedNotification(responseCode, urlConnection.getResponseMessage());
				return;
			}

			(new File(destPath)).mkdirs();

			// Stays 0 when the server sends no length, which copyFile treats as unknown and so
			// skips progress updates; a non-numeric header throws and is reported as a failure.
			long contentLength = 0;
			String header = urlConnection.getHeaderField("Content-Length");
			if (header != null)
			{
				contentLength = Long.parseLong(header);
				updateNotificationFileSize(contentLength);
			}

			// the server's content type (without parameters) replaces the requested display type
			String ctype = urlConnection.getHeaderField("Content-Type");
			if (ctype != null && ctype.length() > 0)
			{
				destFileDisplayType = ctype.trim();
				int semiColonPos = destFileDisplayType.indexOf(";");
				if (semiColonPos > 0)
					destFileDisplayType = destFileDisplayType.substring(0, semiColonPos);
			}

			// Content-Disposition is tried first, and Content-Type is the fallback, parsed by the
			// same filename= rule.
			String tmpDestFilename = getFilenameFromContentHeader(urlConnection.getHeaderField("Content-Disposition"));
			if (tmpDestFilename == null)
				tmpDestFilename = getFilenameFromContentHeader(ctype);

			if (tmpDestFilename != null)
			{
				// Splits at the first dot, so a header name book.fb2.zip gives the name book and
				// the extension .fb2.zip; a dot at position 0 stays part of the name.
				int extensionPos = tmpDestFilename.indexOf(".");
				if (extensionPos > 0)
				{
					destExtension = tmpDestFilename.substring(extensionPos);
					tmpDestFilename = tmpDestFilename.substring(0, extensionPos);
				}
			}
			else
			{
				tmpDestFilename = destFilename;
			}

			// A missing leading dot is added, e.g. epub becomes .epub, before invalid characters
			// are replaced.
			if (destExtension != null && destExtension.length()> 0)
			{
				if (destExtension.charAt(0) != '.')
					destExtension = "." + destExtension;
				destExtension = OPDSBrowserApp.replaceInvalidCharactersInFilename(destExtension, ' ');
			}

			destFilename = OPDSBrowserApp.replaceInvalidCharactersInFilename(tmpDestFilename, ' ').trim();

			int id = 0;
			// Numbers the name until it is free: if book.epub exists, book(1).epub is tried, then
			// book(2).epub, and so on.
			File destFile = new File(destPath + "/" + destFilename + destExtension);
			while (destFile.exists())
			{
				id++;
				destFile = new File(destPath + "/" + destFilename + "(" + id + ")" + destExtension);
			}

			// copyFile closes both streams, so they are not closed here.
			InputStream  in =  new BufferedInputStream (urlConnection.getInputStream());
			OutputStream out =  new FileOutputStream(destFile);

			copyFile(in, out, contentLength);

			setNotificationComplete(destFile.getAbsolutePath(), destFileDisplayType);

			Toast.makeText(getApplicationContext(), R.string.notification_download_complete, Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			// Any failure, including I/O errors during the copy, turns the same notification into
			// a failed one and shows a toast naming the download action.
			setFailedNotification (e);
			OPDSBrowserApp.showActionErrorToast(OPDSBrowserApp.getInstance(), R.string.action_name_download, e);
		}
		finally
		{
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
		}
	}

	/**
	 * Copies in 4 KB chunks and returns true once the input ends; read or write errors propagate
	 * after both streams are closed. With a positive sizeTotal the notification changes only when
	 * the whole percentage changes, e.g. 500,000 of 2,000,000 bytes gives 25, rather than once per
	 * chunk.
	 */
	public boolean copyFile(InputStream in, OutputStream out, long sizeTotal) throws Exception {
		byte[] buffer = new byte[1024 * 4];
		int read = 0;
		long sizeCurrent = 0;
		int progress = 0;
		int currentProgress = 0;

		try {
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);

				if (sizeTotal > 0) {
					sizeCurrent += read;
					progress = (int) ((sizeCurrent * 100) / sizeTotal);

					if (currentProgress != progress) {
						currentProgress = progress;
						updateNotificationProgress(progress);
					}
				}
			}
		}
		finally {
			out.close();
			in.close();
		}

		return true;
	}

	/**
	 * Creates the manager and builder that later updates reuse and takes a new id for this
	 * download.
	 */
	private void addProgressNotification(String destName)
	{
		mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mBuilder = new NotificationCompat.Builder(this.getApplicationContext());

		mBuilder.setContentTitle(getString(R.string.notification_download_progress))
			.setContentText(destName)
			.setSmallIcon(android.R.drawable.stat_sys_download);

		try
		{
			Intent intent = null;

			PendingIntent fakePendingIntent = PendingIntent.getActivity(
					getApplicationContext(),
					0,
					intent,
					0);

			mBuilder.setContentIntent(fakePendingIntent);
		}
		catch (Exception e)
		{
		}

		// An indeterminate bar is shown until copyFile reports a known percentage.
		mBuilder.setProgress(0, 0, true);

		mNotificationId = GetNextNotificationId();
		mNotificationManager.notify(mNotificationId,
				mBuilder.build());
	}

	/**
	 * Returns the value after filename= in the part after the first semicolon, e.g. attachment;
	 * filename="book.epub" gives book.epub. Returns null if there is no semicolon, if filename=
	 * does not start that part, if the quotes are unbalanced or if parsing fails.
	 */
	private String getFilenameFromContentHeader(String header)
	{
		if (header == null)
			return null;

		try {
			int equalPos = header.indexOf(";") + 1;
			if (equalPos == 0)
				return null;

			header = header.substring(equalPos);
			header = header.trim();

			if (!header.startsWith("filename="))
				return null;

			header = header.substring(9);

			// A value quoted on only one side is rejected.
			if (header.startsWith("\"")) {
				if (!header.endsWith("\""))
					return null;

				header = header.substring(1, header.length() - 1);
			}
			else if (header.endsWith("\"")) {
				return null;
			}

			// An encoded word, "=?charset?B?data?=", holds the name in Base64.
			if (header.startsWith("=")) {
				// Splitting on ? gives the leading =, the charset, the encoding letter, the data
				// and the trailing =, so index 3 is the data and index 1 the charset.
				String[] encodedWord = header.split("\\?");
				byte[] data = Base64.decode(encodedWord[3], Base64.DEFAULT);
				header = new String(data, encodedWord[1]);
			}
		}
		catch (Exception e)
		{
			// A failure here loses only this header's name; the caller falls back to the other
			// header or the requested name.
			e.printStackTrace();
			OPDSBrowserApp.safeExceptionTracker("FileDownloadService::getFilenameFromContentHeader", e);
			return null;
		}
		return header;
	}

	/**
	 * Switches to a determinate 0–100 bar and re-posts under the same id, replacing the shown
	 * notification.
	 */
	private void updateNotificationProgress(int progress)
	{
		mBuilder.setProgress(100, progress, false);
		mNotificationManager.notify(mNotificationId, mBuilder.build());
	}

	private void updateNotificationFileSize(Long fileSize)
	{
		Long sizeValue = fileSize;

		while (sizeValue > 1024)
			sizeValue = sizeValue / 1024;

	}

	/**
	 * Turns the progress notification into a completed one that is dismissed when tapped.
	 */
	private void setNotificationComplete(String filePath, String displayType)
	{
		mBuilder.setContentTitle(getString(R.string.notification_download_complete));
		mBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
		mBuilder.setProgress(100, 100, false);
		mBuilder.setAutoCancel(true);

		if (displayType != null)
		{
			// Viewer apps read the file through the app's FileProvider, which the intent lets them.
			Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
			newIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filePath)), displayType);
			newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			PendingIntent pendingIntent= PendingIntent.getActivity(
					getApplicationContext(),
					0,
					newIntent,
					0);

			mBuilder.setContentIntent(pendingIntent);
		}

		mNotificationManager.notify(mNotificationId, mBuilder.build());
	}

	/**
	 * Errors here are only printed, so they never hide the original failure.
	 */
	private void setFailedNotification(Exception e)
	{
		try {
			mBuilder.setContentTitle(String.format(getString(R.string.notification_download_failed_msg), e.getMessage()));
			mBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
			mBuilder.setProgress(100, 0, false);
			mBuilder.setAutoCancel(true);
			mNotificationManager.notify(mNotificationId, mBuilder.build());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The server's reason phrase is preferred; the numeric code is shown only when there is no
	 * phrase.
	 */
	private void setFailedNotification(int responseCode, String responseMessage)
	{
		try {
			if (responseMessage != null)
				mBuilder.setContentTitle(String.format(getString(R.string.notification_download_failed_msg), responseMessage));
			else
				mBuilder.setContentTitle(String.format(getString(R.string.notification_download_failed_code), responseCode));

			mBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
			mBuilder.setProgress(100, 0, false);
			mBuilder.setAutoCancel(true);
			mNotificationManager.notify(mNotificationId, mBuilder.build());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
