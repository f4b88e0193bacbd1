/*
 * Ad listener that stores the time an ad is opened and lets ads show only when not roaming and at
 * least an hour has passed since then.
 */
package com.fenlera.opdsbrowser;

import com.google.android.gms.ads.AdListener;

/**
 * Manage rules for showing Ad
 *
 */
public class AdMgr extends AdListener {

	private final long mInterval = 1000 * 60 * 60;
	
	@Override
    public void onAdOpened() {
        super.onAdOpened();
        
        OPDSBrowserApp app = OPDSBrowserApp.getInstance();
        PreferenceMgr prefMgr = app.getPreferenceMgr();
        prefMgr.saveLastTimeAdClick(System.currentTimeMillis());
    }
	
	public boolean canShowAd() {
		if (OPDSBrowserApp.isRoaming())
			return false;
		OPDSBrowserApp app = OPDSBrowserApp.getInstance();
		PreferenceMgr prefMgr = app.getPreferenceMgr();
		// No saved time reads as 0, so d is the whole epoch time and the ad may show.
		long d = System.currentTimeMillis() - prefMgr.readLastTimeAdClick(0L);
		return (d >= mInterval);
	}
}
