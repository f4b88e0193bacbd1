/*
 * Builds an AtomFeed from Atom XML as a SAX parser streams it. startElement opens an entry,
 * records a link, or starts capturing the text of a title or content element. characters gathers
 * that text, and endElement stores it and adds each finished entry to the feed. A link goes to the
 * open entry, or to the feed itself when no entry is open, and a relative href is resolved against
 * the base URL passed to the constructor. getFeed is meant to be read once parsing has finished.
 */
package com.fenlera.opdsbrowser;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchResultsFeedHandler extends DefaultHandler {

    @Override
    public void startElement (String uri, String localName, String qName,
                    Attributes attributes) throws SAXException {
        if( localName.equals("entry") ) {
            mCurrentEntry = new AtomFeedEntry();
        } else if ( localName.equals("link") ) {
            AtomLink link = new AtomLink();
            String href = attributes.getValue("href");
            try {
                URI hrefUri = new URI(href);
                if ( !hrefUri.isAbsolute() ) {
                    URL baseUrl = new URL(mBaseUrl);
                    href = new URL(baseUrl, href).toString();
                }
            } catch (URISyntaxException e) {
            e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            link.setHRef(href);
            link.setType(attributes.getValue("type"));
            link.setRel(attributes.getValue("rel"));
            // mCurrentEntry is non-null only between an entry's start and end tags, so this
            // decides who owns the link.
            if ( mCurrentEntry != null )
                    mCurrentEntry.addLink(link);
            else
                    mFeed.addLink(link);
            } else if ( localName.equals("title") ) {
                // Setting mCurrentNode makes characters() start appending into mCurrentChars.
                mCurrentNode = NODE_TITLE;
            } else if ( localName.equals("content") ) {
                mContent = new AtomContent();
                String type = attributes.getValue("type");
                mContent.setType(type);
                mCurrentNode = NODE_CONTENT;
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if( localName.equals("entry") ) {
            if( mCurrentEntry != null ) {
                mFeed.AddEntry(mCurrentEntry);
                mCurrentEntry = null;
            }
        }
        else if( localName.equals("title") ) {
            // A feed-level title has no entry to hold it and is dropped. The buffer is still
            // cleared so its text cannot leak into the next capture.
            if( mCurrentEntry != null )
                mCurrentEntry.setTitle(mCurrentChars);
            mCurrentChars = "";
            mCurrentNode = NODE_NONE;
        } else if( localName.equals("content") ) {
            // Content is attached only inside an entry and only when a content start tag created
            // mContent. Either way the buffer and node state are reset.
            if( mCurrentEntry != null && mContent != null ) {
                mContent.setData(mCurrentChars);
                mCurrentEntry.setContent(mContent);
                mContent = null;
            }
            mCurrentChars = "";
            mCurrentNode = NODE_NONE;
        }
    }


    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, so text is appended rather than
        // assigned. Text outside title and content is ignored.
        if ( mCurrentNode != NODE_NONE ) {
                mCurrentChars += new String(ch, start, length);
        }

    }

    public AtomFeed<AtomFeedEntry> getFeed() { return this.mFeed; }

    public SearchResultsFeedHandler(String baseUrl) {
        mBaseUrl = baseUrl;
    }
    
    
    /**
     * These codes only need to differ from one another. characters() only compares against
     * NODE_NONE.
     */
    private final int NODE_NONE = 0;
    private final int NODE_TITLE = 2;
    private final int NODE_CONTENT = 5;
    private AtomFeedEntry   mCurrentEntry = null;
    private AtomContent         mContent;
    private int                         mCurrentNode = NODE_NONE;
    private String                  mCurrentChars = "";
    private AtomFeed<AtomFeedEntry>     mFeed = new AtomFeed<AtomFeedEntry>();
    private String  mBaseUrl;
}
