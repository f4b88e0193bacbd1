/*
 * Generic container for a parsed feed: title, icon, a list of entries of type T and a list of
 * links. Entries sit in an ArrayList and links in a Vector. The getters return the live lists, so
 * a caller's changes reach the feed itself.
 */
package com.fenlera.opdsbrowser;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class AtomFeed <T> {
	private String mTitle;
	private String mIcon;
	private final List<T> mEntries = new ArrayList<T>();
	private final List<AtomLink> mLinks = new Vector<AtomLink>();
	
	public void addLink(AtomLink l) {
		mLinks.add(l);
	}
	
	public List<AtomLink> getLinks() {
		return mLinks;
	}
	
	public void AddEntry(T e) {
		mEntries.add(e);
	}
	
	public List<T> getEntries() {
		return mEntries;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setIcon(String icon) {
		mIcon = icon;
	}
	
	public String getIcon() {
		return mIcon;
	}
}
