/*
 * Runs one worker of a multi-part download. Each worker takes byte-range blocks from the
 * DownloadFileData's queue and downloads them through NetworkUtility. A failed block goes back to
 * the front of the queue and its progress is taken back. The loop ends when the queue is empty,
 * the download is stopped, the device is offline or stopThread is called. On exit,
 * handleIsFinished acts only when isThreadsRunning returns 1: it publishes and marks the file
 * finished, or records a network error or a pause, and saves the state through storeObjectInDB.
 * The worker then removes itself from the download and drops its reference.
 */
package com.drarenex.statussaver.downloader.thread;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.VideoDownloadService;
import com.drarenex.statussaver.downloader.entity.DownloadFileBlock;
import com.drarenex.statussaver.downloader.entity.DownloadFileData;
import com.drarenex.statussaver.downloader.entity.RangeRequestIgnoredException;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BlockDownloadThread extends Thread
{
    /**
     * Set to null when run exits, so handleError, addItem and handleIsFinished must not be reached
     * after that.
     */
    private DownloadFileData mDownloadFileData;
    /**
     * Volatile so that a change made by stopThread or resetForceStop from another thread is seen
     * by the loop condition in run.
     */
    private volatile boolean isForceStopped;

    public BlockDownloadThread(DownloadFileData downloadFileData)
    {
        mDownloadFileData = downloadFileData;
    }

    @Override
    public void run()
    {
        DownloadFileBlock downloadingData = null;
        // These conditions are checked only between blocks, so a stop or loss of network is
        // noticed here after the current block's download call returns.
        while (!mDownloadFileData.ismIsStopped() && NetworkUtility.isOnline(StatusViewerApplication.getContext()) && !isForceStopped)
        {
            downloadingData = null;
            // Taking a block and marking it as downloading share the queue's lock with addItem, so
            // a block taken here cannot be handed out again by another poll until it is requeued.
            synchronized (mDownloadFileData.getDownloadQueue())
            {
                try
                {
                    downloadingData = mDownloadFileData.getDownloadQueue().poll();
                }
                catch (Exception e)
                {
                }

                if (downloadingData != null)
                    mDownloadFileData.setDownloading(downloadingData);

                // An empty queue ends this worker with the same cleanup as a normal exit;
                // returning from inside the synchronized block releases the queue lock.
                if (downloadingData == null)
                {
                    isForceStopped = true;
                    mDownloadFileData.isThreadsRunning();
                    handleIsFinished(true);
                    removeCurThread(mDownloadFileData);
                    mDownloadFileData = null;
                    return;
                }
            }

            try
            {
                // Success resets the download's shared error count, so MAX_ERROR_COUNT limits
                // failures since the last successful block of any worker, not the total.
                NetworkUtility.downloadNetworkData(mDownloadFileData.getUrl(), downloadingData.mBlockFirstAddr, downloadingData.mBlockLastAddr,
                        mDownloadFileData.getLocation(), mDownloadFileData.getFileName(), mDownloadFileData, downloadingData);
                mDownloadFileData.resetErrorCount();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                handleError(downloadingData, e);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                handleError(downloadingData, e);
            }
        }
        // handleIsFinished runs before removeCurThread, so this worker is still registered when
        // the thread count is checked.
        handleIsFinished(true);
        mDownloadFileData.isThreadsRunning();
        removeCurThread(mDownloadFileData);
        mDownloadFileData = null;
    }

    /**
     * Only a call that sees a count of 1 acts. If the queue is empty the file is finished; else if
     * offline a network error is set; else if stopped a pause is reported; otherwise nothing
     * changes. The isDB flag decides whether the state is saved, and both callers pass true. Any
     * exception is printed and dropped.
     */
    private void handleIsFinished(boolean isDB)
    {
        try
        {
            int count = mDownloadFileData.isThreadsRunning();
            if (count == 1 && mDownloadFileData.getDownloadQueue().size() == 0)
            {
                if (Utility.isApiLevel29AndAbove())
                {
                    File file = new File(mDownloadFileData.getLocation() + "/" + mDownloadFileData.getFileName());
                    mDownloadFileData.mMediaStoreUri = insertVideoToMediaStore(file, mDownloadFileData.mMediaStoreUri, mDownloadFileData.getFileName());
                    // The local file is deleted only when the MediaStore copy returned a URI; on
                    // null it stays and the null URI is kept in the download data.
                    if (mDownloadFileData.mMediaStoreUri != null)
                        file.delete();
                }
                mDownloadFileData.setFinished(true, true);
                if (isDB)
                    NetworkUtility.storeObjectInDB(mDownloadFileData);
            }
            else if (count == 1)
            {
                if (!NetworkUtility.isOnline(StatusViewerApplication.getContext()))
                {
                    mDownloadFileData.setNetworkError();
                    if (isDB)
                        NetworkUtility.storeObjectInDB(mDownloadFileData);
                }
                else if (mDownloadFileData.ismIsStopped() || isForceStopped)
                {
                    mDownloadFileData.notifyDownloadPaused();
                    if (isDB)
                        NetworkUtility.storeObjectInDB(mDownloadFileData);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies a local file into a MediaStore video entry under Movies/UltraHDVideos and returns
     * that entry's URI as a string, or null on any failure. A parseable strUri is reused as the
     * target instead of inserting a new entry. It is public and static so the serial downloader
     * can publish the same way.
     */
    public static String insertVideoToMediaStore(File videoFile, String strUri, String fileName)
    {
        Uri videoUri = null;
        FileInputStream fileInputStream = null;
        try
        {
            ParcelFileDescriptor outputPFD = null;
            String videoName = Utility.getContentProviderVideoName(fileName);

            final ContentResolver resolver = StatusViewerApplication.getContext().getContentResolver();
            OutputStream outputStream;
            Uri contentUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            else
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, videoName);
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/UltraHDVideos");
            contentValues.put(MediaStore.MediaColumns.TITLE, videoName);
            // The entry is marked pending while bytes are written, and the flag is cleared after
            // the copy so the video only appears once complete.
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

            // Reusing a stored URI lets a repeated call write into the same entry instead of
            // creating a second one; a parse failure falls back to a fresh insert.
            if (strUri != null)
            {
                try
                {
                    videoUri = Uri.parse(strUri);
                }
                catch (Exception e)
                {
                }
            }

            if (videoUri == null)
                videoUri = resolver.insert(contentUri, contentValues);

            try
            {
                outputPFD = resolver.openFileDescriptor(videoUri, "w");
                outputStream = new FileOutputStream(outputPFD.getFileDescriptor());

                fileInputStream = new FileInputStream(videoFile);
                int count;
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns no more bytes; a 20,000-byte file
                // goes out as 8192, 8192 and 3616 bytes.
                while ((count = fileInputStream.read(buffer)) > 0)
                    outputStream.write(buffer, 0, count);

                outputStream.close();
                fileInputStream.close();
                outputPFD.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A failed copy gives no URI back, so the caller keeps the local file
                if (fileInputStream != null)
                    fileInputStream.close();
                if (outputPFD != null)
                    outputPFD.close();
                return null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                contentValues.clear();
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(videoUri, contentValues, null, null);
            }
            return videoUri.toString();

        }
        catch (Exception e)
        {
        }
        // Reached when parsing, inserting, the pending update or a close in the inner catch
        // throws; every such path returns null.
        return null;
    }

    /**
     * Failures while unregistering are ignored so that run can still finish its exit steps.
     */
    private void removeCurThread(DownloadFileData downloadFileData)
    {
        try
        {
            downloadFileData.removeThread(this);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Requeues the block, takes it out of the downloading set, and reports a download error once
     * the shared count passes MAX_ERROR_COUNT. A RangeRequestIgnoredException also reports a
     * message that resume is not supported. With a limit of 3, the fourth failure since the last
     * success reports.
     */
    private void handleError(DownloadFileBlock downloadingData, Exception e)
    {
        int errorCount = addItem(downloadingData);
        mDownloadFileData.removeDownloading(downloadingData);
        if (errorCount > VideoDownloadService.MAX_ERROR_COUNT)
        {
            if (e instanceof RangeRequestIgnoredException)
                mDownloadFileData.onDownloadError("Server Error. Resume not Supported.");
            mDownloadFileData.onDownloadError();
        }
    }

    /**
     * addFirst puts the block at the head, so the next poll by any worker retries it first.
     * Progress already counted for it is subtracted and its counter zeroed, so bytes received on
     * the retry are not counted twice.
     */
    private int addItem(DownloadFileBlock downloadingData)
    {
        synchronized (mDownloadFileData.getDownloadQueue())
        {
            mDownloadFileData.getDownloadQueue().addFirst(downloadingData);
            mDownloadFileData.incrementErrorCount();
            if (downloadingData.mDownloadedSize > 0)
            {
                mDownloadFileData.subtractProgess(downloadingData.mDownloadedSize);
                downloadingData.mDownloadedSize = 0;
            }
        }
        // Read after the lock is released, so another worker's increment or reset may already be
        // included.
        return mDownloadFileData.getErrorCount();
    }

    public void resetForceStop()
    {
        isForceStopped = false;
    }

    public void stopThread()
    {
        isForceStopped = true;
    }
}
