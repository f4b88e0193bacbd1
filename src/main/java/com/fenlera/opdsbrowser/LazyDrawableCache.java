package com.fenlera.opdsbrowser;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LazyDrawableCache {
	
	public static final int MESSAGE_IMAGE_READY = 1;
	
	private final Object mMapLock = new Object(); 
	private final ArrayList<WeakReference<Handler>> mHandlers = new ArrayList<WeakReference<Handler>>();
	private final Map<String, Drawable> mDrawableMap = new HashMap<String, Drawable>();

	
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
			if (mDrawableMap.containsKey(urlString))
				return mDrawableMap.get(urlString);
		}
		
		Drawable drawable = null;
		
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

	public void fetchDrawableOnThread(final String urlString) {
		synchronized (mMapLock)
		{
			if (mDrawableMap.containsKey(urlString))
			{
				sendImageReady(mDrawableMap.get(urlString));
				return;
			}
		}
		
		new Thread() {
	        @Override
	        public void run() {
	            Drawable drawable = fetchDrawable(urlString);
	            if (drawable != null)
	            {
	            	sendImageReady(drawable);
	            }
	            
	        }
	    }.start();
	}
	
	protected void sendImageReady(Drawable drawable)
	{
		for (final Iterator<WeakReference<Handler>> iterator = mHandlers.iterator(); iterator.hasNext();) {
			final WeakReference<Handler> weakReference = iterator.next();
			final Handler handler = weakReference.get();
			
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(1, drawable));
		}
	}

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
