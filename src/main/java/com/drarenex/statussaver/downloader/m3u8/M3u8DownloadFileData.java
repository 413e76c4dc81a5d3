/*
 * Tracks one HLS video download and turns the byte counts reported by worker threads into the
 * percentage, speed, size and time-left strings shown in the list and the status-bar notification.
 * The download is built either from a resolved M3u8Link or from a VideoInWebpageData.
 * handleM3u8Download resets the error and pause flags and starts an M3u8MainDownloadThread.
 * Segment threads then feed notifyProgress, subtractProgess and the error counters. The progress
 * listener drives the on-screen list, and the state listener receives pause, progress-change and
 * finish events. The listeners, the thread and the notification builder are transient, so they are
 * left out of any serialized copy.
 */
package com.drarenex.statussaver.downloader.m3u8;

import androidx.core.app.NotificationCompat;

import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.downloader.entity.VideoInWebpageData;
import com.drarenex.statussaver.downloader.helper.DownloadNotificationHelper;
import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;
import com.drarenex.statussaver.downloader.listeners.IDownloadProgressListener;
import com.drarenex.statussaver.downloader.listeners.IDownloadStateChangeListener;
import com.drarenex.statussaver.downloader.sqlite.DownloadDataSqliteHelper;
import com.drarenex.statussaver.downloader.sqlite.DownloadSQLiteUtility;
import com.drarenex.statussaver.utils.Utility;

public class M3u8DownloadFileData implements IDownloadFileData {
    public long mId;
    private VideoInWebpageData mVideoInWebpageData;

    private transient IDownloadStateChangeListener mDownloadStateListener;
    /**
     * Smoothed estimate in seconds; -1 means there is no estimate yet, so the first sample is
     * taken as is.
     */
    private int mTimeLeftToDownload = -1;
    public String mStrTimeLeft;
    public String mSizeInfoDisplay;
    /**
     * Set by each start and cleared by the first status-bar notification, so setId can post that
     * notification once the record has an id.
     */
    private boolean mShouldNotificationStart;
    public boolean mIsFinished;

    /**
     * Running sum of per-sample speeds in bytes per millisecond, with its sample count; their
     * quotient is an average since creation, since a new start does not reset them.
     */
    private int mSpeedCount;
    private float mTotalSpeed;
    public String mUISpeedStr;
    private String mUISizeStr;
    public String mUIDoneSizeStr;

    public int miProgress;
    /**
     * Percentage before the latest recompute, compared with miProgress so the notification is
     * refreshed only when the whole percentage changes.
     */
    private int mPrevProgress;
    /**
     * Counts speed samples since the last notification; the value -1 after a start makes the first
     * sample notify.
     */
    private int mNotificationRefreshCount;

    private long mDone;
    /**
     * Timestamp and byte count at the start of the current speed sample; a lastTimeStamp of -1
     * makes the next progress call open a new sample window.
     */
    private long lastTimeStamp;
    private long lastDone;
    public String mUIProgressStr;
    public String mStrStatus;

    private boolean mIsRangeUnsupported;
    private boolean mIsStopped;
    private boolean mIsThumbShowble;
    private boolean mError;
    private boolean mDeleted;
    private boolean mForcePaused;
    /**
     * mErrorCount is shared by all segment threads and reset on any successful segment;
     * mFileNotFound counts file-not-found failures and decides when an error becomes a permanent
     * stop.
     */
    private int mErrorCount;
    private int mFileNotFound;

    private String mDownloadLocation;

    public M3u8Link mM3u8Link;
    private transient M3u8MainDownloadThread mM3u8DownloadThread;
    public transient IDownloadProgressListener mProgressListener;
    private transient NotificationCompat.Builder mNotificationBuilder;
    /**
     * Chosen from the .mp4 type in both constructors and used for the notification icon.
     */
    private final int mLogoFileResId;

    public M3u8DownloadFileData(M3u8Link m3u8Link) {
        this.mM3u8Link = m3u8Link;
        this.mVideoInWebpageData = null;
        this.mId = -1;
        this.mLogoFileResId = Utility.getIconForFileType(Utility.getFileType(".mp4"));
        mStrStatus = "Please Wait...";
    }

    public M3u8DownloadFileData(VideoInWebpageData videoInWebpageData) {
        this.mVideoInWebpageData = videoInWebpageData;
        this.mM3u8Link = null;
        this.mId = -1;
        this.mLogoFileResId = Utility.getIconForFileType(Utility.getFileType(".mp4"));
        mStrStatus = "Please Wait...";
    }

    @Override
    public boolean startDownload() {
        // Passes the webpage data, which is null when the object was built from an M3u8Link.
        return handleM3u8Download(mVideoInWebpageData);
    }

    /**
     * Returns false only for a deleted download; otherwise it resets the stop, pause and error
     * state, sets the status to Downloading, and makes sure a worker thread runs before pushing a
     * UI update.
     */
    private boolean handleM3u8Download(IEmbededVideo videoInWebpageData) {
        if (mDeleted) {
            return false;
        }
        // A Complete download is not restarted when its last written segment is the final index,
        // e.g. index 119 of 120 segments returns true at once.
        if (mStrStatus != null && mStrStatus.equalsIgnoreCase("Complete")) {
            if (mM3u8Link != null && mM3u8Link.mSegmentNoAlreadyWrittenToFile == mM3u8Link.mSegmentInfo.size() - 1) {
                return  true;
            }
        }

        this.mForcePaused = false;
        this.lastTimeStamp = -1;
        this.mNotificationRefreshCount = -1;
        this.mIsStopped = false;
        this.mErrorCount = 0;
        mError = false;
        mStrStatus = "Downloading";
        mFileNotFound = 0;
        // Lets setId post the first notification when the id arrives after this start.
        mShouldNotificationStart = true;

        // A new thread is made unless the current one is alive and still waiting for an older
        // thread, so a second waiting thread is never stacked on top.
        if (mM3u8DownloadThread == null || !mM3u8DownloadThread.isAlive() || !mM3u8DownloadThread.mWaitingForPrevThreadToComplete) {

            // Any progress already counted makes the new thread resume rather than start over.
            boolean isResumeDownload = this.miProgress > 0;
            // A still running previous thread is handed over so the new one can wait for it
            M3u8MainDownloadThread runningThread = mM3u8DownloadThread != null && mM3u8DownloadThread.isAlive() ? mM3u8DownloadThread : null;
            mM3u8DownloadThread = new M3u8MainDownloadThread(this, isResumeDownload, runningThread, videoInWebpageData);
            mM3u8DownloadThread.start();
        }
        forceUIUpdate();
        return true;
    }

    @Override
    public boolean ismIsStopped() {
        return mIsStopped;
    }

    @Override
    public boolean isDeleted() {
        return mDeleted;
    }

    @Override
    public int getLogoFileResId() {
        return mLogoFileResId;
    }

    @Override
    public long getId() {
        return mId;
    }

    /**
     * The id is also the notification id, so a start that came before the id was known gets its
     * first notification here.
     */
    public void setId(long newId) {
        this.mId = newId;
        if (mShouldNotificationStart) {
            mShouldNotificationStart = false;
            notifyUserInStatusbar();
        }
    }

    /**
     * Automatic restart path: it is skipped after completion, a user pause or a recorded error,
     * and it passes null webpage data.
     */
    public void handleHalfDownloaded() {
        if (!mIsFinished && !mForcePaused && !mError)
            handleM3u8Download(null);
    }

    public void resetErrorCount() {
        mErrorCount = 0;
    }

    @Override
    public String getWebPageUrl() {
        return mM3u8Link != null ? mM3u8Link.mWebPageUrl : mVideoInWebpageData != null ? mVideoInWebpageData.getWebPageUrl() : null;
    }

    @Override
    public String getUrl() {
        return mM3u8Link != null ? mM3u8Link.mUrl : mVideoInWebpageData != null ? mVideoInWebpageData.getUrl() : null;
    }

    /**
     * Marks the download stopped, so updateUI stays silent and only forceUIUpdate reaches the
     * list.
     */
    public void onDownloadError(String status) {
        setmIsStopped(true);
        mError = true;
        mErrorCount = 0;
        mStrStatus = status;
        forceUIUpdate();
    }

    /**
     * Once the download is finished, this only stops it and leaves the status as it is.
     */
    public void onDownloadError() {
        setmIsStopped(true);
        mErrorCount = 0;

        if (!mIsFinished) {
            mError = true;
            mStrStatus = "Download Error - Server Down";
            // More than 20 file-not-found failures (e.g. 21) force-pause the download, so
            // handleHalfDownloaded no longer retries it.
            if (mFileNotFound > 20) {
                mForcePaused = true;
                mFileNotFound = 0;
                mStrStatus = "Link Expired - Cannot resume";
            }
        }

        forceUIUpdate();
    }

    /**
     * Reaches the list even when stopped, unlike updateUI; listener exceptions are ignored.
     */
    public void forceUIUpdate() {
        try {
            if (mProgressListener != null) {
                mProgressListener.onDownloadProgress();
            }
        } catch (Exception e1) {
        }
    }

    private void setmIsStopped(boolean mIsStopped) {
        this.mIsStopped = mIsStopped;
    }

    /**
     * Removes the partial bytes of a requeued segment; restarting the sample window keeps the drop
     * from being measured as a negative speed.
     */
    public void subtractProgess(long val) {
        mDone = mDone - val;
        this.lastDone = mDone;
        this.lastTimeStamp = -1;
    }

    /**
     * The status becomes Auto Pause only when a state listener is set and the stop was neither a
     * user pause nor an error, so Paused and error messages are kept.
     */
    public void notifyDownloadPaused() {
        try {
            if (mDownloadStateListener != null) {
                mDownloadStateListener.onDownloadPaused(this);
                if (!ismForcePaused() && !mError)
                    mStrStatus = "Auto Pause";
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean ismForcePaused() {
        return mForcePaused;
    }

    /**
     * Goes through updateUI, so nothing is pushed if the download is already stopped.
     */
    public void setNetworkError() {
        mError = true;
        mStrStatus = "Auto Pause - NO NETWORK";
        updateUI();
    }

    /**
     * Adds the bytes read to mDone, capped at the total size, and recomputes the display at most
     * once per refresh interval unless forceUpdate is set; any exception, such as one from a null
     * mM3u8Link, is swallowed.
     */
    @Override
    public void notifyProgress(int read, boolean forceUpdate) {
        try {
            mDone = mDone + read;
            if (mDone >= mM3u8Link.mTotalSize)
                mDone = mM3u8Link.mTotalSize;

            long cur_timeStamp = System.currentTimeMillis();
            long durationDone = -1L;
            long byteDone = -1L;
            long totalSize;

            // The first call after a start or a subtractProgess opens a new window, which gives
            // durationDone 0.
            if (lastTimeStamp == -1) {
                lastTimeStamp = cur_timeStamp;
            }
            if (lastDone == -1) {
                lastDone = mDone;
            }
            durationDone = cur_timeStamp - lastTimeStamp;
            byteDone = mDone - lastDone;
            totalSize = mM3u8Link.mTotalSize;

            // Example: 2,500,000 of 10,000,000 bytes gives a fraction of 0.25, which is shown as
            // 25%. The percentage is frozen while an error is flagged.
            if (durationDone == 0 || durationDone > THRESHOLD_TIME_FOR_UI_REFRESH || mIsFinished) {
                if (!mError) {
                    mPrevProgress = miProgress;
                    float fraction = mDone;
                    fraction = fraction / totalSize;
                    miProgress = (int) (fraction * 100);
                    mUIProgressStr = String.format("%d%%", miProgress);
                }
            }
            // Speed is sampled once the interval has passed with new bytes, or whenever the caller
            // forces it.
            if ((durationDone > THRESHOLD_TIME_FOR_UI_REFRESH && byteDone > 0) || forceUpdate) {
                float aCurrentSpeed = 0f;
                if (durationDone > 0) {
                    aCurrentSpeed = byteDone / (float) durationDone;
                }
                mSpeedCount++;
                mTotalSpeed = aCurrentSpeed + mTotalSpeed;
                // The per-sample bytes/ms values are averaged and scaled to bytes per second:
                // samples of 500 and 300 give 800 / 2 * 1000 = 400,000 B/s.
                float aSpeed = (mTotalSpeed / mSpeedCount) * 1000;
                mUISpeedStr = Utility.formatSpeed(aSpeed);
                mUISizeStr = M3u8Utility.formatBytes(totalSize);
                mUIDoneSizeStr = M3u8Utility.formatBytes(mDone);

                lastTimeStamp = cur_timeStamp;
                lastDone = mDone;
                long byteRemain = totalSize - lastDone;
                // Seconds left, averaged with the previous estimate: 4,000,000 bytes at 400,000
                // B/s is 10 s, and with a previous 20 s the stored value becomes 15 s.
                float aTimeLeftf = (byteRemain / aSpeed);
                if (mTimeLeftToDownload == -1) {
                    mTimeLeftToDownload = (int) aTimeLeftf;
                } else
                    mTimeLeftToDownload = (mTimeLeftToDownload + (int) aTimeLeftf) / 2;

                if (isIsFinished()) {
                    mSizeInfoDisplay = mUISizeStr;
                    mStrTimeLeft = null;
                } else {
                    mStrTimeLeft = Utility.getTimeLeftToDownload(mTimeLeftToDownload);
                    mSizeInfoDisplay = mUIDoneSizeStr + "/" + mUISizeStr + " (" + mUISpeedStr + ")";
                }

                updateUI();

                // The finish event is sent once; clearing the listener also stops later
                // notifications, which require it.
                if (mIsFinished) {
                    if (mDownloadStateListener != null) {
                        mDownloadStateListener.onDownloadFinished(this);
                        mDownloadStateListener = null;
                    }
                }

                // Notifies on a new sample window, or when the counter is -1 or above the count
                // threshold while running. It then posts only if notifications are enabled, the
                // download is not user-paused, and the percentage moved or is still 0.
                boolean shouldTrigger = false;
                if (durationDone == 0)
                    shouldTrigger = true;
                else if ((mNotificationRefreshCount == -1 || mNotificationRefreshCount > THRESHOLD_COUNT_FOR_NOTIFICATION_REFRESH) && !mIsStopped)
                    shouldTrigger = true;

                if (shouldTrigger) {
                    if (UserPreferedSettingsInfo.isNotificationEnabled() && !mForcePaused) {
                        if (mDownloadStateListener != null && (miProgress == 0 || mPrevProgress != miProgress))
                            notifyUserInStatusbar();
                    }
                    mNotificationRefreshCount = 0;
                }

                mNotificationRefreshCount++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the pending flag first; a null state listener throws and that exception is ignored.
     */
    private void notifyUserInStatusbar() {
        try {
            mShouldNotificationStart = false;
            mDownloadStateListener.onDownloadProgressChanged(this);
        } catch (Exception e) {
        }
    }

    /**
     * Works like forceUIUpdate but stays silent once the download is stopped.
     */
    private void updateUI() {
        try {
            if (mProgressListener != null) {
                if (!mIsStopped)
                    mProgressListener.onDownloadProgress();
            }
        } catch (Exception e1) {
        }
    }

    public void incrementErrorCount() {
        mErrorCount++;
    }

    public void incrementFileNotFound() {
        mFileNotFound++;
    }

    public int getErrorCount() {
        return mErrorCount;
    }

    @Override
    public void setProgressListener(IDownloadProgressListener mProgressListener) {
        this.mProgressListener = mProgressListener;
    }

    @Override
    public void setStrStatus(String str) {
        mStrStatus = str;
    }

    @Override
    public boolean cantWait() {
        // True while no link is set, as after the webpage-data constructor.
        return mM3u8Link == null;
    }

    @Override
    public boolean isDownloading() {
        return mM3u8DownloadThread != null && mM3u8DownloadThread.isAlive();
    }

    @Override
    public String getDirectLink() {
        return mM3u8Link != null ? mM3u8Link.mDirectFileSystemLink : null;
    }

    @Override
    public String getLocation() {
        return mM3u8Link != null ? mM3u8Link.mLocation : null;
    }

    @Override
    public String getFileName() {
        if (mM3u8Link != null)
            return mM3u8Link.mM3u8FileName;
        else if (mVideoInWebpageData != null)
            return mVideoInWebpageData.getName();

        return "";
    }

    @Override
    public String getContentType() {
        return mM3u8Link != null ? mM3u8Link.mContentType : null;
    }

    @Override
    public String getMediaStoreUri() {
        return mM3u8Link != null ? mM3u8Link.mContentProviderPath : null;
    }

    @Override
    public void removeProgressListener(IDownloadProgressListener mProgressListener) {
        if (this.mProgressListener == mProgressListener) {
            this.mProgressListener = null;
        }
    }

    @Override
    public String getUIProgressStr() {
        return mUIProgressStr;
    }

    @Override
    public int getMiProgress() {
        return miProgress;
    }

    @Override
    public String getStrStatus() {
        return mStrStatus;
    }

    @Override
    public String getSizeInfoDisplay() {
        return mSizeInfoDisplay;
    }

    @Override
    public String getStrTimeLeft() {
        return mStrTimeLeft;
    }

    @Override
    public boolean isIsFinished() {
        return mIsFinished;
    }

    @Override
    public boolean ismError() {
        return mError;
    }

    public void setForcePaused(boolean forcePaused) {
        mForcePaused = forcePaused;
    }

    /**
     * The user pause sets the force-pause flag, so automatic restarts skip the download, and it
     * removes the notification with this id.
     */
    @Override
    public void setPauseDownloadFromUI() {
        mForcePaused = true;
        setmIsStopped(true);
        mStrStatus = "Paused";
        forceUIUpdate();
        DownloadNotificationHelper.cancel((int) mId);
    }

    public String getName() {
        return mM3u8Link != null ? mM3u8Link.mM3u8FileName :
                mVideoInWebpageData != null ? mVideoInWebpageData.getName() : null;
    }

    /**
     * Unlike the getters above, these assume a link is set and throw when it is null.
     */
    public String getProviderPath() {
        return mM3u8Link.mContentProviderPath;
    }

    public void onThreadExecutionComplete() {
        mM3u8DownloadThread = null;
    }

    public String getContentProviderPath() {
        return mM3u8Link.mContentProviderPath;
    }

    public String getVideTime() {
        return mM3u8Link.mVideoTime;
    }

    /**
     * A true answer is cached; false is rechecked on each call and turns true once more than one
     * segment is written.
     */
    public boolean isThumbShowable() {
        if (mIsThumbShowble)
            return mIsThumbShowble;

        mIsThumbShowble = mM3u8Link.mSegmentNoWrittenToFile > 1;
        return mIsThumbShowble;
    }

    public String getVideoThumbPath() {
        return getContentProviderPath();
    }

    /**
     * mDeleted is set before pausing so handleM3u8Download refuses any later start. The record is
     * then saved with the true flag; if that returns false or throws, the row with this id is
     * deleted instead.
     */
    @Override
    public void setDeleted() {
        mDeleted = true;
        mProgressListener = null;
        setPauseDownloadFromUI();
        mIsFinished = true;
        try {
            boolean recordInserted = DownloadSQLiteUtility.insertObjectToDB(this,
                    DownloadDataSqliteHelper.getInstance().getWritableDatabase(), true);
            if (!recordInserted) {
                DownloadSQLiteUtility.deleteDataFromDB(mId,
                        DownloadDataSqliteHelper.getInstance().getWritableDatabase());
            }

        } catch (Exception e) {
            DownloadSQLiteUtility.deleteDataFromDB(mId,
                    DownloadDataSqliteHelper.getInstance().getWritableDatabase());
        }
    }

    /**
     * Zeroes the progress counters, so a following start is not treated as a resume.
     */
    public void resetProgress() {
        miProgress = 0;
        mDone = 0;
        lastDone = 0;
        lastTimeStamp = 0;
    }

    /**
     * Built lazily for this id and reused until clearNotification drops it.
     */
    @Override
    public NotificationCompat.Builder getNotificationBuilder() {
        if (mNotificationBuilder == null)
            mNotificationBuilder = DownloadNotificationHelper.getNotificationBuilder(mLogoFileResId, mId);
        return mNotificationBuilder;
    }

    @Override
    public void clearNotification() {
        mNotificationBuilder = null;
    }

    @Override
    public void setDownloadStateListner(IDownloadStateChangeListener downloadStateListener) {
        mDownloadStateListener = downloadStateListener;
    }

    /**
     * Frees the segment collections of the link; if mSegmentInfo is null, the NullPointerException
     * is swallowed after the first two collections are cleared.
     */
    public void setClearUnwantedBigLists() {
        try {
            if (mM3u8Link != null) {
                mM3u8Link.mSegmentDownloadedTempPaths.clear();
                mM3u8Link.mSegmentDownloadQueue.clear();
                mM3u8Link.mSegmentInfo.clear();
            }
        } catch (Exception e) {
            return;
        }
    }

    public void setDownloadLocation(String mDownloadLocation) {
        this.mDownloadLocation = mDownloadLocation;
    }

    public String getDownloadLocation() {
        return mDownloadLocation;
    }

}
