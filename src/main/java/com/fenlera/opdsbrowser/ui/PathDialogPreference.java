package com.fenlera.opdsbrowser.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A preference that holds a directory path and is edited in a dialog with a text field and a
 * browse button.
 */
public class PathDialogPreference extends DialogPreference {

	/**
	 * The request code with which Browse starts FileExplorerActivity from the settings screen.
	 */
	public static final int REQUEST_BROWSE = 1;

	private EditText mEditPath;
	private String mValue;
	
	/**
	 * This is the constructor used when the preference is inflated from XML.
	 */
	public PathDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PathDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The dialog layout is built in code: a single-line path field above a browse button.
	 */
	@Override
	protected View onCreateDialogView() {
		
		final Context context = getContext();
		
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		mEditPath = new EditText(context);
		mEditPath.setSingleLine(true);
		layout.addView(mEditPath);
		
		final Button browseButton = new Button(getContext());
		browseButton.setText("[Browse]");
		browseButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		browseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Context context = PathDialogPreference.this.getContext();
				final Intent intent = new Intent(context, FileExplorerActivity.class);
				// Browsing starts at the current value. A null value makes the explorer open at
				// "/". The folder chosen comes back to the settings screen, which hands it to
				// onFolderChosen.
				intent.putExtra(FileExplorerActivity.EXTRAS_PATH, mValue);
				((Activity)context).startActivityForResult(intent, REQUEST_BROWSE);
			}
		});
		
		layout.addView(browseButton);
				
		return layout;
	}
	
	/**
	 * Puts the folder chosen with Browse into the dialog's field; OK stores it.
	 */
	public void onFolderChosen(String path) {
		mEditPath.setText(path);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		
		// The field is refilled from the stored value each time the dialog opens.
		super.onBindDialogView(view);
		
		mEditPath.setText(mValue);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		super.onDialogClosed(positiveResult);
		
		// OK stores the typed path.
		if (positiveResult) {
			mValue = mEditPath.getText().toString();
			persistString(mValue);
			setSummary(getSummary());			
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
		// When restoring, the stored value is read, and the default is used only if nothing was
		// persisted. Otherwise mValue stays unset if there is no default value.
		if (restoreValue) {
			
			mValue = getPersistedString((String)defaultValue);
		}
		else {
			
			if (defaultValue != null) mValue = (String)defaultValue;
		}
		
		setSummary(getSummary());
	}
	
	/**
	 * The summary always shows the current path.
	 */
	@Override
	public CharSequence getSummary() {
		
		return mValue;
	}
}
