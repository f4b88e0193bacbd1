/*
 * Mutable holder for one feed entry: title, optional content, and lists of authors and links.
 * Title and content stay null until set, and the list getters hand back the live Vectors, so
 * additions made through them change the entry.
 */
package com.fenlera.opdsbrowser;

import java.util.List;
import java.util.Vector;

public class AtomFeedEntry {
	private final List<AtomAuthor> mAuthors = new Vector<AtomAuthor>();
	private final List<AtomLink> mLinks = new Vector<AtomLink>();
	private String mTitle = null;
	private AtomContent mContent = null;
	
	public void addLink(AtomLink l) {
		mLinks.add(l);
	}
	
	public List<AtomLink> getLinks() {
		return mLinks;
	}
	
	public void addAuthor(AtomAuthor a) {
		mAuthors.add(a);
	}
	
	public List<AtomAuthor> getAuthors() {
		return mAuthors;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setContent(AtomContent content) {
		mContent = content;
	}
	
	public AtomContent getContent() {
		return mContent;
	}
}
