/*
 * Contract for a screen that accepts a download request for a feed entry's link.
 */
package com.fenlera.opdsbrowser.ui;

import com.fenlera.opdsbrowser.AtomLink;
import com.fenlera.opdsbrowser.OPDSFeedEntry;

public interface IBrowserActivity {

	public void requestDownload(AtomLink downloadLink, OPDSFeedEntry entry);
	
}
