/*
 * Row contract for browser lists: each item reports its view type and builds its own view, reusing
 * convertView.
 */
package com.fenlera.opdsbrowser.ui;

import android.view.LayoutInflater;
import android.view.View;

public interface IBrowserListViewItem {

	public static final int ITEM_TYPE_ENTRY = 0;
	public static final int ITEM_TYPE_HEADER = 1;
	
	public int getViewType();
	
	public View getView(LayoutInflater inflater, View convertView);	
}
