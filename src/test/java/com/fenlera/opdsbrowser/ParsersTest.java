/*
 * Unit tests for the feed and value classes. They cover search result feeds with relative links,
 * OpenSearch descriptions, data URLs, AtomLink's rel and type checks, and AuthorizationInfo's
 * header and its parcel round trip.
 */
package com.fenlera.opdsbrowser;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/** Parses as the app does: namespace-aware SAX. */
	private static void parse(String xml, DefaultHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
	}

	@Test
	public void searchResultsFeedHandlerBuildsEntriesAndResolvesLinks() throws Exception {
		SearchResultsFeedHandler handler = new SearchResultsFeedHandler("http://localhost/opds/search?q=x");
		parse(FeedServer.feed("<link rel=\"next\" href=\"page2\"/>"
				+ "<entry><title>One</title><content type=\"text\">Text</content>"
				+ "<link rel=\"alternate\" type=\"text/html\" href=\"/books/1\"/></entry>"
				+ "<entry><title>Two</title></entry>"), handler);
		AtomFeed<AtomFeedEntry> feed = handler.getFeed();

		// FeedServer.feed writes a feed title, yet the handler reports none, and the next link is
		// the only link kept at feed level. An entry without a content element gets null content.
		assertNull(feed.getTitle());
		assertEquals(1, feed.getLinks().size());
		assertEquals("http://localhost/opds/page2", feed.getLinks().get(0).getHRef());
		assertEquals(2, feed.getEntries().size());
		AtomFeedEntry one = feed.getEntries().get(0);
		assertEquals("One", one.getTitle());
		assertEquals("Text", one.getContent().getData());
		assertEquals("text", one.getContent().getType());
		assertEquals("http://localhost/books/1", one.getLinks().get(0).getHRef());
		assertEquals("alternate", one.getLinks().get(0).getRel());
		assertEquals("Two", feed.getEntries().get(1).getTitle());
		assertNull(feed.getEntries().get(1).getContent());
	}

	@Test
	public void opensearchDocumentHandlerKeepsTheLastTemplateOfEachType() throws Exception {
		OpensearchDocumentHandler handler = new OpensearchDocumentHandler();
		// Of the four Url elements, the html one has no template and the third has no type, so
		// neither is kept, and the second atom template replaces the first.
		parse("<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\">"
				+ "<Url type=\"application/atom+xml\" template=\"http://localhost/1?q={searchTerms}\"/>"
				+ "<Url type=\"text/html\"/><Url template=\"http://localhost/untyped\"/>"
				+ "<Url type=\"application/atom+xml\" template=\"http://localhost/2?q={searchTerms}\"/>"
				+ "</OpenSearchDescription>", handler);
		assertEquals(Collections.singletonMap("application/atom+xml", "http://localhost/2?q={searchTerms}"), handler.getUrls());
	}

	@Test
	public void dataUrlReadsTypeEncoderAndDataAndRefusesAFourthParameter() {
		// With only a type and an encoder given, the charset falls back to US-ASCII.
		DataURL png = DataURL.decode("data:image/png;base64,AAAA");
		assertEquals("image/png", png.getType());
		assertEquals("base64", png.getEncoder());
		assertEquals("AAAA", png.getData());
		assertEquals("US-ASCII", png.getCharset());

		// With three parameters after the type, the first is passed over, the second becomes the
		// encoder and the third the charset.
		DataURL three = DataURL.decode("data:text/plain;skipped;enc;utf8,hi");
		assertEquals("enc", three.getEncoder());
		assertEquals("utf8", three.getCharset());
		assertEquals("hi", three.getData());

		// Four parameters after the type give null, a missing comma gives null data, and a URL
		// that is not a data URL gives null.
		assertNull(DataURL.decode("data:a;b;c;d;e,x"));
		assertNull(DataURL.decode("data:image/png;base64").getData());
		assertNull(DataURL.decode("http://localhost/a.png"));
	}

	@Test
	public void atomLinkRelAndTypeRules() {
		AtomLink link = new AtomLink();
		// The subtype matches only when written right after the semicolon. A space before profile
		// makes a different string, and the link then no longer counts as a navigation feed.
		link.setType("application/atom+xml;profile=opds-catalog");
		assertTrue(link.isSubTypePresent("profile=opds-catalog"));
		assertTrue(link.isNavigationFeed());
		link.setType("application/atom+xml; profile=opds-catalog");
		assertFalse(link.isSubTypePresent("profile=opds-catalog"));
		assertFalse(link.isNavigationFeed());

		// A buy rel is an acquisition but not possibly free, while open-access is possibly free.
		link.setRel("http://opds-spec.org/acquisition/buy");
		assertTrue(link.isAcquisition());
		assertFalse(link.isAcquisitionPossibleFree());
		link.setRel("http://opds-spec.org/acquisition/open-access");
		assertTrue(link.isAcquisitionPossibleFree());

		// The image/thumbnail rel counts as artwork and as a thumbnail but not as an image; the
		// plain thumbnail rel counts as a thumbnail without being artwork.
		link.setRel("http://opds-spec.org/image/thumbnail");
		assertTrue(link.isArtwork() && link.isThumbnail() && !link.isImage());
		link.setRel("http://opds-spec.org/thumbnail");
		assertTrue(link.isThumbnail() && !link.isArtwork());

		link.setHRef("data:image/png;base64,AAAA");
		assertTrue(link.isContainsData());
		// application/epub+zip maps to epub, while application/x-foo+zip maps to .x-foo.zip.
		assertEquals("epub", AtomLink.getExtensionFromMimeType("application/epub+zip"));
		assertEquals(".x-foo.zip", AtomLink.getExtensionFromMimeType("application/x-foo+zip"));
	}

	@Test
	public void authorizationInfoBuildsTheBasicHeaderAndSurvivesAParcel() {
		AuthorizationInfo info = new AuthorizationInfo();
		info.mUrl = "http://localhost/secure";
		info.mAuthType = "Basic";
		info.mRealm = "x";
		info.mUsername = "a";
		info.mPassword = "b";
		info.mWWWAuthenticate = "Basic realm=\"x\"";
		// Only the Basic type yields a header; further down, the same info with Digest gives null.
		assertEquals("Basic YTpi", info.getAuthorizationString());

		// The parcel is rewound before reading, because writing leaves its position at the end,
		// and all six fields must come back equal.
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AuthorizationInfo copy = AuthorizationInfo.CREATOR.createFromParcel(parcel);
		assertEquals(Arrays.asList(info.mUrl, info.mAuthType, info.mRealm, info.mUsername, info.mPassword, info.mWWWAuthenticate),
				Arrays.asList(copy.mUrl, copy.mAuthType, copy.mRealm, copy.mUsername, copy.mPassword, copy.mWWWAuthenticate));

		info.mAuthType = "Digest";
		assertNull(info.getAuthorizationString());
		// The server field parser accepts a leading space before Basic and returns null for
		// Digest.
		assertTrue(AuthorizationInfo.FromServerAuthField(" Basic realm=\"x\"") != null);
		assertNull(AuthorizationInfo.FromServerAuthField("Digest realm=\"x\""));
	}
}
