package com.fenlera.opdsbrowser;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's Activity.showDialog(int, Bundle) asks only onCreateDialog(int); a phone runs
 * Android's own showDialog, which asks onCreateDialog(int, Bundle). This shadow runs Android's.
 */
@Implements(Activity.class)
public class PhoneDialogs extends ShadowActivity {

	@RealObject
	private Activity mActivity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(AndroidActivity.class, mActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface AndroidActivity {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
