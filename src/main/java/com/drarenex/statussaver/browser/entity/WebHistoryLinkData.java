/*
 * Holds one history or bookmark row: id, URL, title, folder and timestamp, plus an icon resource
 * id, an optional bitmap and an order value. BrowserHistorySqliteHelper fills instances through
 * the setters. equals and hashCode use the id, URL, title, bitmap and icon id, but ignore the
 * folder, order and time, so two rows with the same URL but different ids are not equal. compareTo
 * sorts by title with case significant.
 */
package com.drarenex.statussaver.browser.entity;

import android.graphics.Bitmap;

public class WebHistoryLinkData implements Comparable<WebHistoryLinkData> {

  /**
   * Stays 0 until setID is called, as it is when a row is read from the database.
   */
  private int mId = 0;
  private String mUrl ;
  private String mTitle ;
  private String mFolder ;
  private Bitmap mBitmap ;
  private int mImageResId;
  private int mOrder;
  /**
   * None of the constructors set this; it stays null until setUpdatedTime is called.
   */
  private String mUpdatedTime;

  /**
   * URL, title and folder start as empty strings, so equals and hashCode can dereference them
   * safely.
   */
  public WebHistoryLinkData() {
    mUrl = "";
    mTitle = "";
    mFolder = "";
    mBitmap = null;
    mImageResId = 0;
    mOrder = 0;
  }
  /**
   * The first argument is stored as the URL and the second as the title.
   */
  public WebHistoryLinkData(String pUrl, String pTitle) {
    mFolder = "";
    mImageResId = 0;
    mOrder =0;
    mUrl = pUrl;
    mTitle = pTitle;
    mBitmap = null;
  }
  /**
   * The third argument is a drawable resource id, like the R.drawable icons the helper assigns.
   */
  public WebHistoryLinkData(String pUrl, String pTitle, int pImageId) {
    mUrl = pUrl;
    mFolder = "";
    mTitle = pTitle;
    mBitmap = null;
    mOrder =0 ;
    mImageResId = pImageId;
  }

  public int getId() {
    return mId;
  }
  public int getImageId()
  {
    return mImageResId;
  }

  public void setID(int pId) {
    mId = pId;
  }

  public void setImageId(int pResId)
  {
    mImageResId = pResId;
  }

  public void setBitmap(Bitmap pBitmap)
  {
    mBitmap = pBitmap;
  }
  public void setFolder(String pFolder)
  {
    mFolder = pFolder;
  }

  public void setOrder(int pOrder)
  {
    mOrder = pOrder;
  }
  public int getOrder()
  {
    return mOrder;
  }

  public String getFolder()
  {
    return mFolder;
  }

  public Bitmap getBitmap()
  {
    return mBitmap;
  }

  public String getUrl() {
    return mUrl;
  }

  public void setUrl(String pUrl) {
    mUrl = pUrl;
  }

  public String getTitle() {
    return mTitle;
  }

  public void setTitle(String pTitle) {
    mTitle = pTitle;
  }

  @Override
  public String toString() {
    // The text form is only the title, with no URL.
    return mTitle;
  }

  @Override
  public int compareTo(WebHistoryLinkData pHistoryData) {
    // Case-sensitive comparison, so "Zoo" sorts before "apple".
    return this.mTitle.compareTo(pHistoryData.mTitle) ;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    WebHistoryLinkData that = (WebHistoryLinkData) o;

    if (mId != that.mId) return false;
    if (mImageResId != that.mImageResId) return false;
    if (mBitmap != null ? !mBitmap.equals(that.mBitmap) : that.mBitmap != null) return false;
    if (!mTitle.equals(that.mTitle)) return false;
    return mUrl.equals(that.mUrl);
  }

  @Override
  public int hashCode() {
    // Combines the same fields that equals compares, keeping equal objects on equal hash codes.
    int result = mId;
    result = 31 * result + mUrl.hashCode();
    result = 31 * result + mTitle.hashCode();
    result = 31 * result + (mBitmap != null ? mBitmap.hashCode() : 0);
    result = 31 * result + mImageResId;
    return result;
  }

  public void setUpdatedTime(String pUpdatedTime)
  {
    mUpdatedTime = pUpdatedTime;
  }

}
