/*
 * Shows the stored OPDS services as a list read from the app's services database, and lets the
 * user open, edit, remove or add one. Each onStart clears the feed loader's cache and starts
 * LoadServicesTask. That task fetches a cursor off the main thread, then in onPostExecute closes
 * the old adapter's cursor, installs a new ServicesListViewAdapter and restores the scroll
 * position that onStop saved to shared preferences. Tapping a row or choosing browse builds an
 * OPDSService from the row's _id, Name and Url columns, records the access time in the background
 * and opens BrowserActivity. Removal asks for confirmation in an AlertDialogWithData holding the
 * row's Url, deletes by that Url in a background task, then reloads the list.
 */
package com.fenlera.opdsbrowser.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.OPDSBrowserDatabase;
import com.fenlera.opdsbrowser.OPDSService;
import com.fenlera.opdsbrowser.R;

import java.util.Date;

public class ServicesFragment extends Fragment {
    /**
     * Preferences file and keys for the saved scroll position; saveListPosition writes them and
     * the next finished load reads them and then removes them.
     */
    private static final String DYNAMIC_ACTIVITY_PREFERENCES = "OPDSListActivityPreferences";
    private static final String DYN_PREF_SERVICES_LIST_FIRST_VISIBLE_ITEM = "ServicesListFirstVisibleItem";
    private static final String DYN_PREF_SERVICES_LIST_FIRST_VISIBLE_ITEM_OFFSET = "ServicesListFirstVisibleItemOffset";

    /**
     * Adapter currently set on the list, owning the cursor it shows; it is null until a load
     * finishes and again after onStop, when closeCurrentCursor closes its cursor and drops it.
     */
    private ServicesListViewAdapter mServicesListViewAdapter = null;
    private ListView mServicesListView;
    /**
     * Only the most recent load is tracked; starting one cancels the one before, so only one can
     * install an adapter.
     */
    private LoadServicesTask mLoadServicesTask = null;
    /**
     * Removal confirmation dialog awaiting an answer; either button sets it back to null, and the
     * positive one reads the Url stored as its data.
     */
    private AlertDialogWithData mCurrentDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.fragment_services, container, false);

        mServicesListView = (ListView) view.findViewById(R.id.ServicesList);
        // A long press on a row now calls onCreateContextMenu, with the row's position carried in
        // AdapterContextMenuInfo.
        registerForContextMenu(mServicesListView);

        mServicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // A cursor adapter's getItem moves the shared cursor to this row and returns
                    // it, so the column reads below see that row.
                    Cursor item = (Cursor) mServicesListViewAdapter.getItem(position);

                    int urlIdx = item.getColumnIndex("Url");
                    int nameIdx = item.getColumnIndex("Name");
                    int idIdx = item.getColumnIndex("_id");

                    // The service is rebuilt from the row's _id, Name and Url so BrowserActivity
                    // gets both its id and its address.
                    OPDSService service = new OPDSService();
                    service.setDbId(item.getLong(idIdx));
                    service.setName(item.getString(nameIdx));
                    service.setUrl(item.getString(urlIdx));
                    startBrowseActivity(service);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        view.findViewById(R.id.AddService).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ServicesFragment.this.AddService_onClick(v);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        OPDSBrowserApp.getFeedLoader().clearCache();

        // A fresh cursor is needed on every start because onStop closed the previous one.
        startLoadServicesListTask();
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // The scroll position is saved while the list still shows its rows. Then the load
            // still in flight is cancelled, so that it cannot install a new adapter, and the
            // current cursor closes; onStart opens a new one.
            saveListPosition();
            cancelLoadServicesListTask();
            closeCurrentCursor();
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("OPDSListActivity::onStop", e);
            e.printStackTrace();
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            if (v.getId() == R.id.ServicesList) {
                // A long press before the first load finishes finds no adapter and shows no menu.
                if (mServicesListViewAdapter == null)
                    return;

                AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

                Cursor cursor = (Cursor) mServicesListViewAdapter.getItem(adapterInfo.position);
                int nameIdx = cursor.getColumnIndex("Name");
                int idIdx = cursor.getColumnIndex("_id");

                // Name and id are captured now as finals; edit uses the captured id, while browse
                // and remove read the row again at click time from the position in the item's menu
                // info.
                final String serviceName = cursor.getString(nameIdx);
                final long lServiceId = cursor.getLong(idIdx);

                menu.setHeaderTitle(serviceName);

                // Each item's id is the row position; the listeners take the position from
                // item.getMenuInfo instead, and when that gives null, browse and remove return
                // false without acting.
                MenuItem item = menu.add(Menu.NONE, adapterInfo.position, Menu.NONE, R.string.menu_browse);

                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                            if (info == null)
                                return false;

                            Cursor cursor = (Cursor) mServicesListViewAdapter.getItem(info.position);

                            int urlIdx = cursor.getColumnIndex("Url");
                            int nameIdx = cursor.getColumnIndex("Name");
                            int idIdx = cursor.getColumnIndex("_id");

                            OPDSService service = new OPDSService();
                            service.setDbId(cursor.getLong(idIdx));
                            service.setName(cursor.getString(nameIdx));
                            service.setUrl(cursor.getString(urlIdx));
                            startBrowseActivity(service);
                        } catch (Exception e) {
                            OPDSBrowserApp.safeExceptionTracker("OPDSListActivity::onCreateContextMenu[browse]onMenuItemClick", e);
                            e.printStackTrace();
                        }
                        // True marks the click as handled even when opening the service threw.
                        return true;
                    }
                });


                item = menu.add(Menu.NONE, adapterInfo.position, Menu.NONE, R.string.menu_remove);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                            if (info == null)
                                return false;

                            Cursor cursor = (Cursor) mServicesListViewAdapter.getItem(info.position);
                            int nameIdx = cursor.getColumnIndex("Name");
                            int urlIdx = cursor.getColumnIndex("Url");

                            String name = cursor.getString(nameIdx);
                            String url = cursor.getString(urlIdx);

                            // The row's Url rides along as the dialog's data, so RemoveServiceTask
                            // deletes by Url rather than by _id.
                            mCurrentDialog = new AlertDialogWithData(getActivity(), url);
                            mCurrentDialog.setTitle(name);
                            mCurrentDialog.setMessage(getString(R.string.msg_confirm_remove_service));
                            mCurrentDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The Url is taken only while this dialog is still the current
                                    // one, and clearing the field afterwards keeps it from being
                                    // reused.
                                    if (mCurrentDialog != null) {
                                        new RemoveServiceTask().execute((String) mCurrentDialog.getData());
                                        mCurrentDialog = null;
                                    }
                                }
                            });
                            mCurrentDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    mCurrentDialog = null;
                                }
                            });
                            mCurrentDialog.show();
                        } catch (Exception e) {
                            OPDSBrowserApp.safeExceptionTracker("OPDSListActivity::onCreateContextMenu[remove]onMenuItemClick", e);
                            e.printStackTrace();
                        }
                        return true;
                    }
                });

                item = menu.add(Menu.NONE, adapterInfo.position, Menu.NONE, R.string.menu_edit);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                            // Edit opens ServicePropertiesActivity for the id captured when the
                            // menu was built.
                            if (info != null)
                                startServicePropertiesActivity(lServiceId);
                        } catch (Exception e) {
                            OPDSBrowserApp.safeExceptionTracker("OPDSListActivity::onCreateContextMenu[edit]onMenuItemClick", e);
                            e.printStackTrace();
                        }
                        return true;
                    }

                });

            }
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("OPDSListActivity::onCreateContextMenu", e);
            e.printStackTrace();
        }
    }

    /**
     * Click handler wired to the AddService button in onCreateView.
     */
    public void AddService_onClick(View view) {
        addService();
    }

    private void onShowSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }


    private void startLoadServicesListTask() {
        // Cancelling first keeps at most one load tracked; the cancelled load's cursor is closed
        // in its onCancelled.
        cancelLoadServicesListTask();
        mLoadServicesTask = new LoadServicesTask();
        mLoadServicesTask.execute();
    }

    private void cancelLoadServicesListTask() {
        if (mLoadServicesTask != null) {
            // cancel(false) lets a query already running finish; AsyncTask then calls onCancelled
            // with its result instead of onPostExecute.
            mLoadServicesTask.cancel(false);
            mLoadServicesTask = null;
        }
    }


    /**
     * Loads the services cursor off the UI thread and shows the activity's progress bar while it
     * runs.
     */
    private class LoadServicesTask extends AsyncTask<Void, Void, Cursor> {
        private ProgressBar mProgressBar = null;

        @Override
        protected void onPreExecute() {
            // The bar is looked up in the activity's layout; if it is absent, loading runs without
            // one.
            mProgressBar = (ProgressBar) getActivity().findViewById(R.id.OPDSListProgress);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Cursor doInBackground(Void... arg0) {
            Cursor cursor = null;

            try {
                // A failed query is logged and yields null, which leaves the current list
                // unchanged and only hides the progress bar.
                cursor = OPDSBrowserApp.getInstance().getServicesDatabase().getServicesCursor();
            } catch (Exception e) {
                OPDSBrowserApp.safeExceptionTracker("OPDSListActivity::LoadServicesTask::doInBackground", e);
                e.printStackTrace();
            }

            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (!isCancelled()) {

                if (cursor != null) {
                    // Only Url is mapped here; ServicesListViewAdapter fills ServiceName itself as
                    // well.
                    String[] from = new String[]{"Url"};
                    int[] to = new int[]{R.id.ServiceUrl};

                    try {
                        // The previous adapter's cursor is closed before the new adapter replaces
                        // it, so each load leaves a single open cursor.
                        closeCurrentCursor();

                        mServicesListViewAdapter = new ServicesListViewAdapter(getActivity(),
                                R.layout.service_item, cursor, from, to);

                        mServicesListView.setAdapter(mServicesListViewAdapter);

                        SharedPreferences prefs = getActivity().getSharedPreferences(DYNAMIC_ACTIVITY_PREFERENCES, Activity.MODE_PRIVATE);

                        if (prefs != null) {
                            // Missing keys default to 0, so with nothing saved the list starts at
                            // the top; saved values 5 and -20 put row 5's top edge 20 pixels above
                            // the list's top.
                            int pos = prefs.getInt(DYN_PREF_SERVICES_LIST_FIRST_VISIBLE_ITEM, 0);
                            int offset = prefs.getInt(DYN_PREF_SERVICES_LIST_FIRST_VISIBLE_ITEM_OFFSET, 0);

                            mServicesListView.setSelectionFromTop(pos, offset);

                            // The saved position is restored only once
                            SharedPreferences.Editor editor = prefs.edit();
                            if (editor != null) {
                                editor.remove(DYN_PREF_SERVICES_LIST_FIRST_VISIBLE_ITEM);
                                editor.remove(DYN_PREF_SERVICES_LIST_FIRST_VISIBLE_ITEM_OFFSET);
                                editor.commit();
                            }
                        }

                    } catch (Exception e) {
                        OPDSBrowserApp.safeExceptionTracker("OPDSListActivity::LoadServicesTask::onPostExecute", e);
                        e.printStackTrace();
                    }
                }
            }

            try {
                // The bar is hidden whether or not the load was shown.
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // A cancelled load's cursor is never shown, so it closes here.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Closes the cursor owned by the installed adapter and clears the field, so a second call does
     * nothing.
     */
    private void closeCurrentCursor() {
        if (mServicesListViewAdapter != null) {
            Cursor cursor = mServicesListViewAdapter.getCursor();
            if (cursor != null)
                cursor.close();

            mServicesListViewAdapter = null;
        }
    }

    private void startServicePropertiesActivity(long lServiceId) {
        Intent intent = new Intent(getActivity(), ServicePropertiesActivity.class);
        // The row id is passed under service_id; addService starts the same activity without this
        // extra.
        intent.putExtra("service_id", lServiceId);
        startActivity(intent);
    }

    /**
     * Records the first visible row and how far its top sits from the list's top, which is 0 or
     * negative once scrolled part way, e.g. -20.
     */
    private void saveListPosition() {
        Activity activity = getActivity();

        SharedPreferences prefs = activity.getSharedPreferences(
                DYNAMIC_ACTIVITY_PREFERENCES, Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(DYN_PREF_SERVICES_LIST_FIRST_VISIBLE_ITEM,
                        mServicesListView.getFirstVisiblePosition());
                // The offset is written only when the list has a child view, so an empty list
                // saves just the position and the offset restores as 0.
                View view = mServicesListView.getChildAt(0);
                if (view != null) {
                    editor.putInt(
                            DYN_PREF_SERVICES_LIST_FIRST_VISIBLE_ITEM_OFFSET,
                            view.getTop());
                }
                editor.commit();
            }

        }
    }

    private void startBrowseActivity(OPDSService service) {
        // The access time update runs in the background and is not waited for; BrowserActivity
        // starts at once.
        new UpdateAccessTimeTask().execute(service.getDbId());

        Intent browserIntent = new Intent(getActivity(), BrowserActivity.class);
        // The service travels both as its Url string and as the whole OPDSService object, which
        // putExtra needs to be Parcelable or Serializable.
        browserIntent.putExtra("url", service.getUrl());
        browserIntent.putExtra("service", service);

        startActivity(browserIntent);

    }

    private class UpdateAccessTimeTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... idValue) {
            // Only the first id is used; with none passed nothing is written.
            if (idValue.length <= 0)
                return null;

            try {
                OPDSBrowserApp app = OPDSBrowserApp.getInstance();
                // The access time is set to the current clock time, and the app backup runs only
                // after that update succeeds.
                app.getServicesDatabase().updateServiceAccessTime(idValue[0], new Date());
                app.backup();
            } catch (Exception e) {
                OPDSBrowserApp.safeExceptionTracker("OPDSListActivity::UpdateAccessTimeTask::doInBackground", e);
                e.printStackTrace();
            }

            return null;
        }
    }

    private void addService() {
        try {
            // Starts ServicePropertiesActivity without a service_id extra; any failure shows the
            // exception text in a toast.
            Intent serviceIntent = new Intent(getActivity().getApplicationContext(), ServicePropertiesActivity.class);
            startActivity(serviceIntent);
        } catch (Exception e) {
            OPDSBrowserApp.safeExceptionTracker("OPDSListActivity::addService", e);

            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds one service to the database behind a progress dialog, runs the app backup, then reloads
     * the list on the UI thread.
     */
    private class AddServiceTask extends AsyncTask<OPDSService, Void, Void> {
        ProgressDialog mProgressDialog = null;
        private Context mContext = null;
        private Object mPromptObj = new Object();

        AddServiceTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(getActivity());
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(OPDSService... service) {
            // With no service passed, nothing is added and onPostExecute still reloads the list.
            if (service.length <= 0)
                return null;

            try {
                createWaitUserChoice();

                OPDSBrowserApp app = OPDSBrowserApp.getInstance();
                app.getServicesDatabase().addService(service[0]);

                app.backup();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }
                // The reload shows the new row and closes the previously shown cursor once the new
                // one arrives.
                startLoadServicesListTask();
            } catch (Exception e) {
            }
        }

        private void createWaitUserChoice() {
            synchronized (mPromptObj) {
                mPromptObj = new Object();
            }
        }

        private void waitForUserChoice() throws InterruptedException {
            synchronized (mPromptObj) {
                mPromptObj.wait();
            }
        }

        private void notifyUserChoice() {
            synchronized (mPromptObj) {
                mPromptObj.notifyAll();
            }
        }
    }

    /**
     * Removes the service matching the given Url, vacuums the database and runs the app backup,
     * then reloads the list on the UI thread.
     */
    private class RemoveServiceTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... arg0) {
            // Only the first Url is used; with none passed nothing is removed.
            if (arg0.length <= 0)
                return null;

            try {
                OPDSBrowserApp app = OPDSBrowserApp.getInstance();
                OPDSBrowserDatabase db = app.getServicesDatabase();
                db.removeService(arg0[0]);
                db.vacuum();

                app.backup();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                // The reload runs unless this task was cancelled; a failed removal still triggers
                // it, so the list shows whatever the database now holds.
                if (!isCancelled()) {
                    startLoadServicesListTask();
                }
            } catch (Exception e) {
            }
        }
    }
}
