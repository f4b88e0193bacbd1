/*
 * Models one Atom link and classifies it by its rel and type strings. setType keeps both the raw
 * type and its ';'-split parts: exact checks such as isNavigationFeed compare the raw string,
 * while isSubTypePresent scans the parts. The rel predicates return false when rel is null.
 */
package com.fenlera.opdsbrowser;

import android.webkit.MimeTypeMap;

import java.io.Serializable;

public class AtomLink implements Serializable {
	private static final long serialVersionUID = 1L;
	private String mHRef = null;
	private String mRel = null;
	private String mTypeSrc = null;
	private String [] mType = null;
	private String mTitle = null;
	
	public void setHRef(String href) {
		mHRef = href;
	}
	
	public String getHRef() {
		return mHRef;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setType(String t) {
		mTypeSrc = t;
		// Parts are not trimmed: "a/b; x=y" splits into "a/b" and " x=y", with a leading space.
		mType = (t == null) ? null : t.split(";");
	}
	
	public String[] getType() {
		return mType;
	}
	
	/**
	 * Expects setType to have been given a non-null type; each part must equal the argument
	 * exactly, case included.
	 */
	public boolean isSubTypePresent(String type) {
		for (String t : mType) {
			if (t.equals(type)) {
				return true;
			}
		}
		return false;
	}
	
	public void setRel(String rel) {
		mRel = rel;
	}
	
	public String getRel() {
		return mRel;
	}
	
	public boolean isAcquisitionPossibleFree() {
		// Accepts only these two rels; other rels with the same prefix pass isAcquisition but not
		// this.
		return (mRel != null) && (mRel.equals("http://opds-spec.org/acquisition") || mRel.equals("http://opds-spec.org/acquisition/open-access"));
	}
	
	public boolean isAcquisition() {
		return (mRel != null) && (mRel.startsWith("http://opds-spec.org/acquisition"));
	}
	
	public boolean isAlternate() {
		return (mRel != null) && (mRel.equals("alternate"));
	}
	
	public boolean isRelated() {
		return (mRel != null) && (mRel.equals("related"));
	}
	
	public boolean isSearch() {
		return (mRel != null) && (mRel.equals("search"));
	}
	
	public boolean isNext() {
		return (mRel != null) && (mRel.equals("next"));
	}
	
	public boolean isArtwork() {
		// A prefix match, so it also accepts the image/thumbnail rel.
		return (mRel != null) && (mRel.startsWith("http://opds-spec.org/image"));
	}
	
	public boolean isImage() {
		return (mRel != null) && (mRel.equals("http://opds-spec.org/image"));
	}
	
	public boolean isThumbnail() {
		return (mRel != null) && ((mRel.equals("http://opds-spec.org/image/thumbnail") || mRel.equals("http://opds-spec.org/thumbnail")));
	}
	
	
	public boolean isNavigationFeed() {
		// Whole-string match: a different parameter order or added spaces give false.
		return (mTypeSrc != null) && (mTypeSrc.equals("application/atom+xml;type=feed;profile=opds-catalog") || mTypeSrc.equals("application/atom+xml;profile=opds-catalog") || 
				mTypeSrc.equals("application/atom+xml;profile=opds-catalog;kind=navigation"));
	}
	
	public boolean isContainsData() {
		return (mHRef != null) && (mHRef.startsWith("data:"));
	}

	public static String getExtensionFromMimeType(String mimeType) {
		String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		if (null == extension) {
			// Fallback when Android's map has no extension: the text after the last '/' with '+'
			// turned into '.', e.g. "application/foo+xml" gives ".foo.xml".
			String [] subtypes = mimeType.split("/");
			if (subtypes.length > 0) {
				String t = subtypes[subtypes.length - 1];
				extension = ("." + t).replace('+', '.');
			}
		}
		return extension;
	}
}
