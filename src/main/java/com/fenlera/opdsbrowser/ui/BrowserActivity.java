/*
 * Shows one OPDS catalog feed as a scrolling list and lets the user page through it, search it,
 * open linked sub-catalogs and download publications. Feeds come from a CachedFeedLoader shared by
 * every browser screen. A fetch may return a feed at once, or later through messages to a
 * main-thread handler that is registered in onCreate and removed in onDestroy; each message is
 * matched against this screen's URL or its next-page link. setFeed installs the first page with
 * its search, next-page and header state, addFeed appends later pages, and both build list rows
 * through updateData. Search either fills an OpenSearch URL template directly or first downloads a
 * description document on a background task to find one. A download may first pass a
 * storage-permission request and a connectivity warning before startDownload hands it to the
 * system or the app.
 */
package com.fenlera.opdsbrowser.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenlera.opdsbrowser.AtomLink;
import com.fenlera.opdsbrowser.AuthorizationInfo;
import com.fenlera.opdsbrowser.CachedFeedLoader;
import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.OPDSBrowserDatabase;
import com.fenlera.opdsbrowser.OPDSFeed;
import com.fenlera.opdsbrowser.OPDSFeedEntry;
import com.fenlera.opdsbrowser.OPDSLink;
import com.fenlera.opdsbrowser.OPDSService;
import com.fenlera.opdsbrowser.OpensearchDocumentHandler;
import com.fenlera.opdsbrowser.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BrowserActivity extends Activity implements IBrowserActivity {
    /**
     * Fragment tags used to find a credentials or add-favorite dialog that is already shown, so
     * that a new one replaces it.
     */
    private static final String FRAGMENT_CREDENTIALS_DIALOG = "credentials_dailog";
    private static final String FRAGMENT_ADD_FAVORITE_DIALOG = "add_to_favorites_dailog";
    /**
     * Static and shared by every instance, so the feeds and handlers registered with it outlive a
     * single screen.
     */
    private static final CachedFeedLoader mFeedLoader = OPDSBrowserApp.getFeedLoader();

    /**
     * Intent extra keys. The URL is required, because onCreate reads it from the extras bundle
     * without a check. The link and service are serializable values and may be absent, which
     * leaves their fields null.
     */
    public static final String EXTRAS_URL = "url", EXTRAS_LINK = "link", EXTRAS_SERVICE = "service";

    /**
     * Static counter for permission request codes. requestPerms pre-increments it, so the first
     * request uses code 2 and codes keep rising across every browser in the process.
     */
    private static int sPermissionsRequest =1;
    /**
     * Downloads waiting on a permission answer, keyed by request code and guarded by synchronizing
     * on the map itself. onRequestPermissionsResult removes each entry as it reads it.
     */
    private Map<Integer, DownloadRequest> mDownloadRequests = new TreeMap<Integer, DownloadRequest>();
    /**
     * Link and feed entry of a download that is deferred until the storage permission result
     * arrives.
     */
    class DownloadRequest{
        AtomLink mLink;
        OPDSFeedEntry mEntry;
    }

    private ListView mEntriesList;
    /**
     * Rows of the list in display order, with page headers and entries mixed. The list is shared
     * with the adapter, so each change must be followed by notifyDataSetChanged or a new adapter.
     */
    private final ArrayList<IBrowserListViewItem> mEntries = new ArrayList<>();
    private String mUrl = null;
    private String mFeedTitle;
    private OPDSService mService;
    private LoadOpenSearchDataTask mLoadOpenSearchDataTask = null;
    private BrowserListViewAdapater mEntriesAdapter = null;
    /**
     * mSearchUrl holds an Atom search template with OpenSearch placeholders. mOpenSearchUrl holds
     * the address of a description document and is used only while mSearchUrl is still unknown.
     */
    private String mSearchUrl = null, mOpenSearchUrl = null;
    /**
     * mNextPageLink is the link of the next page not yet shown; null means the last loaded page
     * had none.
     */
    private AtomLink mSelfLink = null, mNextPageLink = null;
    private View mFeedHeader = null, mFeedFooter = null;
    private ProgressBar mProgressBar = null;
    private TextView mProgressText = null;
    /**
     * Number of pages shown. It stays 0 while the feed has a single page, so that no page headers
     * are added; it becomes 1 when a next link appears and grows with each appended page.
     */
    private int mPageNdx = 0;

    /**
     * Id for the managed search dialog. showDialog builds it through onCreateDialog only the first
     * time and reuses it after that.
     */
    private static final int IDD_SEARCH = 1;

    /**
     * Bound to the main looper, so these callbacks run on the UI thread. what selects the event:
     * loaded, failed (the load is finished) and started each carry the URL in obj; authentication
     * required carries an AuthorizationInfo in obj.
     */
    private final Handler mFeedLoaderHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any other what value is ignored.
            switch(msg.what) {
                case CachedFeedLoader.MESSAGE_FEED_LOADED: {
                    String url = (String)msg.obj;
                    onFeedLoaded(url);
                    break;
                }
                case CachedFeedLoader.MESSAGE_LOADING_FAILED: {
                    String url = (String)msg.obj;
                    onLoadFinished(url);
                    break;
                }
                case CachedFeedLoader.MESSAGE_START_LOADING: {
                    String url = (String)msg.obj;
                    onStartLoading(url);
                    break;
                }
                case CachedFeedLoader.MESSAGE_AUTHENTICATION_REQUIRED: {
                    AuthorizationInfo authInfo = (AuthorizationInfo)msg.obj;
                    onAuthenticationRequired(authInfo);
                    break;
                }
            }
        }
    };

    /**
     * Turns the search dialog's fields into a concrete search URL and opens it in a new browser
     * screen that uses the same service.
     */
    private class DialogSearchButtonOnClickListener implements DialogInterface.OnClickListener {
        private View mDlgLayout = null;

        public DialogSearchButtonOnClickListener(View dlgLayout) {
            mDlgLayout = dlgLayout;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                EditText searchTerms = (EditText)mDlgLayout.findViewById(R.id.SearchTerms);
                EditText searchTitle = (EditText)mDlgLayout.findViewById(R.id.SearchTitle);
                EditText searchAuthor = (EditText)mDlgLayout.findViewById(R.id.SearchAuthor);
                EditText searchContributor = (EditText)mDlgLayout.findViewById(R.id.SearchContributor);
                String terms = null, title = null, author = null, contributor = null;

                // A hidden field leaves its value null, which later drops its placeholder
                // parameter. A visible but empty field gives an empty string, which is still sent.
                if (searchTerms.getVisibility() == View.VISIBLE)
                    terms = searchTerms.getText().toString();

                if (searchTitle.getVisibility() == View.VISIBLE)
                    title = searchTitle.getText().toString();

                if (searchAuthor.getVisibility() == View.VISIBLE)
                    author = searchAuthor.getText().toString();

                if (searchContributor.getVisibility() == View.VISIBLE)
                    contributor = searchContributor.getText().toString();

                // Only non-null values are saved, so the last input for fields this template does
                // not show is kept.
                saveSearchOptions(terms, title, author, contributor);

                Uri searchUri = Uri.parse(mSearchUrl);
                // The query is cleared and rebuilt from the template's own parameters, in the
                // order Uri reports them. A repeated parameter name appears once, with its first
                // value.
                Uri.Builder builder = Uri.parse(mSearchUrl).buildUpon().clearQuery();

                Set<String> paramNames = searchUri.getQueryParameterNames();

                for (String paramName : paramNames) {
                    String param = searchUri.getQueryParameter(paramName);

                    // Example: the template ?q={searchTerms}&lang={language?}&fmt=atom with terms
                    // "dune" gives ?q=dune&fmt=atom. The user field is filled, the optional
                    // language placeholder is dropped and the fixed value is copied.
                    if (param.equals("{searchTerms}") || param.equals("{searchTerms?}")) {
                        if (terms != null)
                            builder.appendQueryParameter(paramName, terms);
                    } else if (param.equals("{atom:title}") || param.equals("{atom:title?}")) {
                        if (title != null)
                            builder.appendQueryParameter(paramName, title);
                    } else if (param.equals("{atom:author}") || param.equals("{atom:author?}")) {
                        if (author != null)
                            builder.appendQueryParameter(paramName, author);
                    } else if (param.equals("{atom:contributor}") || param.equals("{atom:contributor?}")) {
                        if (contributor != null)
                            builder.appendQueryParameter(paramName, contributor);
                    } else if (param.equals("{startPage?}")) {
                    } else if (param.equals("{startIndex?}")) {
                    } else if (param.equals("{language?}")) {
                    } else if (param.equals("{inputEncoding?}")) {
                    } else if (param.equals("{outputEncoding?}")) {
                    } else if (param.equals("{count?}")) {
                    } else {
                        builder.appendQueryParameter(paramName, param);
                    }
                }

                // Results open as a fresh browser screen, so Back returns to this feed.
                Intent intent = new Intent(BrowserActivity.this, BrowserActivity.class);
                intent.putExtra(EXTRAS_URL, builder.build().toString());
                intent.putExtra(EXTRAS_SERVICE, mService);
                startActivity(intent);
            } catch (Exception e) {
                OPDSBrowserApp.safeExceptionTracker("BrowserActivity::DialogSearchButtonOnClickListener::onClick", e);
                OPDSBrowserApp.showErrorToast(BrowserActivity.this, e);
                e.printStackTrace();
            }
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

        mEntriesList = (ListView)findViewById(R.id.EntriesList);
        mEntriesList.setOnItemClickListener(new EntriesListOnItemClickListener());

        // getExtras must not be null here; a launch without extras throws before the try below.
        mUrl = getIntent().getExtras().getString(EXTRAS_URL);
        mSelfLink = (AtomLink)getIntent().getExtras().getSerializable(EXTRAS_LINK);
        mService = (OPDSService)getIntent().getExtras().getSerializable(EXTRAS_SERVICE);

        mProgressBar = (ProgressBar)findViewById(R.id.BrowseProgress);
        mProgressText = (TextView)findViewById(R.id.BrowseMessage);

        try {
            // The handler is registered before the fetch, so a message the loader posts for this
            // load reaches this screen.
            mFeedLoader.addHandler(mFeedLoaderHandler);
            // A null result leaves the list empty. The feed is then applied when the loader posts
            // MESSAGE_FEED_LOADED for this URL.
            OPDSFeed feed = mFeedLoader.fetchFeed(mUrl);
            if (feed != null) {
                setFeed(feed);
                // Following pages are added by walking next links through getFeed, which
                // onFeedLoaded also uses to read a finished load. The loop stops at the first page
                // getFeed does not return, or when addFeed finds a page without a next link and
                // clears mNextPageLink.
                while(mNextPageLink != null) {
                    feed = mFeedLoader.getFeed(mNextPageLink.getHRef());
                    if (feed == null)
                        break;
                    addFeed(feed);
                }
            }
        } catch (Exception e) {
            // A failure here is shown as a toast and leaves whatever rows were already added.
            OPDSBrowserApp.showErrorToast(this, e);
            e.printStackTrace();
        }
	}

    @Override
    public void onStart() {
        super.onStart();
        checkForFavIcon();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Tracker failures are only printed, so they cannot break resuming.
            OPDSBrowserApp.safeStartViewTracker(getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Stopping drops the OpenSearch task, so its result does not open the search dialog on
            // a screen that is no longer visible.
            cancelLoadOpenSearchDataTask();
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("BrowserActivity::onStop", e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The loader is shared by all browsers, so a closed one stops taking its messages.
        mFeedLoader.removeHandler(mFeedLoaderHandler);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == R.id.menu_share) {
                onShareLink();
                return true;
            } else if (item.getItemId() == R.id.menu_refresh) {
                onRefresh();
                return true;
            } else if (item.getItemId() == R.id.menu_add_favorite) {
                onAddFavorite();
                return true;
            }
        } catch (Exception e) {
            // Errors from the menu actions are printed, reported and shown as a toast, and the
            // method then returns false like an unhandled item.
            e.printStackTrace();
            OPDSBrowserApp.safeExceptionTracker("BrowserActivity::onOptionsItemSelected", e);
            OPDSBrowserApp.showErrorToast(this, e);
        }

        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Fields are shown only for placeholders present in mSearchUrl, each prefilled with the
        // last saved input. A field the template lacks keeps the layout's own visibility, and the
        // click listener reads only visible fields.
        if (id == IDD_SEARCH) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                final View dlg = inflater.inflate(R.layout.dialog_search, null, false);
                Uri uri = Uri.parse(mSearchUrl);
                Set<String> paramNames = uri.getQueryParameterNames();
                for (String paramName : paramNames) {
                    String param = uri.getQueryParameter(paramName);

                    if (param.equals("{searchTerms}") || param.equals("{searchTerms?}")) {
                        EditText searchTerms = (EditText)dlg.findViewById(R.id.SearchTerms);
                        if (searchTerms != null) {
                            // loadSearchOptions gives null when nothing is saved, which TextView
                            // shows as empty text.
                            searchTerms.setText(loadSearchOptions("SearchTerms"));
                            searchTerms.setVisibility(View.VISIBLE);
                        }
                    }

                    if (param.equals("{atom:title}") || param.equals("{atom:title?}")) {
                        EditText searchTitle = (EditText)dlg.findViewById(R.id.SearchTitle);
                        if (searchTitle != null) {
                            searchTitle.setText(loadSearchOptions("SearchTitle"));
                            searchTitle.setVisibility(View.VISIBLE);
                        }
                    }

                    if (param.equals("{atom:author}") || param.equals("{atom:author?}")) {
                        EditText searchAuthor = (EditText)dlg.findViewById(R.id.SearchAuthor);
                        if (searchAuthor != null) {
                            searchAuthor.setText(loadSearchOptions("SearchAuthor"));
                            searchAuthor.setVisibility(View.VISIBLE);
                        }
                    }

                    if (param.equals("{atom:contributor}") || param.equals("{atom:contributor?}")) {
                        EditText searchContributor = (EditText)dlg.findViewById(R.id.SearchContributor);
                        if (searchContributor != null) {
                            searchContributor.setText(loadSearchOptions("SearchContributor"));
                            searchContributor.setVisibility(View.VISIBLE);
                        }
                    }
                }
                builder.setView(dlg)
                        .setPositiveButton(R.string.btn_search, new DialogSearchButtonOnClickListener(dlg));
                return builder.create();
            } catch (Exception e) {
                OPDSBrowserApp.safeExceptionTracker("BrowserActivity::onCreateDialog", e);
                e.printStackTrace();
            }

        }

        // Returning null, for other ids or after a failure, makes showDialog show nothing.
        return null;
    }

    @Override
    public void onBackPressed() {
        try {
            // Cancels the OpenSearch task before leaving, as onStop does.
            cancelLoadOpenSearchDataTask();
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("BrowserActivity::onBackPressed", e);
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        DownloadRequest req = null;

        synchronized (mDownloadRequests){
            if (mDownloadRequests.containsKey(requestCode)) {
                req = mDownloadRequests.get(requestCode);
                mDownloadRequests.remove(requestCode); //call invoke only once.
            }
        }

        // A code that is not in the map, because it belongs to another request or was already
        // handled, ends here.
        if (req == null){
            return;
        }

        // An interrupted request comes back with no results, which grants nothing.
        boolean allGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            allGranted = allGranted && (grantResult == PackageManager.PERMISSION_GRANTED);
        }

        // On denial the request is dropped, and the user has to start the download again.
        if (allGranted) {
            beginDownloadIfAvailable(req.mLink, req.mEntry);
        }
    }

    /**
     * With a template already known, the dialog opens at once. Otherwise a background task first
     * fetches the OpenSearch description at mOpenSearchUrl, and its result opens the dialog.
     */
    public void SearchButton_onClick(View view) {
        try {
            if (mSearchUrl != null) {
                Bundle bundle = new Bundle();
                bundle.putString("search_url", mSearchUrl);
                showDialog(IDD_SEARCH, bundle);
            } else {
                // A fresh task is made each time, since an AsyncTask runs only once. The field
                // lets onStop and onBackPressed cancel it.
                mLoadOpenSearchDataTask = new LoadOpenSearchDataTask();
                mLoadOpenSearchDataTask.execute(mOpenSearchUrl);
            }
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("BrowserActivity::SearchButton_onClick", e);
            OPDSBrowserApp.showErrorToast(this, e);
            e.printStackTrace();
        }
    }

    @Override
    public void requestDownload(final AtomLink link, final OPDSFeedEntry entry) throws NullPointerException {
        // Below API 23, permissions are granted at install, so the download goes ahead directly.
        // On API 23 and later, a missing write permission sends it through the request path, which
        // resumes in onRequestPermissionsResult.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !OPDSBrowserApp.getInstance().hasPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            requestPermissionWithRationale(link, entry);
            return;
        }
        beginDownloadIfAvailable(link, entry);
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    public void requestPermissionWithRationale(final AtomLink link, final OPDSFeedEntry entry) {
        final String message = "Storage permission is needed to show files count";
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            try {
                Snackbar.make(findViewById(R.id.EntriesList), message, Snackbar.LENGTH_LONG)
                        .setAction("GRANT", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestPerms(link, entry);
                            }
                        })
                        .show();
                return;
            }
            catch (Exception ex){
            }
        }

        requestPerms(link, entry);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPerms(final AtomLink link, final OPDSFeedEntry entry) {
        String[] permissions= {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            DownloadRequest req = new DownloadRequest();
            req.mLink = link;
            req.mEntry = entry;

            // The request is stored under its new code before requestPermissions runs, both under
            // the lock, so the result callback finds it.
            synchronized(mDownloadRequests){
                // Pre-increment: with the counter at 1, the first request is stored and sent under
                // code 2.
                mDownloadRequests.put(++sPermissionsRequest, req);
                requestPermissions(permissions, sPermissionsRequest);
            }
        }
    }

    /**
     * Reads the connectivity warning preference, a string set of connectivity type numbers. If the
     * set holds the decimal form of the current type, for example "1" while getConnectivityType
     * returns 1, a confirmation dialog opens; Continue starts the download and Cancel only closes
     * it. A missing set, or a type not in it, starts the download at once.
     */
    private void beginDownloadIfAvailable(final AtomLink link, final OPDSFeedEntry entry) throws NullPointerException {
        OPDSBrowserApp app = OPDSBrowserApp.getInstance();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());

        if (sharedPref != null) {
            Set<String> set = sharedPref.getStringSet("connectivity_type_warning", null);
            if (set != null && set.contains(Integer.toString(OPDSBrowserApp.getConnectivityType()))) {
                Resources resources = app.getResources();
                AlertDialog dialog = new AlertDialog.Builder(BrowserActivity.this).create();
                dialog.setTitle(R.string.title_confirm_download);
                dialog.setMessage(resources.getString(R.string.msg_connectivity_type_download_warning));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.btn_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BrowserActivity.this.startDownload(link, entry);
                        dialog.cancel();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                return;
            }
        }

        BrowserActivity.this.startDownload(link, entry);
    }

    private void startDownload(final AtomLink link, final OPDSFeedEntry entry) throws NullPointerException {
        OPDSBrowserApp app = OPDSBrowserApp.getInstance();
        String targetPath = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        if (sharedPref != null) {
            targetPath = sharedPref.getString("target_path", null);
            // With pref_used_downloader set to "1", the link goes straight to the system
            // DownloadManager with default request settings, so the target path, title and
            // extension below are not used.
            if (sharedPref.getString("pref_used_downloader", "0").equals("1")) {
                DownloadManager downloadManager = (DownloadManager)(app.getSystemService(Context.DOWNLOAD_SERVICE));
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link.getHRef()));
                downloadManager.enqueue(request);
                return;
            }
        }

        // Without a saved target path, the app's default path is used.
        if (targetPath == null)
            targetPath = app.getDefaultTargetPath();

        // The title is trimmed, and a null, empty or whitespace-only title falls back to the
        // default filename resource. Example: "  Dune " becomes "Dune", and "   " becomes the
        // default.
        String title = entry.getTitle();
        if (title != null)
            title = title.trim();
        if (title == null || title.length() == 0)
            title = getString(R.string.default_book_filename);
        // Only the link's first MIME type picks the extension, so getType must return at least one
        // element.
        String extension = OPDSLink.getExtensionFromMimeType(link.getType()[0]);

        app.downloadPublication(mService, link, targetPath, title, extension);
    }

    /**
     * Shares this feed's URL as plain text through a chooser titled with that same URL.
     */
    private void onShareLink() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, mUrl);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, mUrl));
    }

    /**
     * Drops the loader's copy of this feed so fetchFeed loads it again, after resetting everything
     * setFeed and addFeed build up: search URLs, paging, rows, header and footer. Removing the
     * header and footer first lets setFeed add exactly one of each again. When fetchFeed returns
     * null, the list stays empty until the loaded message arrives.
     */
    private void onRefresh() throws Exception {
        mFeedLoader.removeFeed(mUrl);

        mSearchUrl = null;
        mOpenSearchUrl = null;
        mNextPageLink = null;
        mPageNdx = 0;
        mEntries.clear();
        if (mFeedHeader != null) {
            mEntriesList.removeHeaderView(mFeedHeader);
            mFeedHeader = null;
        }
        if (mFeedFooter != null) {
            mEntriesList.removeFooterView(mFeedFooter);
            mFeedFooter = null;
        }
        if (mEntriesAdapter != null)
            mEntriesAdapter.notifyDataSetChanged();

        OPDSFeed feed = mFeedLoader.fetchFeed(mUrl);
        if (feed != null)
            setFeed(feed);
    }

    /**
     * Replaces any add-favorite dialog already showing with a new one for this service, feed title
     * and URL; the back-stack entry lets Back dismiss it. mService must be set, or getDbId throws
     * and onOptionsItemSelected reports the error.
     */
    private void onAddFavorite() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_ADD_FAVORITE_DIALOG);
        if (fragment != null)
            ft.remove(fragment);
        ft.addToBackStack(null);
        FavoritePropertiesDialogFragment dlg = new FavoritePropertiesDialogFragment(mService.getDbId(), mFeedTitle, mUrl);
        dlg.show(ft, FRAGMENT_ADD_FAVORITE_DIALOG);
    }

    private void cancelLoadOpenSearchDataTask() {
        if (mLoadOpenSearchDataTask != null) {
            // cancel(false) does not interrupt a load that is already running. AsyncTask then hands
            // that load's result to onCancelled, which only closes the progress dialog.
            mLoadOpenSearchDataTask.cancel(false);
            mLoadOpenSearchDataTask = null;
        }
    }

    /**
     * Writes the last search inputs to the private "Application" preferences, skipping null values
     * so earlier saved inputs stay. apply writes asynchronously, and failures are only reported to
     * the tracker.
     */
    private void saveSearchOptions(String terms, String title, String author, String contributor) {
        try {
            SharedPreferences sharedPref = getSharedPreferences("Application", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    if (terms != null)
                        editor.putString("SearchTerms", terms);
                    if (title != null)
                        editor.putString("SearchTitle", title);
                    if (author != null)
                        editor.putString("SearchAuthor", author);
                    if (contributor != null)
                        editor.putString("SearchContributor", contributor);
                    editor.apply();
                }
            }
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("BrowserActivity::saveSearchOptions", e);
        }
    }

    /**
     * Returns the saved input for key, or null when none is saved or reading fails.
     */
    private String loadSearchOptions(String key) {
        try {
            SharedPreferences sharedPref = getSharedPreferences("Application", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                return sharedPref.getString(key, null);
            }
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("BrowserActivity::loadSearchOptions", e);
        }
        return null;
    }

    /**
     * Rebuilds url as a java.net.URI with an explicit port, taking the protocol's default when
     * none is given, and with the query and fragment percent-encoded in the platform's default
     * charset. An absolute result returns url unchanged. Otherwise the reference is resolved
     * against the encoded baseUrl and the result is URL-decoded. Malformed input throws, and
     * setFeed passes that on to its caller.
     */
    private static String normalizeUrl(String baseUrl, String url) throws Exception {
        String charset = Charset.defaultCharset().displayName();
        URL ref = new URL(url);
        int port = ref.getPort();
        if (port == -1)
            port = ref.getDefaultPort();
        String query = ref.getQuery();
        if (query != null)
            query = URLEncoder.encode(query, charset);
        URI refUri = new URI(ref.getProtocol(),
                ref.getUserInfo(), ref.getHost(), port, ref.getPath(),
                query,
                ref.getRef() == null ? null : URLEncoder.encode(ref.getRef(), charset));
        baseUrl = URLEncoder.encode(baseUrl, charset);

        URI base = new URI(baseUrl);

        if (!refUri.isAbsolute())
            return URLDecoder.decode(base.resolve(refUri).toString(), charset);
        return url;
    }

    private void checkForFavIcon(){
    }

    /**
     * Installs a first page. It scans the page's links, adds the search header once when an Atom
     * template or an OpenSearch description is found, and adds the Load more footer once when a
     * next link is found. It then appends the page's rows and sets a new adapter. Rows are
     * appended, not replaced, which is why onRefresh clears mEntries before calling it.
     */
    private void setFeed(OPDSFeed feed) throws Exception {
        java.util.List<AtomLink> links = feed.getLinks();
        // The first page's title names a favorite of this feed.
        mFeedTitle = feed.getTitle();

        for (AtomLink link : links) {
            // If a feed lists several search links, the last Atom one sets mSearchUrl, and
            // likewise the last description sets mOpenSearchUrl.
            if (link.isSearch()) {
                if (link.isSubTypePresent("application/atom+xml")) {
                    mSearchUrl = normalizeUrl(mUrl, link.getHRef());
                    if (mFeedHeader == null) {
                        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (layoutInflater != null) {
                            mFeedHeader = layoutInflater.inflate(R.layout.feed_header, null);
                            mEntriesList.addHeaderView(mFeedHeader);
                        }
                    }
                } else if (link.isSubTypePresent("application/opensearchdescription+xml")) {
                    mOpenSearchUrl = normalizeUrl(mUrl, link.getHRef());
                    if (mFeedHeader == null) {
                        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (layoutInflater != null) {
                            mFeedHeader = layoutInflater.inflate(R.layout.feed_header, null);
                            mEntriesList.addHeaderView(mFeedHeader);
                        }
                    }
                }
            } else if (link.isNext()) {
                mNextPageLink = link;
                if (mFeedFooter == null) {
                    LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (layoutInflater != null) {
                        mFeedFooter = layoutInflater.inflate(R.layout.feed_footer, null);
                        if (mFeedFooter != null) {
                            View loadMoreButton = mFeedFooter.findViewById(R.id.LoadMoreButton);
                            loadMoreButton.setOnClickListener(new LoadMoreButtonOnClickListener());
                            mEntriesList.addFooterView(mFeedFooter);
                            // A footer means at least two pages, so numbering starts at 1 and
                            // updateData puts a page 1 header above these rows. A single-page feed
                            // keeps 0 and gets no headers.
                            mPageNdx = 1;
                        }
                    }
                }
            }
        }

        updateData(feed, mPageNdx);

        // A new adapter over mEntries is set each time a first page is installed.
        mEntriesAdapter = new BrowserListViewAdapater(this, mEntries);
        mEntriesList.setAdapter(mEntriesAdapter);
    }

    /**
     * Appends a following page. The footer stays while each new page still has a next link. At the
     * first page without one, the footer is removed and mNextPageLink cleared, which ends both the
     * Load more button and onCreate's loop. The page index is raised before updateData, so
     * appended pages get headers 2, 3 and so on.
     */
    private void addFeed(OPDSFeed feed) throws Exception {
        if (feed == null)
            return;

        if (mFeedFooter != null) {
            java.util.List<AtomLink> links = feed.getLinks();
            boolean feedContainsNextLink = false;
            for (AtomLink link : links) {
                if (link.isNext()) {
                    feedContainsNextLink = true;
                    mNextPageLink = link;
                    break;
                }
            }
            if (!feedContainsNextLink) {
                mEntriesList.removeFooterView(mFeedFooter);
                mFeedFooter = null;
                mNextPageLink = null;
            }
        }

        updateData(feed, ++mPageNdx);
        // The existing adapter wraps mEntries, so a notify is enough; this relies on setFeed
        // having run first.
        mEntriesAdapter.notifyDataSetChanged();
    }

    /**
     * A positive pageNdx adds a HeaderItem before the page's entries. Each feed entry then becomes
     * one EntryItem bound to this screen's service.
     */
    private void updateData(OPDSFeed feed, int pageNdx) {
        if (pageNdx > 0) {
            HeaderItem header = new HeaderItem(this, pageNdx);
            mEntries.add(header);
        }
        java.util.List<OPDSFeedEntry> entries = feed.getEntries();
        for (OPDSFeedEntry entry : entries) {
            EntryItem item = new EntryItem(this, entry, mService, this);
            mEntries.add(item);
        }
    }

    /**
     * Each view is checked for null before use, so a missing progress view is skipped.
     */
    private void showProgress() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.VISIBLE);
        if (mProgressText != null) {
            mProgressText.setText(R.string.progress_msg_feed_loading);
            mProgressText.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (mProgressText != null) {
            mProgressText.setVisibility(View.GONE);
        }
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Posted with runOnUiThread. Any failure while finding or loading the ad view is only printed.
     */
    private void showAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdView adView = (AdView) findViewById(R.id.adView);
                    adView.setAdListener(OPDSBrowserApp.getInstance().getAdMgr());
                    adView.setEnabled(true);
                    adView.setVisibility(View.VISIBLE);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Reacts to a finished load of this screen's URL, installing it as the first page, or of its
     * pending next page, appending it. Loads of other URLs from the shared loader are ignored, and
     * a null feed only ends the progress display.
     */
    private void onFeedLoaded(String url) {
        try {
            if (mUrl == null)
                return;

            if (mUrl.equals(url)) {
                OPDSFeed feed = mFeedLoader.getFeed(url);
                if (feed != null)
                    setFeed(feed);
                onLoadFinished(url);
            } else if (mNextPageLink != null && mNextPageLink.getHRef().equals(url)) {
                OPDSFeed feed = mFeedLoader.getFeed(url);
                if (feed != null)
                    addFeed(feed);
                onLoadFinished(url);
            }
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("BrowserActivity::onFeedLoaded", e);
            OPDSBrowserApp.showErrorToast(this, e);
            e.printStackTrace();
        }
    }

    /**
     * Runs for whatever URL the message carries. It shows that URL's stored error if any, lets the
     * ad manager decide whether an ad is shown, and hides the progress views.
     */
    private void onLoadFinished(String url) {
        Exception feedError = mFeedLoader.getFeedError(url);
        if (feedError != null)
            OPDSBrowserApp.showErrorToast(this, feedError);

        if (OPDSBrowserApp.getInstance().getAdMgr().canShowAd())
            showAd();

        hideProgress();
    }

    /**
     * Progress is shown only for loads of this screen's URL or its next page.
     */
    private void onStartLoading(String url) {
        try {
            if (mUrl == null)
                return;

            if (mUrl.equals(url)) {
                showProgress();
            } else if (mNextPageLink != null && mNextPageLink.getHRef().equals(url)) {
                showProgress();
            }
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("BrowserActivity::onStartLoading", e);
            OPDSBrowserApp.showErrorToast(this, e);
            e.printStackTrace();
        }
    }

    /**
     * Example: a "Basic" challenge for mUrl opens the credentials dialog with the
     * AuthorizationInfo as its "AUTH_INFO" argument. A type such as "Digest", or "basic" because
     * the comparison is case-sensitive, only shows a toast naming that type. Challenges for other
     * URLs are ignored.
     */
    private void onAuthenticationRequired(AuthorizationInfo authInfo) {
        try {
            if (mUrl == null)
                return;

            if (mUrl.equals(authInfo.mUrl)) {
                if (authInfo.mAuthType.equals("Basic")) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // An existing dialog with this tag is removed first so that only one is shown.
                    // A dismissal still pending runs first, so the back stack keeps no dialog that
                    // is gone and that a restored screen could not find. The back stack entry lets
                    // Back dismiss it.
                    fm.executePendingTransactions();
                    Fragment fragment = fm.findFragmentByTag(FRAGMENT_CREDENTIALS_DIALOG);
                    if (fragment != null)
                        ft.remove(fragment);
                    ft.addToBackStack(null);
                    Bundle args = new Bundle();
                    args.putParcelable("AUTH_INFO", authInfo);
                    DialogFragment dlg = new CredentialsDialogFragment();
                    dlg.setArguments(args);
                    dlg.show(ft, FRAGMENT_CREDENTIALS_DIALOG);
                } else {
                    String message = String.format(getString(R.string.toast_type_of_authorization_is_not_supported), authInfo.mAuthType);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("BrowserActivity::onAuthenticationRequired", e);
            OPDSBrowserApp.showErrorToast(this, e);
            e.printStackTrace();
        }
    }

    public void LoadMoreButton_onClick(View view) {

    }

    /**
     * Asks the loader for the next page. A feed returned at once is appended now; otherwise the
     * start and loaded messages for that href drive the progress views, and onFeedLoaded appends
     * the page.
     */
    private class LoadMoreButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                if (mNextPageLink != null) {
                    OPDSFeed feed = mFeedLoader.fetchFeed(mNextPageLink.getHRef());
                    if (feed != null)
                        addFeed(feed);
                }
            } catch (Exception e) {
                OPDSBrowserApp.safeExceptionTracker("BrowserActivity::LoadMoreButtonOnClickListener::onClick", e);
                OPDSBrowserApp.showErrorToast(BrowserActivity.this, e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a clicked entry as a sub-catalog in a new browser screen, using the first suitable
     * navigation link.
     */
    private class EntriesListOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (mEntriesAdapter == null)
                    return;

                IBrowserListViewItem item = (IBrowserListViewItem)mEntriesList.getItemAtPosition(position);
                // The search header and the Load more footer hold no item. Only ITEM_TYPE_ENTRY goes
                // on, and the cast below relies on that type belonging to EntryItem.
                if (item == null || item.getViewType() != IBrowserListViewItem.ITEM_TYPE_ENTRY)
                    return;

                EntryItem entryItem = (EntryItem)item;
                OPDSFeedEntry entry = entryItem.getFeedEntry();

                boolean checkOpdsCatalog = true;

                // First pass looks for OPDS catalog links, second pass for plain atom links
                do {
                    for (AtomLink link : entry.getLinks()) {
                        // Search, artwork and acquisition links never open a browser screen.
                        if (link.isSearch() || link.isArtwork() || link.isAcquisition())
                            continue;
                        if (checkOpdsCatalog) {
                            if (link.isSubTypePresent("application/atom+xml") && link.isSubTypePresent("profile=opds-catalog")) {
                                if (startBrowseActivity(link))
                                    return;
                            }
                        } else if (link.getRel() == null && link.isSubTypePresent("application/atom+xml")) {
                            if (startBrowseActivity(link))
                                return;
                        }
                    }
                    checkOpdsCatalog = !checkOpdsCatalog;
                } while(!checkOpdsCatalog);
            } catch (Exception e) {
                OPDSBrowserApp.safeExceptionTracker("BrowserActivity::EntriesListOnItemClickListener::onItemClick", e);
                OPDSBrowserApp.showErrorToast(BrowserActivity.this, e);
                e.printStackTrace();
            }
        }

        /**
         * Returns false without starting anything when the link has no href, so the caller keeps
         * looking.
         */
        private boolean startBrowseActivity(AtomLink link) {
            String href = link.getHRef();
            if (href == null)
                return false;
            Intent intent = new Intent(BrowserActivity.this, BrowserActivity.class);
            intent.putExtra(EXTRAS_URL, href);
            // The chosen link travels as EXTRAS_LINK and becomes the new screen's mSelfLink.
            intent.putExtra(EXTRAS_LINK, link);
            intent.putExtra(EXTRAS_SERVICE, mService);
            startActivity(intent);
            return true;
        }
    }

    /**
     * Fetches an OpenSearch description off the UI thread and yields the Atom template it
     * declares, or null. onPreExecute and onPostExecute run on the UI thread and share the
     * progress dialog.
     */
    private class LoadOpenSearchDataTask extends AsyncTask<String, Void, String> {
        private ProgressDialog mProgressDialog = null;

        public LoadOpenSearchDataTask() {
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(BrowserActivity.this);
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(BrowserActivity.this.getString(R.string.progress_msg_loading_opensearch_data));
                mProgressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            // With no URL argument the result is null, which opens no dialog.
            if (urls.length <= 0)
                return null;

            try {
                OPDSBrowserApp app = OPDSBrowserApp.getInstance();
                OPDSBrowserDatabase db = app.getServicesDatabase();
                String url = urls[0];
                // When getCachedItem gives no stream, the document is read from the network.
                InputStream in = getCachedItem(db, url);
                boolean fromCache = true;

                if (in == null) {
                    fromCache = false;
                    in = readData(url);
                }

                if (in != null) {
                    OpensearchDocumentHandler handler = parseData(in);
                    Map<String, String> openSearchUrls = handler.getUrls();
                    // Only the template declared for application/atom+xml is used; a description
                    // offering only other types yields null.
                    url = openSearchUrls.get("application/atom+xml");

                    // Caching and the app backup happen only for a network copy that yielded a
                    // template.
                    if (!fromCache && url != null) {
                        makeDataCached(db, urls[0], in);
                        app.backup();
                    }

                    return url;
                }
            } catch (Exception e) {
                // Any failure, such as an HTTP error status or bad XML, is reported to the tracker
                // and gives null.
                OPDSBrowserApp.safeExceptionTracker("BrowserActivity::LoadOpenSearchDataTask::doInBackground", e);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
            } catch (Exception ignored) {
            }

            try {
                if (!isCancelled()) {
                    mSearchUrl = result;
                    if (mSearchUrl != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("search_url", mSearchUrl);
                        showDialog(IDD_SEARCH, bundle);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onCancelled(String result) {
            // A cancelled load still closes its progress dialog; isCancelled keeps the search
            // dialog shut.
            onPostExecute(result);
        }

        /**
         * getInputStream throws an IOException for a status of 400 or above, which doInBackground
         * catches.
         */
        private InputStream readData(String url) throws IOException {
            URL connectURL = new URL(url);
            HttpURLConnection con = (HttpURLConnection)connectURL.openConnection();
            return new BufferedInputStream(con.getInputStream());
        }

        /**
         * Parses the document with a namespace-aware SAX reader into an OpensearchDocumentHandler,
         * which collects the template URLs by type.
         */
        private OpensearchDocumentHandler parseData(InputStream in) throws ParserConfigurationException, SAXException, IOException {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser sp = factory.newSAXParser();
            XMLReader reader = sp.getXMLReader();
            // Keep the downloaded document from pulling in external entities
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            // A reader that rejects these feature names keeps its defaults, and the parse still
            // runs.
            OpensearchDocumentHandler documentHandler = new OpensearchDocumentHandler();
            reader.setContentHandler(documentHandler);
            try {
                reader.parse(new InputSource(in));
            } finally {
                // Closing the stream also lets its HTTP connection go.
                in.close();
            }
            return documentHandler;
        }

        private InputStream getCachedItem(OPDSBrowserDatabase db, String url) throws Exception {
            return null;
        }

        private void makeDataCached(OPDSBrowserDatabase db, String url, InputStream in) {
        }
    }
}
