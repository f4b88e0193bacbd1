/*
 * Serializable record of a saved link: service id, name and url, plus a database id and add and
 * last-access dates. The service id is set only by the constructor, and mDbId stays 0 until
 * setDbId is called.
 */
package com.fenlera.opdsbrowser;

import java.io.Serializable;
import java.util.Date;

public class Favorite implements Serializable {
  /**
   * A fixed serialVersionUID keeps serialized instances readable across builds while the fields
   * stay compatible.
   */
  private static final long serialVersionUID = 1L;
  private long mDbId = 0L;
  private long mServiceId;
  private String mName;
  private String mUrl;
  private Date mAddDate;
  private Date mLastAccessDate;

  public Favorite(long serviceId, String name, String url)
  {
    this.mServiceId = serviceId;
    this.mName = name;
    this.mUrl = url;
  }

  public void setUrl(String url)
  {
    this.mUrl = url;
  }

  public String getUrl() {
    return this.mUrl;
  }

  public void setName(String name) {
    this.mName = name;
  }

  public String getName() {
    return this.mName;
  }

  public void setDbId(long id)
  {
    this.mDbId = id;
  }

  public long getDbId() {
    return this.mDbId;
  }

  public long getServiceId() {
    return this.mServiceId;
  }

  public void setAddDate(Date d)
  {
    this.mAddDate = d;
  }

  public Date getAddDate() {
    return this.mAddDate;
  }

  public void setLastAccessDate(Date  d)
  {
    this.mLastAccessDate = d;
  }

  public Date getLastAccessDate() {
    return this.mLastAccessDate;
  }
}
