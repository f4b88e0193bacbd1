/*
 * Plain record of a cached download: the URL, fixed at construction, plus a local file path,
 * expiry date and database id set later; nothing here checks the expiry date.
 */
package com.fenlera.opdsbrowser;

import java.util.Date;

public class CachedItem {
	private String mLocalFile;
	private final String mUrl;
	private Date mExpiredDate;
	private int mDbId;
	
	public CachedItem(String url) {
		mUrl = url;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void setLocalFile(String file) {
		mLocalFile = file;
	}
	
	public String getLocalFile() {
		return mLocalFile;
	}
	
	public void setExpiredDate(Date date) {
		mExpiredDate = date;
	}
	
	public Date getExpiredDate() {
		return  mExpiredDate;
	}
	
	public void setDbId(int id) {
		mDbId = id;
	}
	
	public int getDbId() {
		return mDbId;
	}
}
