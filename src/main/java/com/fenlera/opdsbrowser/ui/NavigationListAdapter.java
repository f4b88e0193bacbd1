/*
 * Fills the drawer list from an array of resource ids, one row per id. The id serves as both item
 * and row id, which is what MainActivity's click listener compares. getView picks each row's title
 * and icon by matching the id against the known navigation ids.
 */
package com.fenlera.opdsbrowser.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlera.opdsbrowser.R;

public class NavigationListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private int mLayoutResId;
	private final int[] mIds;
	private final Resources mRes;
	
	public NavigationListAdapter(Context context, int layoutResourceId, int[] ids) {

		mInflater = LayoutInflater.from(context);
		mLayoutResId = layoutResourceId;
		mIds = ids;		
		mRes = context.getResources();
	}
	
	@Override
	public int getCount() {

		return mIds.length;
	}

	@Override
	public Object getItem(int position) {

		return mIds[position];
	}

	@Override
	public long getItemId(int position) {

		// The int id widens to long, so it equals the R.id constants the click listener tests.
		return mIds[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		try {
			
			// Rows are inflated with no parent, and are reused when the list passes one back.
			if (convertView == null) convertView = mInflater.inflate(mLayoutResId, null);		
			
			final TextView navigationTitle = (TextView)convertView.findViewById(R.id.NavigationTitle);
			final ImageView navigationIcon = (ImageView)convertView.findViewById(R.id.NavigationIcon);
			
			int id = mIds[position];
			
			if (id == R.id.nav_services) {
				
				navigationTitle.setText(mRes.getString(R.string.nav_services));
				navigationIcon.setImageDrawable(mRes.getDrawable(R.drawable.icon_services));
			}
			else if (id == R.id.nav_downloads) {
				// The downloads entry keeps the layout's own title and icon, so it takes a new row
				// rather than one that another entry has filled.
				convertView = mInflater.inflate(mLayoutResId, null);
			}
			else if (id == R.id.nav_preferences) {
				
				navigationTitle.setText(mRes.getString(R.string.nav_preferences));
				navigationIcon.setImageDrawable(mRes.getDrawable(R.drawable.icon_settings));
			}
			else if (id == R.id.nav_favorites) {
				
				navigationTitle.setText(mRes.getString(R.string.nav_favorites));
				navigationIcon.setImageDrawable(mRes.getDrawable(R.drawable.icon_favorites));
			}
			
			return convertView;
		}
		catch (Exception ex) {
			
			ex.printStackTrace();
			
			return null;
		}
	}
}
