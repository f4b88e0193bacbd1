package com.fenlera.opdsbrowser.ui;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlera.opdsbrowser.AuthorizationInfo;
import com.fenlera.opdsbrowser.OPDSBrowserApp;
import com.fenlera.opdsbrowser.R;

public class CredentialsDialogFragment extends DialogFragment {
	public static final String AUTH_INFO = "AUTH_INFO";
	
	public CredentialsDialogFragment() {
		super();
	}
	
	/**
	 * Reads AUTH_INFO straight into the field. args must be non-null and hold an AuthorizationInfo
	 * under that key. The fragment keeps them, so a recreated dialog gets them back.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		mAuthInfo = (AuthorizationInfo)args.getParcelable(AUTH_INFO);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = null;
		
		try {
			// getDialog() is non-null only when the fragment is shown as a dialog. Any failure
			// here is logged and null is returned.
			getDialog().setTitle(getActivity().getString(R.string.title_dialog_credentials));
			
			v = inflater.inflate(R.layout.dialog_credentials, container, false);
			
			v.findViewById(R.id.LoginButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						TextView usernameEdit = (TextView)getDialog().findViewById(R.id.Username);
						// The entered credentials are written into the same AuthorizationInfo that
						// is passed to the fetch.
						mAuthInfo.mUsername = usernameEdit.getText().toString();
						
						TextView passwordEdit = (TextView)getDialog().findViewById(R.id.Password);
						mAuthInfo.mPassword = passwordEdit.getText().toString();
						
						// The same URL is fetched again, now carrying the credentials. The feed
						// cached from the refused read goes first, or fetchFeed would return it.
						OPDSBrowserApp.getFeedLoader().removeFeed(mAuthInfo.mUrl);
						OPDSBrowserApp.getFeedLoader().fetchFeed(mAuthInfo.mUrl, mAuthInfo);
						
						// Dismissed only if the fetch call did not throw. On error the dialog
						// stays open and a toast is shown.
						CredentialsDialogFragment.this.dismiss();
					} catch(Exception ex) {
						OPDSBrowserApp.safeExceptionTracker("CredentialsDialogFragment::onCreateView::[LoginButton]::OnClick", ex);
						OPDSBrowserApp.showErrorToast(getActivity(), ex);
						ex.printStackTrace();
					}
				}
			});		
		} catch (Exception ex) {
			OPDSBrowserApp.safeExceptionTracker("CredentialsDialogFragment::onCreateView", ex);
			ex.printStackTrace();
		}
		
		return v;
	}
	
	private AuthorizationInfo mAuthInfo = null;
}
