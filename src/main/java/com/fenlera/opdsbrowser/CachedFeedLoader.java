/*
 * Caches parsed OPDS feeds by URL and loads missing ones on background threads, reporting progress
 * to registered Handlers by message. fetchFeed returns a cached feed at once, or starts a thread
 * and returns null. That thread runs fetch, which downloads and SAX-parses the feed and has
 * setLoadResult store the feed or error, then sends a loaded or failed message carrying the URL.
 * Each map has its own lock object, and no method holds both at once.
 */
package com.fenlera.opdsbrowser;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CachedFeedLoader {
	/**
	 * Parsed feeds keyed by URL; a key can map to null between fetchFeed's placeholder and the end
	 * of its load.
	 */
	private final Map<String, OPDSFeed> mFeedMap = new HashMap<String, OPDSFeed>();
	/**
	 * Last load exception per URL, removed when a later load of that URL ends without one.
	 */
	private final Map<String, Exception> mFeedErrorsMap = new HashMap<String, Exception>();
	private final Object mFeedMapLock = new Object();
	private final Object mErrorsMapLock = new Object();
	/**
	 * Weak references keep this loader from holding handlers alive. Cleared entries are skipped
	 * when sending. Fetch threads send while the UI thread adds and removes handlers.
	 */
	private final List<WeakReference<Handler>> mHandlers = new CopyOnWriteArrayList<WeakReference<Handler>>();
	/**
	 * Message obj is the URL String for codes 1 to 3 and an AuthorizationInfo for code 4.
	 */
	public static final int MESSAGE_FEED_LOADED = 1;
	public static final int MESSAGE_LOADING_FAILED = 2;
	public static final int MESSAGE_START_LOADING = 3;
	public static final int MESSAGE_AUTHENTICATION_REQUIRED = 4;
	
	/**
	 * Ignores a handler already registered, compared by identity.
	 */
	public void addHandler(Handler h) {
		for (WeakReference<Handler> r : mHandlers) {
			if (h == r.get())
				return;
		}
		mHandlers.add(new WeakReference<Handler>(h));
	}
	
	/**
	 * Stops the messages to the handler, for a screen that is destroyed.
	 */
	public void removeHandler(Handler h) {
		// Removing inside the loop is allowed because the CopyOnWriteArrayList iterator walks a
		// snapshot.
		for (WeakReference<Handler> r : mHandlers) {
			if (h == r.get())
				mHandlers.remove(r);
		}
	}
	
	/**
	 * Fetch threads still running afterwards store their results again through setLoadResult.
	 */
	public void clearCache() {
		synchronized (mFeedMapLock) {
			mFeedMap.clear();
		}
		synchronized (mErrorsMapLock) {
			mFeedErrorsMap.clear();
		}
	}
	
	/**
	 * Null means not loaded, failed or still pending; MESSAGE_FEED_LOADED signals when a feed is
	 * ready.
	 */
	public OPDSFeed getFeed(String url) {
		synchronized (mFeedMapLock) {
			return mFeedMap.get(url);
		}
	}
	
	public Exception getFeedError(String url) {
		synchronized (mErrorsMapLock) {
			return mFeedErrorsMap.get(url);
		}
	}
	
	public void removeFeed(String url) {
		synchronized (mFeedMapLock) {
			mFeedMap.remove(url);
		}
		synchronized (mErrorsMapLock) {
			mFeedErrorsMap.remove(url);
		}
	}
	
	public OPDSFeed fetchFeed(String url) throws Exception {
		return fetchFeed(url, null);
	}
	
	
	/**
	 * Returns null whenever a thread is started, so callers wait for handler messages and then
	 * call getFeed or getFeedError.
	 */
	public OPDSFeed fetchFeed(final String strUrl, final AuthorizationInfo authInfo) throws Exception {
		synchronized (mFeedMapLock) {
			if (mFeedMap.containsKey(strUrl)) {
				OPDSFeed f = mFeedMap.get(strUrl);
				if (f != null) {
					return f;
				}
			} else {
				mFeedMap.put(strUrl, null);
			}
		}
		try {
			Thread fetchThread = new Thread()
			{
				@Override
                public void run() {
					try {
						// fetch stores the result before the loaded or failed message goes out, so
						// a handler reading getFeed or getFeedError on receipt sees it.
						sendStartLoading(strUrl);
						if (fetch(strUrl, authInfo)) {
							sendFeedLoaded(strUrl);
						} else {
							sendLoadingFailed(strUrl);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			fetchThread.start();
		} catch (Exception e) {
			// Thread creation or start failed: drop the URL's entry and rethrow.
			synchronized (mFeedMapLock) {
				mFeedMap.remove(strUrl);
			}
			throw e;
		}
		return null;
	}
	
	protected void sendFeedLoaded(String url) {
		// Cleared references are skipped; each live handler gets its own message.
		for (WeakReference<Handler> wh : mHandlers) {
			Handler h = wh.get();
			if (h != null) {
				Message m = h.obtainMessage(MESSAGE_FEED_LOADED, url);
				h.sendMessage(m);
			}
		}
	}
	
	protected void sendLoadingFailed(String url) {
		for (WeakReference<Handler> wh : mHandlers) {
			Handler h = wh.get();
			if (h != null) {
				Message m = h.obtainMessage(MESSAGE_LOADING_FAILED, url);
				h.sendMessage(m);
			}
		}
	}
	
	protected void sendStartLoading(String url) {
		for (WeakReference<Handler> wh : mHandlers) {
			Handler h = wh.get();
			if (h != null) {
				Message m = h.obtainMessage(MESSAGE_START_LOADING, url);
				h.sendMessage(m);
			}
		}
	}
	
	protected void sendAuthenticationRequired(AuthorizationInfo a) {
		for (WeakReference<Handler> wh : mHandlers) {
			Handler h = wh.get();
			if (h != null) {
				Message m = h.obtainMessage(MESSAGE_AUTHENTICATION_REQUIRED, a);
				h.sendMessage(m);
			}
		}
	}
	
	/**
	 * Returns true when the SAX handler yields a feed, even if an exception was also recorded;
	 * exceptions from connecting and parsing are caught and handed to setLoadResult instead of
	 * thrown.
	 */
	protected boolean fetch(String url, AuthorizationInfo authInfo) throws Exception {
		Exception error = null;
		OPDSFeed feed = null;
		OPDSFeedHandler saxFeedHandler = null;
		HttpURLConnection connection = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser pass namespace URIs and local names to the
			// handler.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			saxFeedHandler = new OPDSFeedHandler(url);
			xr.setContentHandler(saxFeedHandler);
			// external entities of the feed resolve to nothing
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			URL uri = new URL(url);
			connection = (HttpURLConnection)uri.openConnection();
			if (authInfo != null)
				connection.setRequestProperty("Authorization", authInfo.getAuthorizationString());
			// On 401 the handlers get the scheme, the first space-separated token of
			// WWW-Authenticate such as "Basic". The code then still calls getInputStream, which
			// throws for the error status, so the load also ends as failed.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				String authHead = connection.getHeaderField("WWW-Authenticate");
				if (authHead != null) {
					String head [] = authHead.split(" ");
					AuthorizationInfo authenticationNeeded = new AuthorizationInfo();
					authenticationNeeded.mUrl = url;
					authenticationNeeded.mAuthType = head [0];
					sendAuthenticationRequired(authenticationNeeded);
				}
			}
			BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
			InputSource is = new InputSource(stream);
			xr.parse(is);

		} catch (Exception e) {
			error = e;
			e.printStackTrace();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (saxFeedHandler != null) {
			feed = saxFeedHandler.getFeed();
		}

		setLoadResult(url, feed, error);

		return (feed != null);
	}

	  protected void setLoadResult(String url, OPDSFeed feed, Exception error)
	  {
	    try {
	      synchronized (this.mErrorsMapLock) {
	        if (error != null) {
	          this.mFeedErrorsMap.put(url, error);
	        }
	        else {
	          this.mFeedErrorsMap.remove(url);
	        }

	      }

	      synchronized (this.mFeedMapLock) {
	        // A null feed removes the URL's entry, including a pending null placeholder.
	        if (feed != null)
	          this.mFeedMap.put(url, feed);
	        else
	          this.mFeedMap.remove(url);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }
}
