/*
 * Hosts the main screen: a navigation drawer beside a frame whose content fragment is swapped by
 * class name. The drawer's entries come from the navigation_ids array, and the adapter returns
 * each resource id as the row id. The click listener branches on that id to replace the fragment
 * or open settings. The drawer toggle is synced after creation and is fed configuration changes
 * and menu taps, so the home button tracks the drawer.
 */
package com.fenlera.opdsbrowser.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.R;

public class MainActivity extends Activity {

	private DrawerLayout mDrawerLayout;
	private ListView mNavigationList;
	private ActionBarDrawerToggle mDrawerToggle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Must run before setContentView, or the framework throws. The getActionBar calls below
		// rely on this feature.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		setContentView(R.layout.activity_main);
		
		mDrawerLayout = (DrawerLayout)findViewById(R.id.main_layout);
		mNavigationList = (ListView)findViewById(R.id.navigation_list);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		// getResourceId yields 0 for an entry that is not a resource reference. recycle frees the
		// array once the ids are copied.
		final TypedArray typedArray = getResources().obtainTypedArray(R.array.navigation_ids);
		final int navigationItemsCount = typedArray.length();
		final int[] navigationIds = new int[navigationItemsCount];
		for (int i = 0; i < navigationItemsCount; i++) {		
			navigationIds[i] = typedArray.getResourceId(i, 0);			
		}

		typedArray.recycle();
		
		mNavigationList.setAdapter(new NavigationListAdapter(this, R.layout.navigation_list_entry, navigationIds));
		mNavigationList.setOnItemClickListener(new NavigationListItemClickListener());
		
		setFragment("com.fenlera.opdsbrowser.ui.ServicesFragment");
		// Marks the first row as checked while the services fragment is shown at start.
		mNavigationList.setItemChecked(0, true);
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState){

		super.onPostCreate(savedInstanceState);
		
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){

		super.onConfigurationChanged(newConfig);
		
	    mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

	    // The toggle consumes home-button taps to open or close the drawer. Other items fall
	    // through to the default handling.
	    if (mDrawerToggle.onOptionsItemSelected(item)){

	        return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Replaces the frame's fragment with a new instance of the named class. No back stack entry is
	 * added, so Back leaves the activity instead of returning to the previous fragment.
	 */
	private void setFragment(String fragmentClassName) {
		
		final FragmentManager manager = getFragmentManager();
		final FragmentTransaction transaction = manager.beginTransaction(); 		
		transaction.replace(R.id.main_frame, Fragment.instantiate(this, fragmentClassName));		
		transaction.commit();
	}
	
	private void onShowSettings() {	
		
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
	

	
    private class NavigationListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			try {
			
				if (id == R.id.nav_services) {
					
					setFragment("com.fenlera.opdsbrowser.ui.ServicesFragment");
				}
				else if (id == R.id.nav_preferences) {
					
					Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
					startActivity(intent);
				}
				else if (id == R.id.nav_favorites) {
					
					setFragment("com.fenlera.opdsbrowser.ui.FavoritesFragment");
				}
				else return;
				
				mDrawerLayout.closeDrawer(mNavigationList);
				mNavigationList.setItemChecked(position, true);
			}
			catch (Exception ex) {
				
				ex.printStackTrace();				
				OPDSBrowserApp.safeExceptionTracker("MainActivity::NavigationListItemClickListener::onItemClick", ex);
				Toast.makeText(MainActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
			}
		}  	
    }
    
    
}
