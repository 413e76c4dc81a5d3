/*
 * A video found on a web page: its link and page, its size once media info is set, m3u8 status,
 * and download state and location.
 */
package com.drarenex.statussaver.downloader.m3u8;

public interface IEmbededVideo {
	String getName();
	String getUrl();
	String getWebPageUrl();
	String getPageTitle();
	long getSize();
	void setMediaInfo(IWebVideoSizeData mediaInfo);
	boolean isDownloading();
	boolean isM3u8Link();
	void setDownloadLocation(String downloadLocation);
	String getDownloadLocation();
	void setIsDownloading(boolean downloading);
	String getSizeStr();
}
