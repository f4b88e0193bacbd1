/*
 * SAX handler that builds an OPDSFeed from an Atom document, turning links, the feed icon and
 * entries with their title, content, summary and authors into model objects. A small state machine
 * steers it: mCurrentNode records whether the parser is outside the feed, in the feed, in its
 * icon, in an entry or in an entry's author, and startElement switches on text collection for the
 * elements whose text is kept. characters appends text only while collection is on, and endElement
 * stores the text and clears the buffer. Relative href and uri values are resolved against the
 * base URL given to the constructor, and getFeed returns the result once parsing ends.
 */
package com.fenlera.opdsbrowser;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OPDSFeedHandler extends DefaultHandler
{
	private OPDSFeedEntry mCurrentEntry;
	/**
	 * Holds one of the NODE_ constants; there is no stack, so deeper nesting shares the state of
	 * the nearest tracked level.
	 */
	private int mCurrentNode;
	private String mCurrentChars;
	private OPDSFeed mFeed;
	private AtomContent mContent;
	private AtomAuthor mEntryAuthor;
	/**
	 * Switched off after each kept element ends, so whitespace and text between elements never
	 * reach mCurrentChars.
	 */
	private boolean mCollectChars;
	private String mBaseUrl;
	
	private final int NODE_NONE = 0;
	private final int NODE_FEED = 1;
	private final int NODE_FEED_ICON = 6;
	private final int NODE_FEED_ENTRY = 7;
	private final int NODE_ENTRY_AUTHOR = 8;
	
	public OPDSFeedHandler(String baseUrl)
	{
		super();
		
		mCurrentEntry = null;
		mCurrentNode = NODE_NONE;
		mCurrentChars = "";
		mFeed = new OPDSFeed();
		mCollectChars = false;
		
		mBaseUrl = baseUrl;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		OPDSLink newLink;
		
		// Links are handled before any state check, so a link at any depth goes to the open entry
		// if there is one and to the feed otherwise.
		if (localName.equals("link"))
		{
			newLink = new OPDSLink();
			newLink.setHRef(resolveHRef(attributes.getValue("href")));
			newLink.setType(attributes.getValue("type"));
			newLink.setRel(attributes.getValue("rel"));
			newLink.setTitle(attributes.getValue("title"));

			if (mCurrentEntry != null)
				mCurrentEntry.addLink(newLink);
			else
				mFeed.addLink(newLink);
		}
		else
		{
			if (mCurrentNode == NODE_FEED_ENTRY)
			{
				// Only an entry's title is collected; a feed-level title leaves collection off,
				// and its end tag simply returns the state to NODE_FEED.
				if (localName.equals("title"))
					mCollectChars = true;
				else if (localName.equals("content"))
				{
					mContent = new AtomContent();
					String type = attributes.getValue("type");
					mContent.setType(type);
					mCollectChars = true;
				}
				else if (localName.equals("summary"))
				{
					mCollectChars = true;
				}
				else if (localName.equals("author"))
				{
					mCurrentNode = NODE_ENTRY_AUTHOR;
					
					mEntryAuthor = new AtomAuthor();
				}
			}
			else if (mCurrentNode ==  NODE_FEED)
			{
				if (localName.equals("entry"))
				{
					mCurrentEntry = new OPDSFeedEntry();
					mCurrentNode = NODE_FEED_ENTRY;
				}
				else if (localName.equals("icon"))
				{
					mCurrentNode = NODE_FEED_ICON;
					mCollectChars = true;
				}
			}
			else if (mCurrentNode == NODE_ENTRY_AUTHOR)
			{
				if (localName.equals("name"))
					mCollectChars = true;
				else if (localName.equals("uri"))
					mCollectChars = true;
			}
			else
			{
				if (localName.equals("feed"))
					mCurrentNode = NODE_FEED;
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (mCurrentNode == NODE_FEED_ENTRY && localName.equals("entry"))
		{
			if (mCurrentEntry != null)
			{
				mFeed.AddEntry(mCurrentEntry);
				mCurrentEntry = null;
			}
			
			mCurrentNode = NODE_FEED;
		}
		else if (localName.equals("title"))
		{
			if (mCurrentEntry != null)
			{
				mCurrentEntry.setTitle(mCurrentChars);
				mCurrentNode = NODE_FEED_ENTRY;
			}
			else
				mCurrentNode = NODE_FEED;
			
			mCurrentChars = "";
			mCollectChars = false;
		}
		else if (localName.equals("content"))
		{
			if (mCurrentEntry != null)
			{
				if (mContent != null)
				{
					mContent.setData(mCurrentChars);
					mCurrentEntry.setContent(mContent);
					mContent = null;
				}
				
				mCurrentNode = NODE_FEED_ENTRY;
			}
			else
				mCurrentNode = NODE_FEED;
			
			mCurrentChars = "";
			mCollectChars = false;
		}
		else if (localName.equals("summary"))
		{
			if (mCurrentEntry != null)
			{
				mCurrentEntry.setSummary(mCurrentChars);
				mCurrentNode = NODE_FEED_ENTRY;
			}
			else
				mCurrentNode = NODE_FEED;
			
			mCurrentChars = "";
			mCollectChars = false;
		}
		else if (mCurrentNode ==  NODE_FEED_ICON)
		{
			if (localName.equals("icon"))
			{
				// The icon text is resolved against the base URL in the same way as a link href.
				mFeed.setIcon(resolveHRef(mCurrentChars));
				mCurrentChars = "";
				mCollectChars = false;
				mCurrentNode = NODE_FEED;
			}
		}
		else
		{
			if (mCurrentNode == NODE_FEED && localName.equals("feed"))
				mCurrentNode = NODE_NONE;
			else if (mCurrentNode == NODE_ENTRY_AUTHOR)
			{
				if (localName.equals("name"))
				{
					mEntryAuthor.setName(mCurrentChars);
					mCurrentChars = "";
					mCollectChars = false;
				}
				else if (localName.equals("uri"))
				{
					mEntryAuthor.setHRef(resolveHRef(mCurrentChars));
					mCurrentChars = "";
					mCollectChars = false;
				}
				else if (localName.equals("author"))
				{
					// The author is attached only when its element closes, after its name and uri
					// have been set.
					mCurrentEntry.addAuthor(mEntryAuthor);
					mEntryAuthor = null;
					mCurrentNode = NODE_FEED_ENTRY;
				}
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may split one element's text across several characters calls, so the pieces are
		// joined here.
		if (mCollectChars)
			mCurrentChars += new String(ch, start, length); 
	}

	public OPDSFeed getFeed()
	{
		return mFeed;
	}
	
	/**
	 * For a base ending in /opds/root.xml, the relative href books?page=2 resolves to the same
	 * host with path /opds/books?page=2; absolute or unparseable values come back unchanged.
	 */
	private String resolveHRef(String hRef)
	{
		URI uri;
		
		// Braces, as in template placeholders, are illegal in java.net.URI, so they are removed
		// only for the absolute check; resolving still uses the original href.
		final String cleanedHRef = hRef.replace("}", "").replace("{", "");
		
		try 
		{
			uri = new URI(cleanedHRef);
		} 
		catch (URISyntaxException e) 
		{
			uri = null;
			e.printStackTrace();
		}
		
		try
		{
			if (uri != null && !uri.isAbsolute())
			{
				URL serviceUrl = new URL(mBaseUrl);
				URL absoluteUrl = new URL(serviceUrl, hRef);
				return absoluteUrl.toString();
			}
			else
				return hRef;
		}
		catch (MalformedURLException ex)
		{
			ex.printStackTrace();
			return hRef;
		}
	}
}
