/*
 * Worker thread that takes segments off the shared queue of one M3u8Link and downloads each to a
 * file in the temp folder, unless a readable copy already exists. It records the resulting path
 * for each segment. The queue is locked for every poll and requeue, so workers sharing it never
 * take the same entry. A failed segment goes back to the front of the queue, its partial bytes are
 * removed from progress, and the shared error count decides when
 * M3u8DownloadFileData.onDownloadError stops the whole download. The loop ends when the queue is
 * empty, the download is stopped, or forceStop is called.
 */
package com.drarenex.statussaver.downloader.m3u8;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.VideoDownloadService;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.Map;

public class M3u8SegmentDownloadThread extends Thread {
    M3u8DownloadFileData m3u8DownloadFiledata;
    private final M3u8Link m3u8Link;
    private final LinkedList<SegmentsInfo> mSegmentDownloadQueue;
    private final String mBaseUrl;
    private boolean isForceStopped;
    private final Map<String, String> mHeaders;
    /**
     * Created from the first segment this thread handles and reused for later ones, so only that
     * segment's key line is applied.
     */
    private Crypto mCryptoInfo;

    public M3u8SegmentDownloadThread(M3u8DownloadFileData m3u8DownloadFiledata,
                                     String baseUrl, Map<String, String> headers) {
        this.m3u8DownloadFiledata = m3u8DownloadFiledata;
        m3u8Link = m3u8DownloadFiledata.mM3u8Link;
        mSegmentDownloadQueue = m3u8Link.mSegmentDownloadQueue;
        mBaseUrl = baseUrl;
        this.mHeaders = headers;
    }

    @Override
    public void run() {
        M3u8Link currentM3u8Link = m3u8DownloadFiledata.mM3u8Link;

        // Checked once per segment, so a stop takes effect after the current segment finishes.
        while (!m3u8DownloadFiledata.ismIsStopped() && !isForceStopped) {
            String saveSegmentToFilePath = null;
            SegmentsInfo segmentsInfo;
            synchronized (mSegmentDownloadQueue) {
                try {
                    segmentsInfo = mSegmentDownloadQueue.poll();
                } catch (Exception e) {
                    e.printStackTrace();
                    segmentsInfo = null;
                }
            }

            if (segmentsInfo == null)
                break;
            boolean isHttp403 = false;
            try {
                if (mCryptoInfo == null) {
                    // Key URIs are relative to the media playlist
                    mCryptoInfo = new Crypto(m3u8Link.mUrl, null);
                    if (segmentsInfo.mSegmentKeyLine != null)
                        mCryptoInfo.updateKeyString(segmentsInfo.mSegmentKeyLine);
                }
                String fileCreationPathInitial = m3u8Link.mTempFolderPath + "/" + m3u8Link.mFileNameHash + "_" + "SEG_" + segmentsInfo.mSeqNumber;
                String prefixTempPath = m3u8Link.mTempFolderPath + "/";
                // A segment is downloaded again when it has no saved path, or when its saved file
                // is missing or unreadable; a saved path with no slash is a name inside the temp
                // folder.
                boolean shouldDownload = segmentsInfo.mSegmentFilePath == null;

                if (!shouldDownload) {
                    String prevSavedFilePath = segmentsInfo.mSegmentFilePath.contains("/") ?
                            segmentsInfo.mSegmentFilePath : m3u8Link.mTempFolderPath + "/" + segmentsInfo.mSegmentFilePath;
                    File prevVerFile = new File(prevSavedFilePath);
                    if (!prevVerFile.exists() || !prevVerFile.canRead()) {
                        shouldDownload = true;
                    }
                }

                if (shouldDownload) {
                    saveSegmentToFilePath = PlaylistObj.downloadSegmentToFile(segmentsInfo,
                            m3u8Link.mStreamUrlCommanPart, mCryptoInfo, fileCreationPathInitial, m3u8DownloadFiledata,
                            mHeaders);
                } else {
                    saveSegmentToFilePath = segmentsInfo.mSegmentFilePath;
                }

                if (saveSegmentToFilePath != null) {
                    // Paths inside the temp folder are stored relative to it
                    if (saveSegmentToFilePath.startsWith(prefixTempPath)) {
                        String removedPathPart = saveSegmentToFilePath.replace(prefixTempPath, "");
                        // Only files directly in the temp folder are shortened: tmp/abc_SEG_7
                        // becomes abc_SEG_7, while tmp/sub/x keeps its full path.
                        if (!removedPathPart.contains("/"))
                            saveSegmentToFilePath = removedPathPart;
                    }
                    segmentsInfo.mSegmentFilePath = saveSegmentToFilePath;
                    currentM3u8Link.mSegmentDownloadedTempPaths.put(segmentsInfo.mSeqNumber, saveSegmentToFilePath);

                    // Any success resets the error count that all workers of this download share.
                    m3u8DownloadFiledata.resetErrorCount();
                } else {
                    // A null result is retried from the front of the queue and counted as an error
                    // only while the device is online.
                    addItem(segmentsInfo, NetworkUtility.isOnline(StatusViewerApplication.getContext()), false);
                }

                // Persists the download after every segment, whether it was saved or requeued.
                Utility.storeObjectInDB(m3u8DownloadFiledata);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                String exceptionStr = e.getMessage();
                segmentsInfo.setDownloading(false);

                // Counted as file-not-found only when the message is non-null and the segment URL
                // was already absolute; a relative URL gets the common part prepended and no
                // longer equals the original.
                try {
                    if (exceptionStr != null) {
                        String segmentLocation = segmentsInfo.mSegmentUrl;
                        if (!segmentLocation.startsWith("http://") && !segmentLocation.startsWith("https://"))
                            segmentLocation = m3u8Link.mStreamUrlCommanPart + segmentLocation;

                        if (segmentLocation.equalsIgnoreCase(segmentsInfo.mSegmentUrl))
                            isHttp403 = true;
                    }
                } catch (Exception e1) {
                }
                handleError(segmentsInfo, isHttp403);
            } catch (Exception e) {
                e.printStackTrace();
                segmentsInfo.setDownloading(false);
                handleError(segmentsInfo, false);
            }
        }

    }

    /**
     * Once the count passes MAX_ERROR_COUNT the download is marked stopped, which ends every
     * worker's loop at its next check.
     */
    private void handleError(SegmentsInfo segmentsInfo, boolean isHttp403) {
        int newErrorCount = addItem(segmentsInfo, true, isHttp403);
        if (newErrorCount > VideoDownloadService.MAX_ERROR_COUNT) {
            m3u8DownloadFiledata.onDownloadError();
        }
    }

    /**
     * Puts the segment back at the front so it is retried next, and removes its partial bytes so a
     * retry does not count them twice; returns the shared error count.
     */
    private int addItem(SegmentsInfo segmentsInfo, boolean countError, boolean isHttp403) {
        synchronized (mSegmentDownloadQueue) {
            mSegmentDownloadQueue.addFirst(segmentsInfo);
            segmentsInfo.setDownloading(true);
            if (countError)
                m3u8DownloadFiledata.incrementErrorCount();
            if (isHttp403)
                m3u8DownloadFiledata.incrementFileNotFound();

            if (segmentsInfo.mProgress > 0) {
                m3u8DownloadFiledata.subtractProgess(segmentsInfo.mProgress);
                segmentsInfo.mProgress = 0;
            }
        }
        return m3u8DownloadFiledata.getErrorCount();
    }

    /**
     * Stops only this worker, after its current segment.
     */
    public void forceStop() {
        isForceStopped = true;
    }

}
