/*
 * Collects the Url elements of an OpenSearch description into a map from each element's type
 * attribute to its template attribute. Url elements count only once the OpenSearchDescription root
 * has opened, and the state returns to outside when that root closes.
 */
package com.fenlera.opdsbrowser;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OpensearchDocumentHandler extends DefaultHandler {

	private final int NODE_NONE = 0;
	private final int NODE_ROOT = 1;
	
	private final Map<String, String> mUrls;
	private int mCurrentNode;
	
	public OpensearchDocumentHandler()
	{
		super();
		
		mUrls = new TreeMap<String, String>();
		mCurrentNode = NODE_NONE;
	}

	public Map<String, String> getUrls()
	{
		return mUrls;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
		if (mCurrentNode == NODE_ROOT)
		{
			if (localName.equals("Url"))
			{
				if (attributes != null)
				{
					final String type = attributes.getValue("type");
					final String url = attributes.getValue("template");
					
					// Both attributes are required; since the map is a TreeMap keyed by type, a
					// repeated type keeps its last template and the map iterates in type order.
					if (type != null && url != null)
						mUrls.put(type, url);
				}
			}
		}
		else if (localName.equals("OpenSearchDescription"))
			mCurrentNode = NODE_ROOT;
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (mCurrentNode == NODE_ROOT)
		{
			if (localName.equals("OpenSearchDescription"))
				mCurrentNode = NODE_NONE;
		}
	}
}
