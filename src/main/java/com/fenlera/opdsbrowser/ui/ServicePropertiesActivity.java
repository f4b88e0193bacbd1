/*
 * Edits an OPDS service's name and URL and saves it to the services database. The intent chooses
 * the mode: a nonzero service id loads that service on a background task, id 0 takes a service
 * object from the extras, and no service at all means a new one. Save checks the fields, writes
 * them into the held service or a new one, and runs an add or update task. Each task shows a
 * progress dialog, writes to the database and calls the app backup off the UI thread, then closes
 * the screen on success or toasts the error.
 */
package com.fenlera.opdsbrowser.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.OPDSBrowserDatabase;
import com.fenlera.opdsbrowser.OPDSService;
import com.fenlera.opdsbrowser.R;

import java.net.URL;

public class ServicePropertiesActivity extends Activity {

	/**
	 * Database id of the service to load. getLong's default of 0 means none was given.
	 */
	public static final String EXTRAS_SERVICE_ID = "service_id"; 
	public static final String EXTRAS_SERVICE = "service"; 
	
	/**
	 * Null while adding a new service. Once set, Save updates this object and its database row
	 * instead of adding.
	 */
	private OPDSService mService = null;
	private EditText mNameEdit = null;
	private EditText mUrlEdit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_service_general);
		
		mNameEdit = (EditText)findViewById(R.id.ServiceName);		                        
		mUrlEdit = (EditText)findViewById(R.id.ServiceUrl);
		
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			// For example, id 7 starts LoadServiceTask and fills the fields when it returns. Id 0
			// with no EXTRAS_SERVICE leaves mService null, so Save adds a new service.
			long id = extras.getLong(EXTRAS_SERVICE_ID, 0);
			if (id == 0) {
				mService = (OPDSService)extras.get(EXTRAS_SERVICE);
				updateView();
			}
			else new LoadServiceTask().execute(id);
		}
	}
	
	/**
	 * Has the public View-taking signature that a layout onClick handler needs. Any failed check,
	 * malformed URL or other exception ends here as a toast with its message, and nothing is
	 * saved.
	 */
	public void SaveService_onClick(View view) {
		
		try {

			checkInput();
			
			// Validates the URL and its protocol; no connection is made
			new URL(mUrlEdit.getText().toString()).openConnection();
			
			// Editing an existing service changes the held object before the write, so its fields
			// carry the new text even if the update later fails.
			OPDSService service = mService != null ? mService : new OPDSService();
			
			service.setName(mNameEdit.getText().toString());
			service.setUrl(mUrlEdit.getText().toString());
			
			if (mService == null) {
				addService(service);
			}
			else {
				updateService(service);
			}
		}
		catch (Exception ex) {	
			
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Checks the name first, then the URL, and reports only the first failure. The limits are
	 * exclusive: a length equal to SERVICE_MAX_NAME_LENGTH or SERVICE_MAX_URL_LENGTH is already
	 * too long.
	 */
	private void checkInput() throws Exception {
		
		Editable editable = mNameEdit.getText();
		if (editable.length() == 0)
			throw new Exception(getString(R.string.msg_service_name_an_empty));
		if (editable.length() >= OPDSBrowserDatabase.SERVICE_MAX_NAME_LENGTH)
			throw new Exception(getString(R.string.msg_service_name_is_too_long));
		
		editable = mUrlEdit.getText();
		if (editable.length() == 0)
			throw new Exception(getString(R.string.msg_service_url_an_empty));
		if (editable.length() >= OPDSBrowserDatabase.SERVICE_MAX_URL_LENGTH)
			throw new Exception(getString(R.string.msg_service_url_is_too_long));
	}
	
	private void addService(OPDSService service) {		
		new AddServiceTask().execute(service);
	}
	
	private void updateService(OPDSService service) {		
		new UpdateServiceTask().execute(service);
	}
	
	private void updateView() {	
		
		if (mService != null) {
			mNameEdit.setText(mService.getName());
			mUrlEdit.setText(mService.getUrl());
		}
	}
	
	/**
	 * Reads one service by id on a background thread. params[0] is the id from the intent.
	 */
	private class LoadServiceTask extends AsyncTask<Long, Void, OPDSService> {
		
		private ProgressDialog mProgressDialog = null;
		private Exception mEx = null;
		
		@Override
		protected void onPreExecute() {
		
			mProgressDialog = new ProgressDialog(ServicePropertiesActivity.this);
			if (mProgressDialog != null) mProgressDialog.show();
		}

		@Override
		protected OPDSService doInBackground(Long... params) {
			
			if (params.length <= 0) 
				return null;
			
			try {
				
				return OPDSBrowserApp.getInstance().getServicesDatabase().getService(params[0]);
			}
			catch (Exception ex) {
				// A lookup error yields null; onPostExecute reports it and closes the screen.
				mEx = ex;
				return null;
			}
		}

		@Override
		protected void onPostExecute(OPDSService result) {
			
			try {		
				
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
			
				// Without the service, Save would add it again instead of updating it.
				if (mEx != null) {
					OPDSBrowserApp.showErrorToast(ServicePropertiesActivity.this, mEx);
					ServicePropertiesActivity.this.finish();
					return;
				}
				ServicePropertiesActivity.this.mService = result;
				updateView();								
			}
			catch (Throwable throwable) {
				
			}
		}		
	} 			
	
    /**
     * Writes an edited service. The Boolean is true on success, and false when the update or the
     * backup throws, with the exception kept in mEx. It is null only when no service was passed,
     * and then onPostExecute does nothing beyond closing the dialog.
     */
    private class UpdateServiceTask extends AsyncTask<OPDSService, Void, Boolean>
    {
    	ProgressDialog mProgressDialog = null;
    	private Object mPromptObj = new Object();
    	private Exception mEx = null;
    	
		@Override
		protected void onPreExecute() {
		
			mProgressDialog = new ProgressDialog(ServicePropertiesActivity.this);
			if (mProgressDialog != null) mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(OPDSService... params) {
			
			if (params.length <= 0) 
				return null;
			
			try {
				
				createWaitUserChoice();
				
				final OPDSBrowserApp app = OPDSBrowserApp.getInstance();
				app.getServicesDatabase().updateService(params[0]);
				// The backup runs after the update on the same background thread. If it throws,
				// the task reports false even though updateService has already returned.
				app.backup();	
				
				return true;
			}
			catch (Exception ex) {
				
				ex.printStackTrace();
				mEx = ex;
				
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			try {
				
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
					
				// Success closes the screen. A failure keeps it open, so the user can correct the
				// fields and save again.
				if (result != null && result) {
					ServicePropertiesActivity.this.finish();
				}
				else if (mEx != null) {
					OPDSBrowserApp.showErrorToast(ServicePropertiesActivity.this, mEx);
				}
			}
			catch (Throwable throwable) {
				
			}
		}	
		
		@SuppressWarnings("unused")
		private void waitForUserChoice() throws InterruptedException {
			
			synchronized (mPromptObj) {
				mPromptObj.wait();
			}
		}
		
		@SuppressWarnings("unused")
		private void notifyUserChoice(){
			
			synchronized (mPromptObj) {
				mPromptObj.notifyAll();
			}
		}
		
		private void createWaitUserChoice(){
			
			synchronized (mPromptObj) {
				mPromptObj = new Object();
			}
		}		
    }
    
    
    /**
     * Same flow as UpdateServiceTask, but inserts the service with addService.
     */
    private class AddServiceTask extends AsyncTask<OPDSService, Void, Boolean>
    {
    	ProgressDialog mProgressDialog = null;
    	private Object mPromptObj = new Object();
    	private Exception mEx = null;
    	
		@Override
		protected void onPreExecute() {
		
			mProgressDialog = new ProgressDialog(ServicePropertiesActivity.this);
			if (mProgressDialog != null) mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(OPDSService... params) {
			
			if (params.length <= 0) 
				return null;
			
			try {
				
				createWaitUserChoice();
				
				final OPDSBrowserApp app = OPDSBrowserApp.getInstance();
				app.getServicesDatabase().addService(params[0]);
				app.backup();	
				
				return true;
			}
			catch (Exception ex) {
				
				ex.printStackTrace();
				mEx = ex;

				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			try {
				
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
					
				if (result != null && result) {
					ServicePropertiesActivity.this.finish();
				}
				else if (mEx != null) {
					OPDSBrowserApp.showErrorToast(ServicePropertiesActivity.this, mEx);
				}
			}
			catch (Throwable throwable) {
				
			}
		}	
		
		@SuppressWarnings("unused")
		private void waitForUserChoice() throws InterruptedException {
			
			synchronized (mPromptObj) {
				mPromptObj.wait();
			}
		}
		
		@SuppressWarnings("unused")
		private void notifyUserChoice(){
			
			synchronized (mPromptObj) {
				mPromptObj.notifyAll();
			}
		}
		
		private void createWaitUserChoice(){
			
			synchronized (mPromptObj) {
				mPromptObj = new Object();
			}
		}		
    }
    
}
