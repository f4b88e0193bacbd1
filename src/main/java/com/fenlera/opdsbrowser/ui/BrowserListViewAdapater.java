/*
 * Adapts a list of IBrowserListViewItem objects. Each item builds or rebinds its own row and
 * reports its view type, so the list recycles rows only between items of the same type.
 */
package com.fenlera.opdsbrowser.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class BrowserListViewAdapater extends ArrayAdapter<IBrowserListViewItem> {

	public BrowserListViewAdapater(Context ctx, List<IBrowserListViewItem> items) {
		super(ctx, 0, items);
		
		mInflater = LayoutInflater.from(ctx);
	}
	
	@Override
	public int getItemViewType(int position) {
		IBrowserListViewItem item = getItem(position);
		return item.getViewType();
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IBrowserListViewItem item = getItem(position);
		return item.getView(mInflater, convertView);
	}
		
	private LayoutInflater mInflater;
}
