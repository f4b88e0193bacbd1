/*
 * Serializable holder for one catalog service: its URL, display name, database row id and proxy
 * address and port, with plain getters and setters.
 */
package com.fenlera.opdsbrowser;

import java.io.Serializable;

public class OPDSService implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	private String mUrl;
	private String mName;
	/**
	 * 0 means the service has no row yet; OPDSBrowserDatabase sets it from _id when loading and
	 * uses it as the key when updating.
	 */
	private long mDbId;
	private String mProxyAddress;
	private int mProxyPort;
	
	public OPDSService()
	{
		mUrl = null;
		mName = null;
		mDbId = 0;
		mProxyAddress = null;
		mProxyPort = 0;
	}

	public void setUrl(String url)
	{
		mUrl = url;
	}
	
	public String getUrl()
	{
		return mUrl;
	}
	
	public void setName(String name)
	{
		mName = name;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public void setDbId(long id)
	{
		mDbId = id;
	}
	
	public long getDbId()
	{
		return mDbId;
	}
	
	public void setProxyAddress(String address)
	{
		mProxyAddress = address;
	}
	
	public String getProxyAddress()
	{
		return mProxyAddress;
	}
	
	public void setProxyPort(int port)
	{
		mProxyPort = port;
	}
	
	public int getProxyPort()
	{
		return mProxyPort;
	}
}
