/*
 * Holds the state of one download and drives its worker threads. startDownload either runs a
 * single SingleThreadSerialDownloadThread when the server does not support ranges, or tops the
 * BlockDownloadThread workers up to mNoOfThreads so they can work through mDownloadQueue. Workers
 * report bytes through notifyProgress or notifyUnKnowProgress, which add to mDone and derive the
 * percentage, speed, time left and display strings, while throttling UI and status bar updates.
 * Pausing and deleting stop the threads. handleHalfDownloaded returns interrupted blocks to the
 * queue, and subtractProgess rolls back their bytes.
 */
package com.drarenex.statussaver.downloader.entity;

import androidx.core.app.NotificationCompat;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.downloader.helper.DownloadNotificationHelper;
import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;
import com.drarenex.statussaver.downloader.listeners.IDownloadProgressListener;
import com.drarenex.statussaver.downloader.listeners.IDownloadStateChangeListener;
import com.drarenex.statussaver.downloader.m3u8.M3u8Utility;
import com.drarenex.statussaver.downloader.sqlite.DownloadDataSqliteHelper;
import com.drarenex.statussaver.downloader.sqlite.DownloadSQLiteUtility;
import com.drarenex.statussaver.downloader.thread.BlockDownloadThread;
import com.drarenex.statussaver.downloader.thread.SingleThreadSerialDownloadThread;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedList;

public class DownloadFileData implements IDownloadFileData {
    private final String mWebPageUrl;
    public String mMediaStoreUri;
    private String mStrTimeLeft;
    private String mUISizeStr;
    private String mUISpeedStr;
    private String mUIDoneSizeStr;
    private final boolean mIsRangeUnsupported;
    private transient SingleThreadSerialDownloadThread mRangeNotSupportedDownloader;
    private boolean mIsFinished;
    private transient NotificationCompat.Builder mNotificationBuilder;
    /**
     * Stays -1 until setId runs; the notification builder and the notification cancelled on pause
     * both use this value.
     */
    private long mId = -1;
    private boolean mIsStopped;
    /**
     * Set by startDownload so the first status bar notification waits until setId has supplied a
     * real id.
     */
    private boolean mShouldNotificationStart;
    private transient IDownloadStateChangeListener mDownloadStateListener;
    private boolean mError;
    private boolean mForcePaused;
    private final String mContentType;
    private String mSizeInfoDisplay;
    private String mUIProgressStr;
    private long mDone;
    private int miProgress;
    /**
     * Together with lastDone, -1 means no sample has been taken yet, so the next progress call
     * seeds both and measures zero elapsed time.
     */
    private long lastTimeStamp = -1;
    private long lastDone = -1;
    private int mPrevProgress;
    /**
     * -1 until the first notification decision; afterwards it counts refreshes skipped since the
     * last status bar update.
     */
    private int mNotificationRefreshCount;
    /**
     * Together with mTotalSpeed, this forms a running mean of speed samples; neither startDownload
     * nor resetDownloads clears them.
     */
    private int mSpeedCount;
    private float mTotalSpeed;
    /**
     * -1 until the first estimate; each later estimate is averaged with the previous value.
     */
    private int mTimeLeftToDownload = -1;
    public long mFileSize;
    private int mErrorCount;
    private transient IDownloadProgressListener mProgressListener;
    private final int mLogoFileResId;
    private String mStrStatus;
    private transient ArrayList<Thread> mDownloadThreadList;
    private int mNoOfThreads;
    private String mUrl;
    private final String mLocation;
    private String mFileName;
    /**
     * Blocks still waiting to be fetched; mCurDownloadingList holds blocks that workers have taken
     * but not yet finished.
     */
    private LinkedList<DownloadFileBlock> mDownloadQueue;
    private boolean mDeleted;
    private ArrayList<DownloadFileBlock> mCurDownloadingList;

    public DownloadFileData(LinkedList<DownloadFileBlock> downloadQueue,
                            String url,
                            String downloadlocation,
                            String filename,
                            String contentType,
                            String webPageUrl,
                            int noOfThreads,
                            long fileSize,
                            boolean isRangeUnsupported) {
        this.mDownloadQueue = downloadQueue;
        this.mUrl = url;
        this.mLocation = downloadlocation;
        this.mFileName = filename;
        this.mNoOfThreads = noOfThreads;
        this.mFileSize = fileSize;
        mDownloadThreadList = new ArrayList<>();
        mCurDownloadingList = new ArrayList<>();
        mId = -1;
        // The icon is picked from the file type derived from the file name.
        mLogoFileResId = Utility.getIconForFileType(Utility.getFileType(filename));
        this.mStrStatus = PLEASE_WAIT;
        this.mIsRangeUnsupported = isRangeUnsupported;
        this.mContentType = contentType;
        mNotificationRefreshCount = -1;
        this.mWebPageUrl = webPageUrl;
    }

    @Override
    public String getWebPageUrl() {
        return this.mWebPageUrl;
    }

    @Override
    public String getStrTimeLeft() {
        return mStrTimeLeft;
    }

    @Override
    public String getContentType() {
        return this.mContentType;
    }

    @Override
    public String getMediaStoreUri() {
        return mMediaStoreUri;
    }

    @Override
    public String getStrStatus() {
        return mStrStatus;
    }

    @Override
    public void setStrStatus(String mStrStatus) {
        this.mStrStatus = mStrStatus;
    }

    /**
     * @return true if any download thread is running
     * @return false if no thread is running
     */
    @Override
    public boolean isDownloading() {
        // isThreadsRunning also drops dead threads from the list as a side effect, so this check
        // prunes the list too.
        return isThreadsRunning() > 0 || (mRangeNotSupportedDownloader != null && mRangeNotSupportedDownloader.isAlive());
    }

    @Override
    public String getSizeInfoDisplay() {
        return mSizeInfoDisplay;
    }

    @Override
    public int getMiProgress() {
        return miProgress;
    }

    /**
     * @return the id, -1 until one is set
     */
    @Override
    public long getId() {
        return mId;
    }

    /**
     * @param mId the id to set
     */
    public void setId(long mId) {
        this.mId = mId;
        // If startDownload asked for a notification before an id existed, it is sent now that the
        // id is known.
        if (mShouldNotificationStart) {
            mShouldNotificationStart = false;
            notifyUserInStatusbar();
        }
    }

    private void notifyUserInStatusbar() {
        // When mDownloadStateListener is null, the resulting NullPointerException is caught and
        // ignored, so no notification goes out.
        try {
            mShouldNotificationStart = false;
            mDownloadStateListener.onDownloadProgressChanged(this);
        } catch (Exception e) {
        }
    }

    /**
     * @return the mIsStopped
     */
    @Override
    public boolean ismIsStopped() {
        return mIsStopped;
    }

    /**
     * @param mIsStopped the mIsStopped to set
     */
    private void setmIsStopped(boolean mIsStopped) {
        this.mIsStopped = mIsStopped;
    }

    /**
     * @return the mError
     */
    @Override
    public boolean ismError() {
        return mError;
    }

    /**
     * @return the mUIProgressStr
     */
    @Override
    public String getUIProgressStr() {
        return mUIProgressStr;
    }

    /**
     * @return the mLogoFileResId
     */
    @Override
    public int getLogoFileResId() {
        return mLogoFileResId;
    }

    /**
     * @return the mDownloadQueue
     */
    public LinkedList<DownloadFileBlock> getDownloadQueue() {
        return mDownloadQueue;
    }

    /**
     * @return the mFileName
     */
    @Override
    public String getFileName() {
        return mFileName;
    }

    /**
     * @return the mLocation
     */
    @Override
    public String getLocation() {
        return mLocation;
    }

    /**
     * @return the mUrl
     */
    @Override
    public String getUrl() {
        return mUrl;
    }


    /**
     * start downloading can fail in case of may be network error
     */
    @Override
    public boolean startDownload() {
        // Resets the pause flag and the sampling and throttle markers, so the first report after a
        // restart reseeds timing and is not held back by an old notification count.
        mForcePaused = false;
        lastTimeStamp = -1;
        mNotificationRefreshCount = -1;
        // A download without ranges has no blocks to go on with, so offline it waits for the network
        if (mIsRangeUnsupported && !mIsFinished && !NetworkUtility.isOnline(StatusViewerApplication.getContext())) {
            setNetworkError();
            forceUIUpdate();
            return false;
        }
        if (mIsRangeUnsupported && !mIsFinished && NetworkUtility.isOnline(StatusViewerApplication.getContext())) {
            this.mIsStopped = false;
            mErrorCount = 0;
            mError = false;
            this.mStrStatus = DOWNLOADING;
            // This replaces any earlier serial thread reference; isDownloading and
            // stopRangeUnsupportedThread only see the newest one.
            mRangeNotSupportedDownloader = new SingleThreadSerialDownloadThread(this);
            mRangeNotSupportedDownloader.start();

            forceUIUpdate();
            mShouldNotificationStart = true;
            return true;
        }
        // A finished download cannot restart when its queue is empty, and no download starts while
        // the device is offline; offline also sets the network-error status.
        if ((mIsFinished && mDownloadQueue.size() <= 0) || !NetworkUtility.isOnline(StatusViewerApplication.getContext())) {
            if (!NetworkUtility.isOnline(StatusViewerApplication.getContext())) {
                setNetworkError();
                forceUIUpdate();
            }
            return false;
        }
        this.mIsStopped = false;
        mErrorCount = 0;
        mError = false;
        mStrStatus = DOWNLOADING;
        BlockDownloadThread bdt;
        // Starts only the missing workers: with 4 threads configured and 1 still alive, i runs
        // from 1 to 3, so 3 new threads start.
        for (int i = isThreadsRunning(); i < getNoOfThreads(); i++) {
            bdt = new BlockDownloadThread(this);
            bdt.start();

            try {
                if (mDownloadThreadList == null) {
                    this.mDownloadThreadList = new ArrayList<Thread>();
                }

                if (mDownloadThreadList != null) {
                    // Locks the same list that removeThread locks, so adding here and removing
                    // elsewhere do not interleave.
                    synchronized (mDownloadThreadList) {
                        this.mDownloadThreadList.add(bdt);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        forceUIUpdate();
        // Consumed by setId, or by notifyUserInStatusbar when progress is reported.
        mShouldNotificationStart = true;
        return true;
    }


    private void forceUIUpdate() {
        // Unlike updateUI, this calls the listener even when mIsStopped is set, which is why the
        // error and pause paths use it after stopping.
        try {
            if (mProgressListener != null) {
                mProgressListener.onDownloadProgress();
            }
        } catch (Exception ignored) {
        }
    }

    /*
     * @return 0 if all threads are waiting or an error occurred
     *
     * @return number of threads are running
     */
    public int isThreadsRunning() {
        // Counts live workers and calls resetForceStop on each one, removes dead ones, and returns
        // 0 for an empty or null list or on any exception (including a list entry that is not a
        // BlockDownloadThread).
        try {
            if (mDownloadThreadList == null || mDownloadThreadList.isEmpty()) {
                return 0;
            }
            int tempRet = 0;
            BlockDownloadThread bdt;
            for (int i = 0; i < mDownloadThreadList.size(); i++) {
                bdt = (BlockDownloadThread) mDownloadThreadList.get(i);
                if (bdt != null) {
                    if (bdt.isAlive()) {
                        bdt.resetForceStop();
                        tempRet++;
                    } else {
                        mDownloadThreadList.remove(bdt);
                    }
                }
            }
            return tempRet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private int getNoOfThreads() {
        return mNoOfThreads;
    }

    public void setNetworkError() {
        this.mError = true;
        this.mStrStatus = DOWNLOAD_ERROR_NO_NETWORK;
        // updateUI does nothing while stopped, so a stopped download only shows this status on a
        // later forced refresh.
        updateUI();
    }

    private void updateUI() {
        try {
            if (mProgressListener != null && !mIsStopped) {
                mProgressListener.onDownloadProgress();
            }
        } catch (Exception ignored) {
        }
    }

    public void setFinished(boolean finished, boolean forceUpdate) {
        // Marks the download finished and then runs a zero-byte progress step, so mDone snaps to
        // mFileSize and the final figures are published.
        this.mIsFinished = true;
        this.mStrStatus = FINISHED;
        notifyProgress(0, forceUpdate);
    }

    @Override
    public void notifyProgress(int read, boolean forceUpdate) {

        try {
            // Reaching or passing mFileSize marks the download finished, and mDone is then clamped
            // to mFileSize; for example, 1050 bytes done of 1000 shows 1000.
            mDone += read;
            if (this.mDone >= this.mFileSize) {
                this.mIsFinished = true;
                this.mStrStatus = FINISHED;
            }

            if (this.mIsFinished) {
                mDone = this.mFileSize;
            }
            // The first call after a reset seeds the timestamp and byte marker, so passedTime and
            // deltaDone start at 0.
            long curTimeStamp = System.currentTimeMillis();
            if (lastTimeStamp == -1) {
                lastTimeStamp = curTimeStamp;
            }

            if (lastDone == -1) {
                lastDone = mDone;
            }

            long passedTime = curTimeStamp - lastTimeStamp;
            long deltaDone = mDone - lastDone;
            // The percentage is recomputed on a seeding call, after the refresh threshold, or on
            // finish, but never while mError is set. For example, 2,500,000 of 10,000,000 bytes
            // gives 0.25, so 25 and "25%". mPrevProgress keeps the old value for the notification
            // check below.
            if ((passedTime == 0 || passedTime > THRESHOLD_TIME_FOR_UI_REFRESH || this.mIsFinished) && !mError) {
                float tempProgress = (float) mDone / mFileSize;
                this.mPrevProgress = miProgress;
                this.miProgress = (int) (tempProgress * 100);
                this.mUIProgressStr = String.format("%d%%", miProgress);
            }
            // Statistics refresh only when the threshold has passed and new bytes arrived, or when
            // the caller forces it.
            if ((passedTime > THRESHOLD_TIME_FOR_UI_REFRESH && deltaDone > 0) || forceUpdate) {
                float speed = 0;
                // deltaDone / passedTime is bytes per millisecond; a forced call with no elapsed
                // time adds a sample of 0.
                if (passedTime > 0) {
                    speed = (float) deltaDone / passedTime;
                }
                // Averages every sample so far, then scales to bytes per second; samples of 200
                // and 400 bytes per ms give 300, which becomes 300,000.
                mSpeedCount++;
                mTotalSpeed += speed;
                speed = mTotalSpeed / mSpeedCount;
                speed = speed * 1000;
                this.mUISpeedStr = Utility.formatSpeed(speed);
                this.mUISizeStr = M3u8Utility.formatBytes(mFileSize);
                this.mUIDoneSizeStr = M3u8Utility.formatBytes(mDone);


                // The window is moved before the estimate, so the remaining bytes below use the
                // current mDone.
                lastTimeStamp = curTimeStamp;
                lastDone = mDone;
                // Remaining bytes divided by bytes per second gives seconds: 6,000,000 left at
                // 300,000 gives 20, and if the previous estimate was 30 the stored value becomes
                // 25.
                float tempTimeLeft = (float) (mFileSize - lastDone) / (speed);
                if (mTimeLeftToDownload == -1) {
                    mTimeLeftToDownload = (int) tempTimeLeft;
                } else {
                    mTimeLeftToDownload = (mTimeLeftToDownload + (int) tempTimeLeft) / 2;
                }
                if (isIsFinished()) {
                    mSizeInfoDisplay = mUISizeStr;
                    mStrTimeLeft = null;
                } else {
                    mStrTimeLeft = Utility.getTimeLeftToDownload(mTimeLeftToDownload);
                    mSizeInfoDisplay = mUIDoneSizeStr + "/" + mUISizeStr + " (" + mUISpeedStr + ")";
                }
                updateUI();
                if (mIsFinished) {
                    // Fires once; clearing the listener stops later calls from firing it again,
                    // and it also skips the notification step below.
                    if (mDownloadStateListener != null) {
                        mDownloadStateListener.onDownloadFinished(this);
                        mDownloadStateListener = null;
                    }
                }
                // Throttles the status bar: after a notification the count restarts at 1, and
                // refreshes are skipped while it is at most
                // THRESHOLD_COUNT_FOR_NOTIFICATION_REFRESH, so one refresh in THRESHOLD+1 reaches
                // it. A stopped download is always skipped, and a refresh with zero elapsed time
                // always passes.
                if (passedTime != 0 && ((mNotificationRefreshCount != -1 && mNotificationRefreshCount <= THRESHOLD_COUNT_FOR_NOTIFICATION_REFRESH) || mIsStopped)) {
                    mNotificationRefreshCount++;
                    return;
                }
                if (UserPreferedSettingsInfo.isNotificationEnabled() && !mForcePaused && (mDownloadStateListener != null)) {
                    // Posts only when the percentage changed or is still 0, so repeated equal
                    // values do not redraw the notification.
                    if ((miProgress == 0) || (mPrevProgress != miProgress)) {
                        notifyUserInStatusbar();
                    }
                }
                mNotificationRefreshCount = 1;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * @return the mIsFinished
     */
    @Override
    public boolean isIsFinished() {
        return mIsFinished;
    }

    public void incrementErrorCount() {
        mErrorCount++;
    }

    public void resetErrorCount() {
        mErrorCount = 0;
    }

    public int getErrorCount() {
        return mErrorCount;
    }

    public void onDownloadError() {
        setmIsStopped(true);
        mError = true;
        mStrStatus = DOWNLOAD_ERROR_SERVER_DOWN;
        forceUIUpdate();//we need to force UI update
    }

    public void onDownloadError(String errorMessage) {
        setmIsStopped(true);
        mError = true;
        mStrStatus = errorMessage;
        forceUIUpdate();//we need to force UI update
    }

    @Override
    public boolean isDeleted() {
        return mDeleted;
    }

    public void notifyDownloadFinished() {

        // For downloads whose size was not known, the total becomes the bytes actually received;
        // the forced zero-byte step then publishes the final figures.
        mIsFinished = true;
        mFileSize = mDone;
        notifyProgress(0, true);
    }

    /**
     * @param progress is requested percentage
     * @param read is completed read bytes in this pass
     */
    public void notifyUnKnowProgress(int read, float progress) {
        try {
            mDone += read;
            // The caller's percentage is accepted only while the shown value is below 90: from 80,
            // a report of 95 is stored, but a later 97 is ignored.
            if (this.miProgress < 90) {
                this.miProgress = (int) progress;
            }
            long curTimeStamp = System.currentTimeMillis();
            if (lastTimeStamp == -1) {
                lastTimeStamp = curTimeStamp;
            }
            if (lastDone == -1) {
                lastDone = mDone;
            }

            long passedTime = curTimeStamp - lastTimeStamp;
            long deltaDone = mDone - lastDone;
            // Unlike notifyProgress, this speed is the rate of the current window alone, not a
            // running mean.
            float speed = 0;// Bytes per ms
            if (passedTime > 0) {
                speed = (float) deltaDone / passedTime;
            }
            speed = speed * 1000;
            this.mUISpeedStr = Utility.formatSpeed(speed);
            this.mUISizeStr = "Unknown";
            this.mUIDoneSizeStr = M3u8Utility.formatBytes(mDone);
            this.mUIProgressStr = String.format("%d%%", miProgress);
            mStrTimeLeft = "Unknown";
            mSizeInfoDisplay = this.mUIDoneSizeStr + "/" + this.mUISizeStr + " (" + this.mUISpeedStr + ")";
            // The strings above are rebuilt on every call, but listeners are told only once the
            // threshold has passed with new bytes.
            if (passedTime <= THRESHOLD_TIME_FOR_UI_REFRESH || deltaDone <= 0) {
                return;
            }

            updateUI();
            lastTimeStamp = curTimeStamp;
            lastDone = mDone;
            // Uses the same notification throttle as notifyProgress.
            if (passedTime != 0 && ((mNotificationRefreshCount != -1 && mNotificationRefreshCount <= THRESHOLD_COUNT_FOR_NOTIFICATION_REFRESH) || mIsStopped)) {
                mNotificationRefreshCount++;
                return;// don't update notification
            }
            if (UserPreferedSettingsInfo.isNotificationEnabled() && !mForcePaused && (mDownloadStateListener != null)) {
                if ((miProgress == 0) || (mPrevProgress != miProgress)) {
                    notifyUserInStatusbar();
                }
            }
            mNotificationRefreshCount = 1;
        } catch (Exception ignored) {
        }
    }

    public void removeThread(BlockDownloadThread bdt) {
        if (mDownloadThreadList != null) {
            // Locks the same list as startDownload so a worker leaving does not clash with new
            // workers being added.
            synchronized (mDownloadThreadList) {
                this.mDownloadThreadList.remove(bdt);
            }
        }
    }

    @Override
    public void setProgressListener(IDownloadProgressListener mProgressListener) {
        this.mProgressListener = mProgressListener;
    }

    @Override
    public void removeProgressListener(IDownloadProgressListener mProgressListener) {
        if (this.mProgressListener == mProgressListener) {
            this.mProgressListener = null;
        }
    }

    public void setDownloading(DownloadFileBlock currentlyDownloading) {
        // Any exception, such as a null list, is swallowed; removeDownloading behaves the same
        // way.
        try {
            mCurDownloadingList.add(currentlyDownloading);
        } catch (Exception ignored) {
        }
    }

    public void removeDownloading(DownloadFileBlock currentlyDownloaded) {
        try {
            mCurDownloadingList.remove(currentlyDownloaded);
        } catch (Exception ignored) {
        }
    }

    public void handleHalfDownloaded() {
        try {
            // With nothing in flight, this only makes sure the queue exists. Otherwise each
            // in-flight block, up to the original count, is dropped if a queued block has the same
            // mInBlockNo, or appended to the queue if not. For example, in-flight {3,5} and queue
            // {5,7} become queue {5,7,3} with nothing in flight.
            if (mCurDownloadingList == null || mCurDownloadingList.isEmpty()) {
                if (mDownloadQueue == null) {
                    this.mDownloadQueue = new LinkedList<>();
                }
                if (mCurDownloadingList != null) {
                    mDownloadQueue.addAll(mCurDownloadingList);
                    mCurDownloadingList.clear();
                }
                return;
            }

            int oldSize = mCurDownloadingList.size();
            int j = 0;
            int i;
            DownloadFileBlock blockToSearch;
            while (!this.mCurDownloadingList.isEmpty() && j < oldSize) {
                blockToSearch = mCurDownloadingList.get(0);
                for (i = 0; i < mDownloadQueue.size(); i++) {
                    if (mDownloadQueue.get(i).mInBlockNo == blockToSearch.mInBlockNo) {
                        mCurDownloadingList.remove(blockToSearch);
                        break;
                    }
                }
                if (i == mDownloadQueue.size()) {
                    mDownloadQueue.add(blockToSearch);
                    mCurDownloadingList.remove(blockToSearch);
                }
                j++;
            }
        } catch (Exception ignored) {
        }
    }

    public void subtractProgess(long failedDownloaded) {
        // Removes the bytes of a failed block, moves lastDone to match so the rollback does not
        // count as negative speed, and reseeds the timestamp.
        mDone -= failedDownloaded;
        lastDone = mDone;
        lastTimeStamp = -1;
    }

    @Override
    public void setDownloadStateListner(IDownloadStateChangeListener mDownloadStateListner) {
        this.mDownloadStateListener = mDownloadStateListner;
    }

    public void resetDownloads() {
        // Clears all counted bytes and reseeds sampling; averaged speed and the time-left estimate
        // are left as they are.
        mDone = 0;
        lastTimeStamp = -1;
        lastDone = -1;
    }

    public void notifyDownloadPaused() {
        try {
            if (mDownloadStateListener != null) {
                mDownloadStateListener.onDownloadPaused(this);
                // AUTO_PAUSE is written only when a listener exists and the pause was neither
                // user-requested nor caused by an error, so PAUSED and error texts are kept.
                if (!ismForcePaused() && !mError) {
                    mStrStatus = AUTO_PAUSE;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * @return the mForcePaused
     */
    @Override
    public boolean ismForcePaused() {
        return mForcePaused;
    }

    public void setNoOfBytes(String sizeFormated) {
        // Sets both the display text and the size string to the same formatted value.
        mSizeInfoDisplay = this.mUISizeStr = sizeFormated;
    }

    @Override
    public boolean cantWait() {
        return false;
    }

    @Override
    public void setDeleted() {
        // The listener is cleared before pausing, so the pause's forced refresh does not reach the
        // UI. Pausing then stops the threads and cancels the notification before the database row
        // for mId is deleted.
        this.mDeleted = true;
        this.mProgressListener = null;
        setPauseDownloadFromUI();
        DownloadSQLiteUtility.deleteDataFromDB(mId, DownloadDataSqliteHelper.getInstance().getWritableDatabase());
    }

    @Override
    public void setPauseDownloadFromUI() {
        // mForcePaused marks a user pause, which keeps notifyDownloadPaused from relabelling it
        // and stops notifications. Only the thread kind matching the range mode is stopped, and
        // the notification id is mId narrowed to int.
        this.mForcePaused = true;
        setmIsStopped(true);
        this.mStrStatus = PAUSED;
        if (this.mIsRangeUnsupported) {
            stopRangeUnsupportedThread();
        } else {
            stopAllThread();
        }
        forceUIUpdate();
        DownloadNotificationHelper.cancel((int) mId);
    }

    private void stopRangeUnsupportedThread() {
        try {
            // Only asks the serial thread to stop; its reference stays in place, so isDownloading
            // reports it until the thread ends.
            if (mRangeNotSupportedDownloader != null) {
                if (mRangeNotSupportedDownloader.isAlive()) {
                    mRangeNotSupportedDownloader.forceStop();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /*
     * Stops every running block download thread.
     *
     * @return always 0
     */
    private int stopAllThread() {
        try {
            if (mDownloadThreadList == null || mDownloadThreadList.isEmpty()) {
                return 0;
            }
            BlockDownloadThread bdt;
            // Workers are only asked to stop, not removed; they leave the list through
            // removeThread or the pruning in isThreadsRunning.
            for (int i = 0; i < mDownloadThreadList.size(); i++) {
                bdt = (BlockDownloadThread) mDownloadThreadList.get(i);
                if (bdt != null) {
                    if (bdt.isAlive()) {
                        bdt.stopThread();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public String getDirectLink() {
        return null;
    }

    @Override
    public NotificationCompat.Builder getNotificationBuilder() {
        // Built lazily with the icon and the mId at that moment; clearNotification drops it so the
        // next call builds a new one with the current mId.
        if (mNotificationBuilder == null) {
            mNotificationBuilder = DownloadNotificationHelper.getNotificationBuilder(mLogoFileResId, mId);
        }
        return mNotificationBuilder;
    }

    @Override
    public void clearNotification() {
        mNotificationBuilder = null;
    }
}
