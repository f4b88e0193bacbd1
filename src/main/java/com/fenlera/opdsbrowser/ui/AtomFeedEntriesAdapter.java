/*
 * Shows a list of AtomFeedEntry objects in a list view, one row per entry. Each row is inflated
 * from the given layout and only its title text is filled in.
 */
package com.fenlera.opdsbrowser.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenlera.opdsbrowser.AtomFeedEntry;
import com.fenlera.opdsbrowser.R;

import java.util.List;

public class AtomFeedEntriesAdapter extends BaseAdapter {

	public AtomFeedEntriesAdapter(Context ctx, int layoutResId, List<AtomFeedEntry> entries) {
		mInflater = LayoutInflater.from(ctx);
		mEntries = entries;
		mLayoutResId = layoutResId;
		mContext = ctx;
	}
	
	@Override
	public int getCount() {
		return mEntries.size();
	}
	
	@Override
	public AtomFeedEntry getItem(int position) {
		return mEntries.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View curView = null;
		// A recycled row is reused as it is and only its title text is overwritten. The layout
		// must contain a view with id AtomEntryTitle. A null title clears the text so an old title
		// does not show.
		if ( convertView == null ) {
			curView = mInflater.inflate(mLayoutResId, null);
		} else {
			curView = convertView;
		}
		
		AtomFeedEntry curEntry = mEntries.get(position);
		TextView innerTextView = (TextView)curView.findViewById(R.id.AtomEntryTitle);
		String title = curEntry.getTitle();
		if ( title != null )
			innerTextView.setText(title);
		else
			innerTextView.setText("");
		return curView;
	}
	
	private LayoutInflater mInflater;
	private List<AtomFeedEntry> mEntries;
	private int mLayoutResId;
	private Context mContext;
	
}
