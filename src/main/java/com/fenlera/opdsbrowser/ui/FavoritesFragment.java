/*
 * Lists the saved favorites and lets the user open, remove or edit them. Each start loads a
 * favorites cursor on a background task and installs it in a FavoritesListViewAdapter, restoring
 * the scroll position kept in shared preferences. Each stop saves that position, cancels any
 * pending load and closes the cursor. Tapping a row or choosing Browse records the access time in
 * the background and opens BrowserActivity with the favorite's URL and service. Remove asks for
 * confirmation, then deletes, vacuums and backs up on a background task before reloading; Edit
 * opens FavoritePropertiesDialogFragment and reloads when it is dismissed.
 */
package com.fenlera.opdsbrowser.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fenlera.opdsbrowser.Favorite;
import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.OPDSBrowserDatabase;
import com.fenlera.opdsbrowser.R;

import java.util.Date;

public class FavoritesFragment extends Fragment {
    /**
     * Fragment-manager tag used to find and replace an edit dialog that is already showing.
     */
    private static final String FRAGMENT_FAVORITE_PROPERTIES_DIALOG = "favorite_properpties_dialog";
    /**
     * Private preferences file that holds the scroll position between a stop and the next load.
     */
    private static final String DYNAMIC_PREFERENCES = "FavoritesFragmentPreferences";
    private static final String DYN_PREF_FAVORITES_LIST_FIRST_VISIBLE_ITEM = "FavoritesListFirstVisibleItem";
    private static final String DYN_PREF_FAVORITES_LIST_FIRST_VISIBLE_ITEM_OFFSET = "FavoritesListFirstVisibleItemOffset";

    private ListView mFavoritesListView;
    /**
     * Null until the first load finishes and again after closeCurrentCursor; the context menu
     * checks for this.
     */
    private FavoritesListViewAdapter mFavoritesListViewAdapter = null;
    /**
     * Newest load only; starting another cancels this one first, so only one result is installed.
     */
    private LoadFavoritesTask mLoadFavoritesTask = null;
    /**
     * Remove confirmation dialog; it carries the favorite id as its data and is cleared once a
     * button is pressed.
     */
    private AlertDialogWithData mCurrentDialog = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View result = inflater.inflate(R.layout.fragment_favorites, container, false);
        mFavoritesListView = (ListView)result.findViewById(R.id.FavoritesList);
        // A long press on a row then calls onCreateContextMenu with the list as its view.
        registerForContextMenu(mFavoritesListView);
        mFavoritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // CursorAdapter returns its cursor moved to the given row, so
                    // startBrowseActivity reads that row's columns.
                    Cursor cursor = (Cursor)mFavoritesListViewAdapter.getItem(position);
                    startBrowseActivity(cursor);
                } catch (Exception e) {
                    OPDSBrowserApp.safeExceptionTracker("FavoritesFragment::[mFavoritesListView]::onItemClick", e);
                    OPDSBrowserApp.showErrorToast(getActivity(), e);
                    e.printStackTrace();
                }
            }
        });        
        return result;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Loading on every start, not once, is needed because onStop closed the previous cursor;
        // it also picks up changes made while the fragment was stopped.
        startLoadFavoritesListTask();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The scroll position is saved while the list still shows its rows. Then a load still
            // running is cancelled, so its result is ignored in onPostExecute rather than
            // installing a cursor after the stop.
            saveListPosition();
            cancelLoadFavoritesListTask();
            // Also drops the adapter, so a context menu opened before the next load finishes shows
            // nothing.
            closeCurrentCursor();
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("FavoritesFragment::onStop", e);
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            switch (v.getId()) {
            case R.id.FavoritesList:
                // Before the first load finishes there is no adapter, so no menu is built.
                if (mFavoritesListViewAdapter == null) {
                    return;
                }
                AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
                Cursor cursor = (Cursor)mFavoritesListViewAdapter.getItem(contextMenuInfo.position);
                int nameColPos = cursor.getColumnIndex("Name");
                String serviceName = cursor.getString(nameColPos);
                menu.setHeaderTitle(serviceName);
    
                // The row position is given as the item id; each handler reads the position back
                // from the item's menu info.
                menu.add(Menu.NONE, contextMenuInfo.position, Menu.NONE, R.string.menu_browse).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            // Menu info is read from the item at click time; when it is null no
                            // row is known and the click is left unhandled.
                            AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                            if (contextMenuInfo == null) {
                                return false;
                            }
                            Cursor cursor = (Cursor)mFavoritesListViewAdapter.getItem(contextMenuInfo.position);
                            startBrowseActivity(cursor);
                        } catch (Exception e) {
                            OPDSBrowserApp.safeExceptionTracker("FavoritesFragment::onCreateContextMenu[browse]onMenuItemClick", e);
                            OPDSBrowserApp.showErrorToast(getActivity(), e);
                            e.printStackTrace();
                        }
                        // Returns true even when opening failed, because the error has already
                        // been shown.
                        return true;
                    }
                });
                menu.add(Menu.NONE, contextMenuInfo.position, Menu.NONE, R.string.menu_remove).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                            if (contextMenuInfo == null) {
                                return false;
                            }
                            Cursor cursor = (Cursor)mFavoritesListViewAdapter.getItem(contextMenuInfo.position);
                            int nameColPos = cursor.getColumnIndex("Name");
                            int idColPos = cursor.getColumnIndex("_id");
                            long id = cursor.getLong(idColPos);
                            String serviceName = cursor.getString(nameColPos);
                            // The dialog carries the favorite's id, so the Yes handler removes the
                            // row chosen here, whatever the shared cursor points at later.
                            mCurrentDialog = new AlertDialogWithData(getActivity(), id);
                            mCurrentDialog.setTitle(serviceName);
                            mCurrentDialog.setMessage(getString(R.string.msg_confirm_remove_favorite));
                            mCurrentDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Skips a second press after the field was cleared.
                                        if (mCurrentDialog != null) {
                                            // Removal runs off the main thread; the task reloads
                                            // the list when it finishes.
                                            new RemoveFavoriteTask().execute((Long)mCurrentDialog.getData());
                                            mCurrentDialog = null;
                                        }
                                    } catch (Exception e) {
                                        OPDSBrowserApp.safeExceptionTracker("FavoritesFragment::onCreateContextMenu[remove]onMenuItemClick::onClick[yes]", e);
                                        OPDSBrowserApp.showErrorToast(getActivity(), e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                            mCurrentDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    mCurrentDialog = null;
                                }
                            });
                            mCurrentDialog.show(); 
                        } catch (Exception e) {
                            OPDSBrowserApp.safeExceptionTracker("FavoritesFragment::onCreateContextMenu[remove]onMenuItemClick", e);
                            OPDSBrowserApp.showErrorToast(getActivity(), e);
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                menu.add(Menu.NONE, contextMenuInfo.position, Menu.NONE, R.string.menu_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                            if (contextMenuInfo == null) {
                                return false;
                            }
                            Cursor cursor = (Cursor)mFavoritesListViewAdapter.getItem(contextMenuInfo.position);
                            int idColPos = cursor.getColumnIndex("_id");
                            long id = cursor.getLong(idColPos);
                            // The favorite is read by id from the database rather than from the
                            // cursor, so the dialog gets a full Favorite object.
                            startFavoritePropertiesDialog(id);
                        } catch (Exception e) {
                            OPDSBrowserApp.safeExceptionTracker("FavoritesFragment::onCreateContextMenu[edit]onMenuItemClick", e);
                            OPDSBrowserApp.showErrorToast(getActivity(), e);
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("FavoritesFragment::onCreateContextMenu", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Cancelling first means an earlier, slower load cannot install its cursor over a newer one.
     */
    private void startLoadFavoritesListTask() {
        cancelLoadFavoritesListTask();
        mLoadFavoritesTask = new LoadFavoritesTask();
        mLoadFavoritesTask.execute();
    }

    private void cancelLoadFavoritesListTask() {
        if (mLoadFavoritesTask != null) {
            // false lets a running query finish; the cancelled flag alone makes onPostExecute skip
            // the result and onCancelled close its cursor.
            mLoadFavoritesTask.cancel(false);
            mLoadFavoritesTask = null;
        }
    }

    /**
     * Called before a new cursor is installed and on stop, so the replaced cursor is closed rather
     * than left open.
     */
    private void closeCurrentCursor() {
        if (mFavoritesListViewAdapter != null) {
            Cursor currentCursor = mFavoritesListViewAdapter.getCursor();
            if (currentCursor != null) {
                currentCursor.close();
            }
            mFavoritesListViewAdapter = null;
        }
    }

    private class LoadFavoritesTask extends AsyncTask<Void, Void, Cursor> {
        private ProgressBar mProgressBar = null;
        @Override
        protected void onPreExecute() {
            // The progress bar is looked up in the activity's layout; if it is not there, no
            // progress is shown.
            mProgressBar = (ProgressBar)getActivity().findViewById(R.id.OPDSListProgress);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            Cursor cursor = null;
            try {
                OPDSBrowserApp app = OPDSBrowserApp.getInstance();
                // A failed query is logged and yields null, which onPostExecute treats as no
                // result, leaving the list as it was.
                cursor = app.getServicesDatabase().getFavoritesCursor("Url");
            } catch (Exception e) {
                OPDSBrowserApp.safeExceptionTracker("FavoritesFragment::LoadFavoritesTask::doInBackground", e);
                e.printStackTrace();
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // Skips cancelled loads and failed queries; the progress bar below is hidden in every
            // case.
            if (!isCancelled() && result != null) {
                // Maps the Url column to the FavoriteUrl view; the adapter's setupView also fills
                // the name.
                String[] from = new String[] { "Url" };
                int[] to = new int[] { R.id.FavoriteUrl };
                try {
                    closeCurrentCursor();
                    mFavoritesListViewAdapter = new FavoritesListViewAdapter(getActivity(), R.layout.favorite_item, result, from, to);
                    mFavoritesListView.setAdapter(mFavoritesListViewAdapter);
                    SharedPreferences prefs = getActivity().getSharedPreferences(DYNAMIC_PREFERENCES, Context.MODE_PRIVATE);
                    if (prefs != null) {
                        // Missing keys default to 0, the top of the list; for example, a saved
                        // position of 12 with offset -30 puts row 12 thirty pixels above the
                        // list's top edge.
                        mFavoritesListView.setSelectionFromTop(prefs.getInt(DYN_PREF_FAVORITES_LIST_FIRST_VISIBLE_ITEM, 0), prefs.getInt(DYN_PREF_FAVORITES_LIST_FIRST_VISIBLE_ITEM_OFFSET, 0));
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        if (prefEditor != null) {
                            // The keys are removed after use, so a reload with no stop before it,
                            // such as after a removal or an edit, starts at the top.
                            prefEditor.remove(DYN_PREF_FAVORITES_LIST_FIRST_VISIBLE_ITEM);
                            prefEditor.remove(DYN_PREF_FAVORITES_LIST_FIRST_VISIBLE_ITEM_OFFSET);
                            prefEditor.apply();
                        }
                    }
                } catch (Exception e) {
                    OPDSBrowserApp.safeExceptionTracker("FavoritesFragment::LoadFavoritesTask::onPostExecute", e);
                    e.printStackTrace();
                }
            }
            try {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) { }
        }

        @Override
        protected void onCancelled(Cursor result) {
            // A cancelled load's cursor is never shown, so it closes here.
            if (result != null) {
                result.close();
            }
        }
    }

    private class RemoveFavoriteTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            // Called without an id, the task does nothing.
            if (params.length <= 0) {
                return null;
            }
            try {
                OPDSBrowserApp app = OPDSBrowserApp.getInstance();
                OPDSBrowserDatabase servicesDatabase = app.getServicesDatabase();
                servicesDatabase.removeFavorite(params[0]);
                // All three steps run on the background thread; a failure in any one is logged and
                // skips the rest, but the list is still reloaded afterwards.
                servicesDatabase.vacuum();
                app.backup();
            } catch (Exception e) {
                OPDSBrowserApp.safeExceptionTracker("FavoritesFragment::RemoveFavoriteTask::onPostExecute", e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (!isCancelled()) {
                    startLoadFavoritesListTask();
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Throws if the favorite cannot be read; the Edit handler catches this and shows an error
     * toast.
     */
    private void startFavoritePropertiesDialog(long favoriteId) throws Exception {
        OPDSBrowserApp app = OPDSBrowserApp.getInstance();
        OPDSBrowserDatabase servicesDatabase = app.getServicesDatabase();
        Favorite favorite = servicesDatabase.getFavorite(favoriteId);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // An edit dialog still registered under the tag is removed in the same transaction, so
        // only one is shown.
        Fragment prevDialogFragment = getFragmentManager().findFragmentByTag(FRAGMENT_FAVORITE_PROPERTIES_DIALOG);
        if (prevDialogFragment != null) {
            ft.remove(prevDialogFragment);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        FavoritePropertiesDialogFragment newFragment = new FavoritePropertiesDialogFragment(favorite);
        // Reloads after every dismissal, whether or not Save was pressed, so an edited name or URL
        // appears in the list.
        newFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                startLoadFavoritesListTask();
            }});
        newFragment.show(ft, FRAGMENT_FAVORITE_PROPERTIES_DIALOG);
    }

    /**
     * Called from onStop while the list still has its rows; getChildAt(0) is the first visible row
     * view, and its top is negative when it is partly scrolled off.
     */
    private void saveListPosition() {
        Activity curActivity = getActivity();
        SharedPreferences prefs = curActivity.getSharedPreferences(DYNAMIC_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putInt(DYN_PREF_FAVORITES_LIST_FIRST_VISIBLE_ITEM, mFavoritesListView.getFirstVisiblePosition());
                View v = mFavoritesListView.getChildAt(0);
                // With no visible rows, only the position is stored.
                if (v != null) {
                    prefEditor.putInt(DYN_PREF_FAVORITES_LIST_FIRST_VISIBLE_ITEM_OFFSET, v.getTop());
                }
                // commit writes synchronously on the main thread, unlike the apply used after
                // restoring.
                prefEditor.commit();
            }
        }
    }

    /**
     * Reads whichever row the cursor is on; the caller must have moved it there, as getItem does.
     */
    private void startBrowseActivity(Cursor cursor) throws Exception {
        int urlColPos = cursor.getColumnIndex("Url");
        int idColPos = cursor.getColumnIndex("_id");
        int serviceIdColPos = cursor.getColumnIndex("ServiceId");
        startBrowseActivity(cursor.getLong(idColPos), cursor.getString(urlColPos), cursor.getLong(serviceIdColPos));
    }

    private void startBrowseActivity(long favoriteId, String url, long serviceId) throws Exception {
        // The access time is updated in the background and not awaited; the activity starts at
        // once.
        new UpdateAccessTimeTask().execute(favoriteId);
        Intent intent = new Intent(getActivity(), BrowserActivity.class);
        intent.putExtra("url", url);
        OPDSBrowserApp app = OPDSBrowserApp.getInstance();
        OPDSBrowserDatabase servicesDatabase = app.getServicesDatabase();
        // The service is fetched from the database on the main thread before the activity starts.
        intent.putExtra("service", servicesDatabase.getService(serviceId));
        startActivity(intent);
    }

    private class UpdateAccessTimeTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            if (params.length <= 0) {
                return null;
            }
            try {
                OPDSBrowserApp app = OPDSBrowserApp.getInstance();
                OPDSBrowserDatabase servicesDatabase = app.getServicesDatabase();
                // Stamps the current time as the favorite's last access, then backs up.
                servicesDatabase.updateFavoriteAccessTime(params[0], new Date());
                app.backup();
            } catch (Exception e) {
                OPDSBrowserApp.safeExceptionTracker("FavoritesFragment::UpdateAccessTimeTask::onPostExecute", e);
                e.printStackTrace();
            }
            return null;
        }
    }
}
