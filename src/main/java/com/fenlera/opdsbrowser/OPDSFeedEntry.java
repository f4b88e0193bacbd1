/*
 * Atom entry with a summary text, which stays null until OPDSFeedHandler sets it from a summary
 * element.
 */
package com.fenlera.opdsbrowser;

public class OPDSFeedEntry extends AtomFeedEntry
{
	private String mSummary;
	
	public OPDSFeedEntry()
	{
		super();
		mSummary = null;
	}
	
	public void setSummary(String summary)
	{
		mSummary = summary;
	}
	
	public String getSummary()
	{
		return mSummary;
	}
}
