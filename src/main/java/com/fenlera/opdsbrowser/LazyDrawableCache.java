/*
 * Caches drawables loaded from URLs in memory, keyed by the URL string. fetchDrawable returns them
 * directly; fetchDrawableOnThread delivers them to registered handlers through sendImageReady. The
 * map lock is held only around map reads and writes, not during the network fetch. So two requests
 * for the same uncached URL may both download it, and the later result replaces the earlier one.
 */
package com.fenlera.opdsbrowser;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LazyDrawableCache {
	
	public static final int MESSAGE_IMAGE_READY = 1;
	
	private final Object mMapLock = new Object(); 
	/**
	 * Weak references keep registration from holding handlers alive, and the copy-on-write list
	 * lets sendImageReady iterate while another thread adds.
	 */
	private final List<WeakReference<Handler>> mHandlers = new CopyOnWriteArrayList<WeakReference<Handler>>();
	private final Map<String, Drawable> mDrawableMap = new HashMap<String, Drawable>();

	
	/**
	 * A handler already registered, compared by identity, is not added again.
	 */
	public void addHandler (Handler handler) {
		for (final Iterator<WeakReference<Handler>> iterator = mHandlers.iterator(); iterator.hasNext();) {
			final WeakReference<Handler> weakReference = iterator.next();
			if (handler == weakReference.get())
				return;
		}
		
		mHandlers.add(new WeakReference<Handler>(handler));
	}
	
	public void clearCache()
	{
		synchronized (mMapLock)
		{
			mDrawableMap.clear();
		}
		
	}
	
	public Drawable fetchDrawable(String urlString) {
		synchronized (mMapLock)
		{
			// Only non-null drawables are ever stored, so a hit always returns an image.
			if (mDrawableMap.containsKey(urlString))
				return mDrawableMap.get(urlString);
		}
		
		Drawable drawable = null;
		
        // Any exception or out-of-memory error yields null and nothing is cached, so a later call
        // retries the download.
        try {
        	drawable = fetch(urlString);
        	
        	if (drawable != null)
    		{
    			synchronized (mMapLock)
    			{
    				mDrawableMap.put(urlString, drawable); 
    			}
    		}
        } 
        catch (Exception e) 
        {

        }
        catch (OutOfMemoryError e) 
        {

        }

        return drawable;
	}

	/**
	 * A cached image is delivered at once on the calling thread while the lock is held. Otherwise
	 * each call starts a new thread, and handlers are notified only if the fetch returns an image.
	 */
	public void fetchDrawableOnThread(final String urlString) {
		synchronized (mMapLock)
		{
			if (mDrawableMap.containsKey(urlString))
			{
				sendImageReady(urlString, mDrawableMap.get(urlString));
				return;
			}
		}
		
		new Thread() {
	        @Override
	        public void run() {
	            Drawable drawable = fetchDrawable(urlString);
	            if (drawable != null)
	            {
	            	sendImageReady(urlString, drawable);
	            }
	            
	        }
	    }.start();
	}
	
	/**
	 * Each handler gets the image in obj and its URL under "url" in the message's data.
	 */
	protected void sendImageReady(String urlString, Drawable drawable)
	{
		for (final Iterator<WeakReference<Handler>> iterator = mHandlers.iterator(); iterator.hasNext();) {
			final WeakReference<Handler> weakReference = iterator.next();
			final Handler handler = weakReference.get();
			
			if (handler != null) {
				Message message = handler.obtainMessage(MESSAGE_IMAGE_READY, drawable);
				message.getData().putString("url", urlString);
				handler.sendMessage(message);
			}
		}
	}

    /**
     * Decodes the whole response body into a drawable before the connection is disconnected.
     */
    private Drawable fetch(String urlString) throws IOException {

    	URL aURL = new URL(urlString);

    	HttpURLConnection urlConnection = (HttpURLConnection) aURL.openConnection();
        try {
            return Drawable.createFromStream(new BufferedInputStream(urlConnection.getInputStream()), "src");
        }
        finally
        {
            urlConnection.disconnect();
        }
	}
}
