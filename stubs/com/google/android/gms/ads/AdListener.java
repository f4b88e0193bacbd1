// Stand-in for the Google Mobile Ads SDK, which no registry here serves: the listener that
// AdView tells when the user opens an ad.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdOpened() {
	}
}
