/*
 * Holds HTTP authentication data for a feed URL and builds a Basic Authorization header value from
 * the stored username and password. It is Parcelable so it can travel inside Intents or Bundles.
 */
package com.fenlera.opdsbrowser;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

public class AuthorizationInfo implements Parcelable {
	public String mUrl;
	public String mAuthType;
	public String mRealm;
	public String mUsername;
	public String mPassword;
	public String mWWWAuthenticate;
	
	public AuthorizationInfo() {
		;
	}
	
	private AuthorizationInfo(String realm) {
		mAuthType = "Basic";
		mRealm = realm;
	}
	
	public String getAuthorizationString() {
		// Only the "Basic" type yields a header and any other gives null; mAuthType must be set
		// first.
		if (mAuthType.equals("Basic"))
			return getBasicAuthorizationString();
		return null;
	}
	
	public static AuthorizationInfo FromServerAuthField(String authField) {
		String str = authField.trim();
		if (str.startsWith("Basic")) {
			for (int i = 0; i < str.length(); ++i) {
				if (str.charAt(i) == ' ') {
					if (str.startsWith("realm=", i + 1)) {
						
					}
				}
			}
			return new AuthorizationInfo();
		}
		return null;
	}
	
	private String getBasicAuthorizationString() {
		// Example: user "a" and password "b" join as "a:b", encode to "YTpi", and give "Basic
		// YTpi"; NO_WRAP keeps a line break out of the header.
		String usernamePassword = mUsername + ":" + mPassword;
		String encodedAuthorization = Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP);
		return "Basic " + encodedAuthorization;
	}
	
	@Override
    public int describeContents() {		
		return 0;
	}

	@Override
    public void writeToParcel(Parcel dst, int flags) {
		// Slot order is url, realm, type, username, password, WWW-Authenticate; the Parcel
		// constructor reads the same order, so both must change together.
		String[] data = new String[6];
		data [0] = mUrl;
		data [1] = mRealm;
		data [2] = mAuthType;
		data [3] = mUsername;
		data [4] = mPassword;
		data [5] = mWWWAuthenticate;
		dst.writeStringArray(data);
	}

	
	public static final Parcelable.Creator<AuthorizationInfo> CREATOR
		= new Parcelable.Creator<AuthorizationInfo>() {
			
			@Override
            public AuthorizationInfo createFromParcel(Parcel src) {
				return new AuthorizationInfo(src);
			}
			
			@Override
            public AuthorizationInfo[] newArray(int size){
				return new AuthorizationInfo[size];
			}
		};
		
		public AuthorizationInfo(Parcel src) {
			// The array must be six long to match the written one, or readStringArray rejects it.
			String[] data = new String[6];
			src.readStringArray(data);
			mUrl = data [0];
			mRealm = data [1];
			mAuthType = data [2];
			mUsername = data [3];
			mPassword = data [4];
			mWWWAuthenticate = data [5];
		}
	
}
