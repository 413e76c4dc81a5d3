/*
 * Size, content type and server file name reported for a web video.
 */
package com.drarenex.statussaver.downloader.m3u8;

public interface IWebVideoSizeData {
	long getSize();
	String getContentType();
	String getStrSize();
	String getServerFileName();
}
