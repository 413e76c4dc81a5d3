/*
 * Downloads a file as one HTTP stream into location/fileName. It writes 512-byte chunks from
 * offset 0 and reports progress by byte count when the size is known, or as an estimate when
 * mFileSize is -1. The read loop ends at end of stream, a stop, forceStop, an interrupt or
 * deletion. A run with no error and no stop publishes the file into MediaStore on API 29 and above
 * through BlockDownloadThread.insertVideoToMediaStore, marks it finished and saves it to the
 * database.
 */
package com.drarenex.statussaver.downloader.thread;

import com.drarenex.statussaver.downloader.entity.DownloadFileData;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class SingleThreadSerialDownloadThread extends Thread
{
    /**
     * forceStop sets this and also interrupts the thread, and the read loop checks both.
     */
    private boolean isForceStopped;
    private final DownloadFileData mDownloadFileData;

    public SingleThreadSerialDownloadThread(DownloadFileData downloadFileData)
    {
        mDownloadFileData = downloadFileData;
        // Download state is reset when the thread object is built, on the caller's thread, before
        // run starts.
        mDownloadFileData.resetDownloads();
    }

    @Override
    public void run()
    {
        try
        {
            URL url = new URL(mDownloadFileData.getUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            String webpageUrl = mDownloadFileData.getWebPageUrl();
            if (webpageUrl != null)
                connection.setRequestProperty("Referer", webpageUrl);

            // Both 200 and 206 are accepted; any other status reports a download error. No Range
            // header is sent, so every run writes from byte 0.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK || connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)
            {
                RandomAccessFile randomAccessFile = new RandomAccessFile(mDownloadFileData.getLocation() + "/" + mDownloadFileData.getFileName(), "rw");
                randomAccessFile.seek(0);
                BufferedInputStream singleSerialInputs = new BufferedInputStream(connection.getInputStream());
                byte[] singleSerialBlock = new byte[512];
                float progress = 0;
                int length = 0;
                do
                {
                    length = singleSerialInputs.read(singleSerialBlock, 0, 512);
                    // The chunk is read before the stop checks, so a chunk read when a stop is
                    // noticed is not written.
                    if (length == -1 || mDownloadFileData.ismIsStopped() || isForceStopped)
                        break;

                    // A deleted download closes the file and stream and returns without saving
                    // state.
                    if (mDownloadFileData.isDeleted())
                    {
                        randomAccessFile.close();
                        singleSerialInputs.close();
                        return;
                    }

                    randomAccessFile.write(singleSerialBlock, 0, length);
                    if (mDownloadFileData.mFileSize == -1)
                    {
                        if (length > -1)
                        {
                            // Each chunk adds 0.0005 to the estimate whatever its length, so after
                            // 1000 chunks the estimate is 0.5.
                            progress += 0.0005f;
                            mDownloadFileData.notifyUnKnowProgress(length, progress);
                        }
                    }
                    else
                    {
                        mDownloadFileData.notifyProgress(length, false);
                    }
                    // Thread.interrupted also clears the interrupt flag, so it is seen once per
                    // forceStop.
                    if (Thread.interrupted())
                        break;
                }
                while (true);

                // For unknown-size downloads, reaching end of stream is what reports the download
                // as finished.
                if (mDownloadFileData.mFileSize == -1)
                {
                    if (length == -1)
                        mDownloadFileData.notifyDownloadFinished();
                }

                randomAccessFile.close();
                singleSerialInputs.close();
                // With a known size, a stream that ends before its last byte is not the whole file
                if (mDownloadFileData.mFileSize != -1 && length == -1 && !mDownloadFileData.isIsFinished())
                    throw new IOException("Stream ended early");
            }
            else
            {
                mDownloadFileData.onDownloadError();
            }
        }
        catch (Exception ignored)
        {
            mDownloadFileData.setNetworkError();
        }
        // Finished state is saved only when no error and no stop happened. A stopped download is
        // left as it is so it can be restarted, and its pause is reported as the block threads
        // report theirs, so its slot goes to a waiting download.
        if (mDownloadFileData.ismError() || mDownloadFileData.ismIsStopped() || isForceStopped)
        {
            if (mDownloadFileData.ismIsStopped())
                mDownloadFileData.notifyDownloadPaused();
            return;
        }
        if (Utility.isApiLevel29AndAbove())
        {
            // As in BlockDownloadThread, the finished file is moved into MediaStore
            File file = new File(mDownloadFileData.getLocation() + "/" + mDownloadFileData.getFileName());
            mDownloadFileData.mMediaStoreUri = BlockDownloadThread.insertVideoToMediaStore(file, mDownloadFileData.mMediaStoreUri, mDownloadFileData.getFileName());
            if (mDownloadFileData.mMediaStoreUri != null)
                file.delete();
        }
        mDownloadFileData.setFinished(true, true);
        NetworkUtility.storeObjectInDB(mDownloadFileData);
    }

    public void forceStop()
    {
        isForceStopped = true;
        interrupt();
    }
}
