/*
 * Parses the header of a data: URL, scanning from index 5 for ';' and ',' separators. Unset fields
 * keep their defaults, and data is the raw text after the first ',', never decoded.
 */
package com.fenlera.opdsbrowser;

public class DataURL {
	private String mType = "text/plain";
	private String mCharset = "US-ASCII";
	private String mEncoder = "ASCII";
	private String mData = null;
		
	public static DataURL decode(String url) {
		if ((url == null) || !url.startsWith("data:"))
			return null;
		DataURL du = new DataURL();
		int delimiterIndex = 5;
		int curIndex = delimiterIndex;
		int paramIndex = 0;
		mloop:
		while (curIndex < url.length()) {
			switch (url.charAt(curIndex)) {
			case ';':
				switch (paramIndex) {
				case 0:
					// Example: "data:image/png;base64,AAA" sets type "image/png" at the ';' at
					// index 14; the ',' then finds "base64" as encoder and "AAA" as data.
					du.mType = url.substring(delimiterIndex, curIndex);
					delimiterIndex = curIndex + 1;
					++paramIndex;
					break;
				case 1:
					delimiterIndex = curIndex + 1;
					++paramIndex;
					break;
				case 2:
					du.mEncoder = url.substring(delimiterIndex, curIndex);
					delimiterIndex = curIndex + 1;
					++paramIndex;
					break;
				case 3:
					// A fourth ';' before any ',' rejects the URL; with no ',' at all, data stays
					// null.
					return null;
				}
				break;
			case ',':
				if (paramIndex == 0) {
					du.mType = url.substring(delimiterIndex, curIndex);
				} else {
					String s = url.substring(delimiterIndex, curIndex);
					if (s.equals("base64"))
						du.mEncoder = s;
					else
						du.mCharset = s;
				}
				du.mData = url.substring(curIndex + 1);
				break mloop;
			}
			++curIndex;
		}
		return du;		
	}
	
	public String getType() {
		return mType;
	}
	
	public String getCharset() {
		return mCharset;
	}
	
	public String getEncoder() {
		return mEncoder;
	}
	
	public String getData() {
		return mData;
	}
}
