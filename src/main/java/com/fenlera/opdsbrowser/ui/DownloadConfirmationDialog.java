/*
 * An activity with an info icon that prefills a target directory and a file name from its intent
 * extras. A static helper finds a file name that is not yet taken in a directory.
 */
package com.fenlera.opdsbrowser.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.fenlera.opdsbrowser.R;

import java.io.File;

public class DownloadConfirmationDialog extends Activity {
	
	public final static String EXTRAS_TARGET_DIRECTORY = "target_directory";
	public final static String EXTRAS_TARGET_EXTENSION = "target_extension";
	public final static String EXTRAS_TARGET_FILENAME = "target_filename";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // A window feature has to be requested before setContentView. The icon drawable can only
        // be set once the content view exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

		
		setContentView(R.layout.activity_download_confirmation_dialog);
		
		getWindow().setFeatureDrawableResource(
                Window.FEATURE_LEFT_ICON,
                android.R.drawable.ic_dialog_info);
		
		mTargetDirectoryEdit = (EditText)findViewById(R.id.TargetDirectory);
	    mTargetFilenameEdit = (EditText)findViewById(R.id.TargetFilename);
	    
	    String targetDirectory  = getIntent().getExtras().getString(EXTRAS_TARGET_DIRECTORY);
	    if ( targetDirectory != null ) {
	    	mTargetDirectoryEdit.setText(targetDirectory);
	    	
	    }
	    
	    String extension = getIntent().getExtras().getString(EXTRAS_TARGET_EXTENSION);
	    String filename  = getIntent().getExtras().getString(EXTRAS_TARGET_FILENAME);
	    // The extension is appended only when a file name is given. For example, "book" and
	    // ".epub" show as "book.epub".
	    if ( filename != null ) {
	    	if ( extension != null )
	    		filename += extension;
	    	mTargetFilenameEdit.setText(filename);
	    }
	}

	/**
	 * Tries the bare base name first, then adds " (n)" for n = 1, 2, … until no file with that
	 * name plus the extension exists. For example, if book.epub and "book (1).epub" exist, it
	 * returns "book (2)". The result never includes the extension.
	 */
	public static String getUniqueFilename(String targetDirectory, String baseFilename, String extension) {
		String result = baseFilename;
		int idx = 0;
		while ( true ) {
			String filePath = targetDirectory + File.separator + result + extension;
			if ( new File(filePath).exists() ) {
				idx = idx + 1;
				result = baseFilename + " (" + idx + ")";
			} else
				break;
		}
		
		return result;
	}
	
	private EditText mTargetDirectoryEdit = null;
	private EditText mTargetFilenameEdit = null;
}
