/*
 * Plain mutable holder for an Atom author's name and link, with no checks on either value.
 */
package com.fenlera.opdsbrowser;

public class AtomAuthor {
	private String mName;
	private String mHRef;
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setHRef(String ref) {
		mHRef = ref;
	}
	
	public String getHRef() {
		return mHRef;
	}
}
