/*
 * Contract for one tracked download, covering its identity, locations, progress and status text,
 * pause and delete state, notification, and the listeners that follow its changes.
 */
package com.drarenex.statussaver.downloader.listeners;

import androidx.core.app.NotificationCompat;

public interface IDownloadFileData {
	/**
	 * Status texts held through getStrStatus and setStrStatus; they are the words users see, so
	 * editing one changes the display.
	 */
	String WAITING = "Waiting...";
	String PAUSED = "Paused";
	String GENERATING_VIDEO = "Generating video...";
	String CREATING_VIDEO = "Creating Video..";
	
	String PLEASE_WAIT = "Please Wait...";
	String DOWNLOADING = "Downloading";
	String FINISHED = "Complete";
	String AUTO_PAUSE = "Auto Pause";
	String DOWNLOAD_ERROR_SERVER_DOWN = "Download Error - Server Down";
	String ERROR_FILE_NOT_FOUND = "Error - File not found";
	String THIS_LINK_HAS_EXPIRED = "Link Expired - Cannot resume";
	String DOWNLOAD_ERROR_NO_NETWORK = "Auto Pause - NO NETWORK";
	String ERROR_COULD_NOT_GENERATE_FILE = "Download Error - Could not generate file";
	
	/**
	 * Count threshold for refreshing the notification; the interface only declares it, and
	 * implementations do the counting.
	 */
	int THRESHOLD_COUNT_FOR_NOTIFICATION_REFRESH = 3;
	/**
	 * Time threshold for refreshing the UI, 1000 in the unit implementations compare it against.
	 */
	int THRESHOLD_TIME_FOR_UI_REFRESH = 1000;
	
	
	boolean startDownload();
	long getId();
	String getFileName();
	boolean isDownloading();
	boolean cantWait();
	String getUrl();
	String getDirectLink();
	String getContentType();
	String getSizeInfoDisplay();
	int getMiProgress();
	String getUIProgressStr();
	boolean isDeleted();
	void setDeleted();
	String getStrTimeLeft();
	String getStrStatus();
	void setStrStatus(String str);
	String getLocation();
	boolean ismError();
	boolean ismIsStopped();
	int getLogoFileResId();
	NotificationCompat.Builder getNotificationBuilder();
	void clearNotification();
	/**
	 * Takes the state listener that hears progress, finish and pause events; progress listeners
	 * are added and removed separately below.
	 */
	void setDownloadStateListner(IDownloadStateChangeListener listener);
	void removeProgressListener(IDownloadProgressListener listener);
	void setProgressListener(IDownloadProgressListener listener);
	/**
	 * read is the number of bytes read since the last call; forceUpdate refreshes speed and time left at once.
	 */
	void notifyProgress(int read, boolean forceUpdate);
	void setPauseDownloadFromUI();
	boolean ismForcePaused();
	boolean isIsFinished();
	String getMediaStoreUri();
	String getWebPageUrl();
}
