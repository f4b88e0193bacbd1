/*
 * Plain mutable holder for an Atom content body and its type string, both unchecked and nullable.
 */
package com.fenlera.opdsbrowser;

public class AtomContent {
	private String mData;
	private String mType;
	
	public void setData(String data) {
		mData = data;
	}
	
	public String getData() {
		return mData;
	}
	
	public void setType(String type) {
		mType = type;
	}
	
	public String getType() {
		return mType;
	}
}
