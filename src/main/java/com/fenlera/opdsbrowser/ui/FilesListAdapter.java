package com.fenlera.opdsbrowser.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fenlera.opdsbrowser.FileItem;

import java.util.List;

/**
 * FileExplorerActivity's list: one text row per FileItem, showing its name.
 */
public class FilesListAdapter extends ArrayAdapter<FileItem> {

	public FilesListAdapter(Context context, List<FileItem> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}
}
