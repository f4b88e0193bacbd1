/*
 * Saves and reads the time of the last ad click as a long in the app's private SharedPreferences
 * file named by DYNAMIC_APPLICATION_PREFERENCES.
 */
package com.fenlera.opdsbrowser;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceMgr 
{
	public final static String DYNAMIC_APPLICATION_PREFERENCES = "Application";
	
	private final static String DYN_LAST_TIME_AD_CLICK = "LastTimeAdClick";
	
	private final Context mContext;
	
	public PreferenceMgr(Context context)
	{
		mContext = context;
	}
	
	public void saveLastTimeAdClick(long time)
	{
		SharedPreferences dynPrefs = mContext.getSharedPreferences(DYNAMIC_APPLICATION_PREFERENCES, Context.MODE_PRIVATE);
		
		if (dynPrefs != null)
		{
			SharedPreferences.Editor dynEdit = dynPrefs.edit();
			
			if (dynEdit != null)
			{
				dynEdit.putLong(DYN_LAST_TIME_AD_CLICK, time);
				// commit writes to disk synchronously before returning, so a read made right after
				// this sees the new value.
				dynEdit.commit();
			}
		}
	}
	
	public long readLastTimeAdClick(long defValue)
	{
		SharedPreferences dynPrefs = mContext.getSharedPreferences(DYNAMIC_APPLICATION_PREFERENCES, Context.MODE_PRIVATE);
		
		// When no time has been saved yet, getLong returns defValue.
		if (dynPrefs != null)
			return dynPrefs.getLong(DYN_LAST_TIME_AD_CLICK, defValue);

		return defValue;
	}
}
