/*
 * An AlertDialog that carries one arbitrary object, set when it is built and read back through
 * getData.
 */
package com.fenlera.opdsbrowser.ui;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogWithData extends AlertDialog {
	protected AlertDialogWithData(Context context, Object data) {
		super(context);
		mData = data;
	}
	
	public Object getData() {
		return mData;
	}
	
	private Object mData;
}
