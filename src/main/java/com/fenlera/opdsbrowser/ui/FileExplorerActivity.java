/*
 * Lets the user pick a folder by walking the file system, one activity instance per level,
 * starting at the path from the intent or at "/". Only subfolders are listed. A tap opens another
 * instance for that folder through startActivityForResult, and a long press picks the folder and
 * finishes. Each parent that gets an OK result copies the path and finishes too, so the choice
 * climbs back to the first caller.
 */
package com.fenlera.opdsbrowser.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenlera.opdsbrowser.FileItem;
import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileExplorerActivity extends Activity {

	public static final String EXTRAS_PATH = "path";
	/**
	 * Same key string as EXTRAS_PATH, so incoming and outgoing intents carry the path under one
	 * key.
	 */
	public static final String EXTRAS_RESULT_PATH = "path";
	
	private final List<FileItem> mEntries = new ArrayList<FileItem>();
	private FilesListAdapter mEntriesAdapter = null;
	private File mRootPath;
	private ListView mFilesList;
	private static final int REQUEST_CODE = 1;
	/**
	 * The picked path. It stays null unless a long press or a child's OK result sets it, and
	 * finish then returns it.
	 */
	private String mResult = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_fileexplorer);
		
		Intent intent = getIntent();
		String path = null;
		Bundle extras = null;				
		if (intent != null) {			
			extras = intent.getExtras();
			if (extras != null) path = extras.getString(EXTRAS_PATH);
		}
		
		mRootPath = new File(path != null ? path : "/");
		
		mFilesList = (ListView) findViewById(R.id.FilesList);
		setupView(mRootPath);
		
		mFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final Intent intent = new Intent(FileExplorerActivity.this, FileExplorerActivity.class);
				intent.putExtra(FileExplorerActivity.EXTRAS_PATH, mEntries.get(position).getAbsolutePath());
				startActivityForResult(intent, REQUEST_CODE);
			}
			
		});
		
		mFilesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				mResult = mEntries.get(position).getAbsolutePath();
				finish();
				return true;
			}
			
		});
	}
	
	@Override
	public void onResume() {
		
		super.onResume();

		try {			
			OPDSBrowserApp.safeStartViewTracker(getClass().getSimpleName());
		}
		catch (Exception ex) {			
	  		ex.printStackTrace();			
		}
	}
	
	@Override
	public void finish() {

		if (mResult != null) {
			final Intent intent = new Intent();
			intent.putExtra(FileExplorerActivity.EXTRAS_RESULT_PATH, mResult);
			setResult(RESULT_OK, intent);
		}
		
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		
		case REQUEST_CODE:
			// A child closed with Back gives no OK result, so this level stays open for another
			// choice.
			if (resultCode == RESULT_OK) {
				if (data.hasExtra(EXTRAS_RESULT_PATH))
					mResult = data.getExtras().getString(FileExplorerActivity.EXTRAS_RESULT_PATH);
				
				finish();
			}
			else {				
				break;
			}			
		}
	}
	
	protected void setupView(File path) {
		
		// listFiles gives null for an unreadable folder or a plain file, which leaves the list
		// empty. Files are skipped, so only folders can be opened or picked.
		File[] fileList = path.listFiles();
		if (fileList != null) {
			for (int i = 0; i < fileList.length; i++) {
				File file = fileList[i];
				if (file.isDirectory()) {
					final FileItem item = new FileItem(file);
					mEntries.add(item);
				}
			}
		}
		
		mEntriesAdapter = new FilesListAdapter(this, mEntries);
		mFilesList.setAdapter(mEntriesAdapter);
	}
	
}
