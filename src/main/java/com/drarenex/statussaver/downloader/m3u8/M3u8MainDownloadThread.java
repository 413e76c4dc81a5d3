/*
 * Downloads one m3u8 video on its own thread: it waits for the previous download thread, parses
 * the playlist if no link is stored yet, opens one output (a content URI on API 29 and up, a file
 * path below), then copies segment temp files into that output in mSegmentInfo order. Segments are
 * fetched by up to four M3u8SegmentDownloadThread workers given the same download info, while this
 * thread polls for each next temp file with growing sleeps and requeues missing segments once no
 * worker is alive. Two written-segment counters on the link are persisted after each segment, so a
 * later thread can resume in append mode. At the end it reports a pause or error, builds the video
 * from the temp folder, or marks the download complete and deletes that folder.
 */
package com.drarenex.statussaver.downloader.m3u8;

import android.net.Uri;
import android.text.TextUtils;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//----------------------------------------------------------------------------------------

public class M3u8MainDownloadThread extends Thread {

    /**
     * Source of the playlist URL, name and page URL, read only while no parsed link exists and as
     * a fallback for the Referer.
     */
    private final IEmbededVideo mEmbededVideo;

    /**
     * Parsed playlist state kept on the download info: segment list, download queue, temp paths,
     * output targets and the two written-segment counters that drive resume.
     */
    private M3u8Link mM3u8Link;
    /**
     * Worker slots; a null slot counts as finished in isThreadsAlive, and every non-null one is
     * force-stopped and cleared at the end of run.
     */
    private M3u8SegmentDownloadThread mSegmentThread1, mSegmentThread2, mSegmentThread3, mSegmentThread4;
    /**
     * Download record that receives all status, progress and error updates and is persisted with
     * Utility.storeObjectInDB after each state change.
     */
    private final M3u8DownloadFileData mVideoDownloadInfo;

    //Storing prev thread to check if this thread can be started only after the completion of prev thread.
    private M3u8MainDownloadThread mPrevThread;

    /**
     * Checked together with the download's stopped flag in the copy loop and before each sleep or
     * worker restart.
     */
    private boolean isForceStopped;

    /**
     * Counts consecutive addItemToDownload calls for the same sequence number; reset to 0 when a
     * different segment arrives.
     */
    private int mAddToDownloadCalledForSameSeqNumber;

    /**
     * Sequence number last passed to addItemToDownload; it starts at 0, so a first segment with
     * sequence 0 already counts as a repeat.
     */
    private int mPrevSeqNumber;

    /**
     * True only while run is blocked in the join on the previous thread; set back to false on both
     * paths.
     */
    public boolean mWaitingForPrevThreadToComplete;

    /**
     * The link is taken from the download object, so a link parsed by an earlier run lets run skip
     * parsing; a prevThread that is still alive delays all work until it ends.
     */
    public M3u8MainDownloadThread(M3u8DownloadFileData downloadObject, boolean isResumeDownload,
                                  M3u8MainDownloadThread prevThread, IEmbededVideo embededVideo) {
        this.mVideoDownloadInfo = downloadObject;
        this.mM3u8Link = downloadObject.mM3u8Link;
        this.mPrevThread = prevThread;
        this.mEmbededVideo = embededVideo;
    }

    /**
     * Steps run in a fixed order, each using state the one before set on mM3u8Link: Referer setup,
     * waiting for the previous thread, parsing, temp folder and output setup, worker start, the
     * copy loop, then final reporting.
     */
    @Override
    public void run() {

        // The Referer comes from the parsed link first, else from the embedded video; a null or
        // empty page URL leaves requestProps null.
        String strReferer = null;
        Map<String, String> requestProps = null;

        try {
            //----------------------
            // Get the referer.
            if (mM3u8Link != null) {
                strReferer = mM3u8Link.mWebPageUrl;
            } else if (mEmbededVideo != null) {
                strReferer = mEmbededVideo.getWebPageUrl();
            }
            //----------------------

            if (!TextUtils.isEmpty(strReferer)) {
                requestProps = new HashMap<>();
                requestProps.put("Referer", strReferer);
            }
        } catch (Exception e) {
            // A failure while reading the page URL sends requests without headers instead of
            // ending the download.
            requestProps = null;
        }


        //------------------------------------------------------------------
        // Wait for the previous thread to finish before starting.
        if (mPrevThread != null && mPrevThread.isAlive()) {
            // join blocks until the previous download thread ends, so threads chained this way do
            // their work one after another; an interrupt ends the wait early and work starts
            // anyway.
            try {
                mWaitingForPrevThreadToComplete = true;
                mPrevThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mWaitingForPrevThreadToComplete = false;

            mPrevThread = null;
        } else {
            mWaitingForPrevThreadToComplete = false;

            mPrevThread = null;
        }
        //------------------------------------------------------------------
        //---------------------------------------------------------------
        //This is to handle start/pause/resume case on the same thread.
        //not needed to run allLinks function again if already parsing is competed.
        if (mM3u8Link == null) {
            // Parsing runs only when this thread holds no link; a link already saved on the
            // download info by an earlier run is reused, so pause and resume avoid a second parse.
            try {
                ArrayList<String> metaList = new ArrayList<>();
                if (mVideoDownloadInfo.mM3u8Link == null) {

                    //----------------------
                    // Parse the m3u8 file.
                    VideoDownloadLink videoDownloadLink = PlaylistObj.allLinks(new URL(mEmbededVideo.getUrl()),
                            requestProps, metaList, mEmbededVideo.getName(), mEmbededVideo.getWebPageUrl());
                    // The selected link is stored on the download info and persisted at once, so a
                    // later run takes the reuse branch below.
                    if (videoDownloadLink != null) {
                        mM3u8Link = videoDownloadLink.getSelectedLink();
                        mVideoDownloadInfo.mM3u8Link = mM3u8Link;
                        Utility.storeObjectInDB(mVideoDownloadInfo);
                    } else {
                        throw new NonProperM3u8Link();
                    }

                    //----------------------
                } else {
                    mM3u8Link = mVideoDownloadInfo.mM3u8Link;
                }

            } catch (Exception e) {
                // A null parse result (thrown as NonProperM3u8Link) and any parsing exception both
                // land here: the download is force-paused with an error and run returns before any
                // output or worker is created.
                mVideoDownloadInfo.setForcePaused(true);
                mVideoDownloadInfo.onDownloadError("This link cannot be downloaded");
                return;
            }
        }

        File tempFolder = new File(mM3u8Link.mTempFolderPath);
        // An existing temp folder not flagged as created by this download is not reused: a new
        // name is formed from the trimmed file name plus "_" and the current time, its hashCode
        // becomes mFileNameHash, and the folder becomes <location>/tempstorage/<hash>.
        if (!mM3u8Link.mFolderCreatedForDownload && tempFolder.exists()) {

            //------------------------------
            // Create unique folder.

            String strFileName = Utility.trimExtension(mM3u8Link.mM3u8FileName);
            strFileName += "_" + System.currentTimeMillis();

            mM3u8Link.mFileNameHash = String.valueOf(strFileName.hashCode());
            mM3u8Link.mTempFolderPath = mM3u8Link.mLocation + "/tempstorage/" +
                    mM3u8Link.mFileNameHash;
            tempFolder = new File(mM3u8Link.mTempFolderPath);

            //------------------------------
        }

        // mkdirs returns false when the folder already exists, so the OR keeps
        // mFolderCreatedForDownload true once any run created it, which stops a resumed download
        // from renaming its own folder above.
        boolean folderCreated = tempFolder.mkdirs();
        mM3u8Link.mFolderCreatedForDownload = mM3u8Link.mFolderCreatedForDownload || folderCreated;

        int segNoAlreadyWrittenToTempFile = 0;
        String writeMode = "w";
        OutputStream fOutputStream = null;

        try {
            // Append only when the last chunk written and the last finished segment are the same
            // index. Example: both counters at 7 mean segments 0..7 are fully in the output, so
            // mode is "wa" and copying resumes at 8. A run cut off inside segment 8 leaves 8 and
            // 7, so both reset to 0 and the output is rewritten from segment 0; counters of 0
            // always restart at 0.
            if (mM3u8Link.mSegmentNoWrittenToFile > 0 && mM3u8Link.mSegmentNoWrittenToFile == mM3u8Link.mSegmentNoAlreadyWrittenToFile) {
                writeMode = "wa";
                segNoAlreadyWrittenToTempFile = mM3u8Link.mSegmentNoAlreadyWrittenToFile + 1;
            } else {
                mM3u8Link.mSegmentNoAlreadyWrittenToFile = 0;
                mM3u8Link.mSegmentNoWrittenToFile = 0;
            }

            // On API 29 and up the target is a content URI created once; below it is a new file in
            // the download's location or the default one. Either is stored on the link and
            // persisted, so later runs reopen the same target.
            if (Utility.isApiLevel29AndAbove()) {
                if (mM3u8Link.mContentProviderPath == null) {
                    String tempName = Utility.getContentProviderVideoName(mM3u8Link.mM3u8FileName, ".mp4");
                    Uri uri = DownloadUtility.getVideoStoredPath(StatusViewerApplication.getContext(), tempName);

                    mM3u8Link.mContentProviderPath = uri != null ? uri.toString() : null;

                    Utility.storeObjectInDB(mVideoDownloadInfo);

                }
                fOutputStream = DownloadUtility.getOutpuStream(StatusViewerApplication.getContext(),
                        Uri.parse(mM3u8Link.mContentProviderPath),
                        writeMode);
            } else {
                if (mM3u8Link.mDirectFileSystemLink == null) {

                    String tempName = Utility.trimExtension(mM3u8Link.mM3u8FileName);
                    String strDownLoadLocation = mVideoDownloadInfo.getDownloadLocation() != null ?
                            mVideoDownloadInfo.getDownloadLocation() : UserPreferedSettingsInfo.getDownloadLocation();
                    mM3u8Link.mDirectFileSystemLink = Utility.getNewFileFor(strDownLoadLocation, tempName, ".mp4");

                    Utility.storeObjectInDB(mVideoDownloadInfo);

                }

                // The boolean asks for append exactly when writeMode is "wa".
                fOutputStream = DownloadUtility.getFileoutputStream(mM3u8Link.mDirectFileSystemLink,
                        writeMode.equals("wa"));
            }

        } catch (Exception e) {
            // A failure here leaves fOutputStream null, which skips the copy loop; at the end that
            // case reports the file system access error if segments are still queued, or goes to
            // createVideoFile if none are.
            e.printStackTrace();
        }

        // Worker count follows queue size: more than 4 queued segments start four workers, 3 or 4
        // start two, 1 or 2 start one. An empty queue starts none.
        if (!mM3u8Link.mSegmentDownloadQueue.isEmpty()) {
            if (mM3u8Link.mSegmentDownloadQueue.size() > 4) {
                mSegmentThread1 = new M3u8SegmentDownloadThread(mVideoDownloadInfo, mM3u8Link.mBaseUrl, requestProps);
                mSegmentThread2 = new M3u8SegmentDownloadThread(mVideoDownloadInfo, mM3u8Link.mBaseUrl, requestProps);
                mSegmentThread3 = new M3u8SegmentDownloadThread(mVideoDownloadInfo, mM3u8Link.mBaseUrl, requestProps);
                mSegmentThread4 = new M3u8SegmentDownloadThread(mVideoDownloadInfo, mM3u8Link.mBaseUrl, requestProps);
            } else if (mM3u8Link.mSegmentDownloadQueue.size() > 2) {
                mSegmentThread1 = new M3u8SegmentDownloadThread(mVideoDownloadInfo, mM3u8Link.mBaseUrl, requestProps);
                mSegmentThread2 = new M3u8SegmentDownloadThread(mVideoDownloadInfo, mM3u8Link.mBaseUrl, requestProps);
            } else {
                mSegmentThread1 = new M3u8SegmentDownloadThread(mVideoDownloadInfo, mM3u8Link.mBaseUrl, requestProps);
            }

            // Workers start one second apart, with a five second pause after the fourth, and this
            // thread sleeps through those gaps before copying.
            if (mSegmentThread1 != null) {
                mSegmentThread1.start();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mSegmentThread2 != null) {
                mSegmentThread2.start();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mSegmentThread3 != null) {
                mSegmentThread3.start();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mSegmentThread4 != null) {
                mSegmentThread4.start();

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            //---------------------------------------------------
            // Nothing left to download.

            mVideoDownloadInfo.mStrStatus = "Creating Video..";
            // The status changes before the copy loop, so the UI shows the build phase even when
            // no worker runs.
            mVideoDownloadInfo.forceUIUpdate();

            //---------------------------------------------------
        }

        // Poll interval used while the next segment is not ready; getSleepMillis moves it between
        // 1000 and 5000 ms.
        int nextSleepMillis = 1000;
        // Copying starts just after the last segment already in the output, or at 0 when the
        // output is rewritten.
        int index = segNoAlreadyWrittenToTempFile;
        String filePath = "";
        String thSegFilePath = "";

        //----------------------------------------------------------------------------------------

        // Initialize crypto based on key content.
        Crypto crypto = null;
        // Crypto is set up from the stored key string with the base URL.
        if (mM3u8Link.mCryptoString != null) {
            crypto = new Crypto(mM3u8Link.mBaseUrl, null);
            String strKeyContent = mM3u8Link.mCryptoString;
            if (strKeyContent != null) {
                crypto.updateKeyString(strKeyContent);
            }
        }
        // Index at the last wait, letting getSleepMillis tell whether any segment was copied since
        // then.
        int prevIndex = index;
        // Each pass handles the segment at index; the loop ends when all segments are copied, the
        // output is nulled, or the download is stopped. index moves forward only after a whole
        // segment is copied, and drops back to 0 only when the output is recreated.
        while (fOutputStream != null && index < mM3u8Link.mSegmentInfo.size()
                && !mVideoDownloadInfo.ismIsStopped()
                && !isForceStopped) {

            SegmentsInfo segmentsInfo = mM3u8Link.mSegmentInfo.get(index);
            // The segment's own path wins; otherwise the temp path recorded under its sequence
            // number is used. With neither, the segment is not fetched yet and this pass only
            // waits.
            String strTempSegmentPath = mM3u8Link.mSegmentDownloadedTempPaths.get(segmentsInfo.mSeqNumber);
            thSegFilePath = segmentsInfo.mSegmentFilePath;
            boolean isTempFileDeleted = false;
            if (thSegFilePath != null || strTempSegmentPath != null) {

                if (thSegFilePath == null) {
                    thSegFilePath = strTempSegmentPath;
                }

                // A bare file name is resolved inside the temp folder; a value containing '/' is
                // used as a full path.
                if (!thSegFilePath.contains("/")) {
                    filePath = mM3u8Link.mTempFolderPath + "/" + thSegFilePath;
                } else {
                    filePath = thSegFilePath;
                }

                File segFile = new File(filePath);
                // A path found through the map is copied onto the segment, so the checks after the
                // copy see it as available.
                segmentsInfo.mSegmentFilePath = thSegFilePath;
                // A missing or unreadable temp file goes to the else branch, which clears its path
                // so the rescan below queues the segment again.
                if (segFile.exists() && segFile.canRead()) {

                    //-----------------------------------------------------
                    BufferedInputStream bIS = null;

                    try {
                        bIS = new BufferedInputStream(new FileInputStream(segFile));
                        byte[] buffer = new byte[512];
                        int read;

                        //-----------------------------------------------------
                        // Read the bytes from temp file.
                        while (bIS.available() > 0) {
                            // The loop stops when available() reports no bytes left or read
                            // returns -1.
                            read = bIS.read(buffer, 0, 512);

                            if (read != -1) {
                                // mSegmentNoWrittenToFile is set before every chunk, while
                                // mSegmentNoAlreadyWrittenToFile is set only after the whole
                                // segment; a gap between them marks a segment cut off mid-copy,
                                // which the resume check and the IOException handling rely on.
                                mM3u8Link.mSegmentNoWrittenToFile = index;
                                fOutputStream.write(buffer, 0, read);
                            } else {
                                break;
                            }
                        }
                        //-----------------------------------------------------

                        mM3u8Link.mSegmentNoAlreadyWrittenToFile = index;

                        // Advancing, flushing and persisting after each segment keep the stored
                        // counters matching what has been flushed to the output.
                        index++; //Increment the index
                        bIS.close();

                        fOutputStream.flush();

                        Utility.storeObjectInDB(mVideoDownloadInfo);

                    } catch (FileNotFoundException e) {
                        //Delete the key from the hashmap and set segmentfile temppath as null
                        mM3u8Link.mSegmentDownloadedTempPaths.remove(segmentsInfo.mSeqNumber);
                        // The file vanished between the exists check and opening it; clearing both
                        // paths makes the rescan fetch it again.
                        segmentsInfo.mSegmentFilePath = null;
                        isTempFileDeleted = true;
                    } catch (IOException ex) {
                        String strMsg = ex.getMessage();
                        // A full disk is detected only from the exception message; the output is
                        // closed and nulled, which also ends the copy loop, and the download is
                        // force-paused with an error.
                        if (strMsg != null && strMsg.toLowerCase().contains("no space left")) {
                            try {
                                fOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            fOutputStream = null;

                            mVideoDownloadInfo.setForcePaused(true);
                            mVideoDownloadInfo.onDownloadError("No space in device to store video");
                            isTempFileDeleted = true;
                        } else {
                            // Example: segments 0..5 are in the output (both counters 5) and
                            // reading segment 6 fails before any chunk is written; the counters
                            // still match, so only segment 6 is dropped for re-download. If a
                            // chunk of 6 was written, the counters are 6 and 5, the output holds a
                            // partial segment, and it is recreated; with the finished counter at 0
                            // it is always recreated.
                            if (mM3u8Link.mSegmentNoAlreadyWrittenToFile != 0 && mM3u8Link.mSegmentNoWrittenToFile == mM3u8Link.mSegmentNoAlreadyWrittenToFile) {
                                //Do not make second attempt for the same segment.
                                isTempFileDeleted = true;
                                //Delete the key from the hashmap and set segmentfile temppath as null
                                mM3u8Link.mSegmentDownloadedTempPaths.remove(segmentsInfo.mSeqNumber);
                                segmentsInfo.mSegmentFilePath = null;
                            } else {
                                //Recreate the output file and start writing again from the first segment.
                                OutputStream newOutputStream = reCreateOutputFile();
                                // The target is reopened truncated, so copying restarts at segment
                                // 0 with both counters reset; a null result keeps the old stream
                                // and only requeues this segment.
                                if (newOutputStream != null) {
                                    mM3u8Link.mSegmentNoAlreadyWrittenToFile = 0;
                                    mM3u8Link.mSegmentNoWrittenToFile = 0;
                                    index = 0;
                                    try {
                                        fOutputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    fOutputStream = newOutputStream;
                                    isTempFileDeleted = true;
                                } else {
                                    //Delete the key from the hashmap and set segmentfile temppath as null
                                    isTempFileDeleted = true;

                                    mM3u8Link.mSegmentDownloadedTempPaths.remove(segmentsInfo.mSeqNumber);
                                    segmentsInfo.mSegmentFilePath = null;
                                }
                            }
                        }
                    } finally {

                        //---------------
                        // Update the mSegmentDownloadedTempPaths & mSegmentInfo list when temp file path is deleted.
                        if (isTempFileDeleted) {
                            //Delete the key from the hashmap and set segmentfile temppath as null
                            mM3u8Link.mSegmentDownloadedTempPaths.remove(segmentsInfo.mSeqNumber);
                            // Runs on every outcome of the copy attempt; when flagged, the
                            // segment's temp path is dropped so it counts as not fetched.
                            segmentsInfo.mSegmentFilePath = null;
                        }
                        //---------------

                        if (bIS != null) {
                            try {
                                bIS.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    //-----------------------------------------------------

                } else {
                    //Remove this entry and add the segment back again to downloading queue.

                    //Delete the key from the hashmap and set segmentfile temppath as null
                    mM3u8Link.mSegmentDownloadedTempPaths.remove(segmentsInfo.mSeqNumber);
                    segmentsInfo.mSegmentFilePath = null;
                }
            }

            // Waiting and requeueing happen only while the download runs; otherwise the loop
            // condition ends the loop on its next check.
            if (!mVideoDownloadInfo.ismIsStopped() && !isForceStopped) {
                // Reached when the current segment was not copied in this pass, either not fetched
                // yet or dropped above.
                if ((isTempFileDeleted || segmentsInfo.mSegmentFilePath == null)) {

                    //-------------------------------------
                    nextSleepMillis = getSleepMillis(prevIndex, index, nextSleepMillis);
                    //-------------------------------------

                    if (isThreadsAlive()) {
                        // While any worker is alive, this thread only sleeps and retries the same
                        // index.
                        try {
                            if (!mVideoDownloadInfo.ismIsStopped() && !isForceStopped) {
                                Thread.sleep(nextSleepMillis);
                            }
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // With no worker alive, every segment from index onward without a readable
                        // temp file is collected, appended to the queue and persisted.
                        if (!mVideoDownloadInfo.ismIsStopped() && !isForceStopped
                                || mM3u8Link.mSegmentDownloadQueue.isEmpty()) {
                            //-------------------------------------------------
                            // This means all threads completed execution.
                            // Queue again every remaining segment whose temp file is missing.

                            ArrayList<SegmentsInfo> tempList = new ArrayList<>();

                            SegmentsInfo sInfo;
                            // Segments before index are already in the output, so the rescan
                            // starts at index.
                            for (int i = index; i < mM3u8Link.mSegmentInfo.size(); i++) {
                                sInfo = mM3u8Link.mSegmentInfo.get(i);
                                strTempSegmentPath = mM3u8Link.mSegmentDownloadedTempPaths.get(sInfo.mSeqNumber);
                                thSegFilePath = sInfo.mSegmentFilePath;
                                if (thSegFilePath != null || strTempSegmentPath != null) {

                                    if (thSegFilePath == null) {
                                        thSegFilePath = strTempSegmentPath;
                                    }

                                    if (!thSegFilePath.contains("/")) {
                                        thSegFilePath = mM3u8Link.mTempFolderPath + "/" + thSegFilePath;
                                    }

                                    File segFile = new File(thSegFilePath);
                                    if (segFile.exists() && segFile.canRead()) {
                                        //Check if there a temp file exists or not
                                    } else {
                                        sInfo.mSegmentFilePath = null;
                                        tempList.add(sInfo);
                                    }
                                } else {
                                    tempList.add(sInfo);
                                }
                            }

                            mM3u8Link.mSegmentDownloadQueue.addAll(tempList);

                            Utility.storeObjectInDB(mVideoDownloadInfo);

                            if (!mM3u8Link.mSegmentDownloadQueue.isEmpty()) {
                                //-----------------------------------------------------------------
                                //Do not start new threads once the download has been paused or stopped.
                                if (mVideoDownloadInfo.ismIsStopped() || isForceStopped) {
                                    // continue returns to the loop condition, which exits because
                                    // the download is now stopped.
                                    continue;
                                }
                                //-----------------------------------------------------------------
                                if (mM3u8Link.mSegmentDownloadQueue.size() > 2) {
                                    mSegmentThread1 = new M3u8SegmentDownloadThread(mVideoDownloadInfo, mM3u8Link.mBaseUrl, requestProps);
                                    mSegmentThread2 = new M3u8SegmentDownloadThread(mVideoDownloadInfo, mM3u8Link.mBaseUrl, requestProps);
                                    mSegmentThread1.start();
                                    mSegmentThread2.start();
                                } else {
                                    mSegmentThread1 = new M3u8SegmentDownloadThread(mVideoDownloadInfo, mM3u8Link.mBaseUrl, requestProps);
                                    mSegmentThread1.start();
                                }

                                // This thread pauses one second after starting them before
                                // checking again.
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }

                    //Remember the index at the last wait
                    prevIndex = index;
                }

                //Show that the video is being created once nothing is left to download.
                if (mM3u8Link.mSegmentDownloadQueue.isEmpty()) {
                    // The status moves to the build phase only from "Downloading", so any other
                    // status set meanwhile is kept.
                    if (mVideoDownloadInfo.mStrStatus.equalsIgnoreCase("Downloading")) {
                        mVideoDownloadInfo.mStrStatus = "Creating Video..";
                        mVideoDownloadInfo.forceUIUpdate();
                    }
                }
            }
        }
        //----------------------------------------------------------------------------------------

        if (fOutputStream != null) {
            try {
                fOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //---------------------------------------------------------------------

        if (mVideoDownloadInfo.ismIsStopped() || !(mM3u8Link.mSegmentDownloadQueue.isEmpty()
                || mM3u8Link.mSegmentNoAlreadyWrittenToFile == mM3u8Link.mSegmentInfo.size() - 1)) {
            // Reached when stopped, or when segments are still queued and the last segment index
            // is not yet written; with 10 segments, a finished counter of 9 counts as all written.
            // Being offline is checked first, so it outranks a plain pause.
            if (!NetworkUtility.isOnline(StatusViewerApplication.getContext())) {
                mVideoDownloadInfo.setNetworkError();
            } else if (mVideoDownloadInfo.ismIsStopped()) {
                mVideoDownloadInfo.notifyDownloadPaused();
            } else if (fOutputStream == null) {
                mVideoDownloadInfo.setForcePaused(true);
                mVideoDownloadInfo.onDownloadError("No permission for file system access");
            } else {
                // Online, not stopped and with an output, yet segments remain: the status becomes
                // "Auto Pause".
                mVideoDownloadInfo.setStrStatus("Auto Pause");
            }
        } else {
            //-------------------------------------------------------------------------------------------
            // Without an output stream nothing was written, even where the counters say so.
            if (fOutputStream == null || mM3u8Link.mSegmentNoAlreadyWrittenToFile < mM3u8Link.mSegmentInfo.size() - 1) {
                // The copy loop did not write every segment, so the video is built from the temp
                // folder instead; a null stream always takes this path.
                createVideoFile(tempFolder, requestProps);
            } else {
                //This means all parts are written to the output file.

                mVideoDownloadInfo.mIsFinished = true;
                // Every segment is already in the output: mark it complete and delete the temp
                // folder; the big lists are cleared only if deletion succeeded.
                mVideoDownloadInfo.notifyProgress(0, true);
                mVideoDownloadInfo.miProgress = 100;
                mVideoDownloadInfo.mStrStatus = "Complete";
                mVideoDownloadInfo.mUIProgressStr = "100%";
                mVideoDownloadInfo.forceUIUpdate();

                //---------------------------------------------------------------------------------------------------------
                //Delete the folder recursively
                boolean isDeleted = Utility.deleteDirectory(tempFolder);
                if (isDeleted) {
                    //Make the file list obj null
                    mVideoDownloadInfo.setClearUnwantedBigLists();
                }
                //---------------------------------------------------------------------------------------------------------
            }
        }

        // The final state reaches the UI and is persisted before the workers are stopped.
        mVideoDownloadInfo.forceUIUpdate();
        Utility.storeObjectInDB(mVideoDownloadInfo);

        //Setting to null the http segment threads
        if (mSegmentThread1 != null) {
            // Each worker slot is force-stopped and cleared whatever the outcome above.
            mSegmentThread1.forceStop();
            mSegmentThread1 = null;
        }
        if (mSegmentThread2 != null) {
            mSegmentThread2.forceStop();
            mSegmentThread2 = null;
        }
        if (mSegmentThread3 != null) {
            mSegmentThread3.forceStop();
            mSegmentThread3 = null;
        }
        if (mSegmentThread4 != null) {
            mSegmentThread4.forceStop();
            mSegmentThread4 = null;
        }

        // The completion callback runs last, after the record is saved and the workers are
        // stopped.
        mVideoDownloadInfo.onThreadExecutionComplete();

        mPrevThread = null;
    }

    //------------------------------------------------------------------------------------------------------------------------------
    private OutputStream reCreateOutputFile() {
        // Reopens the existing output target truncated: mode "w" on the content URI for API 29 and
        // up, append false on the file path below. Only the file path branch catches exceptions
        // and returns null; the caller treats null as not restartable and requeues just the
        // current segment.
        OutputStream newOutputStream;
        if (Utility.isApiLevel29AndAbove()) {
            newOutputStream = DownloadUtility.getOutpuStream(StatusViewerApplication.getContext(),
                    Uri.parse(mM3u8Link.mContentProviderPath),
                    "w");
        } else {
            try {
                newOutputStream = DownloadUtility.getFileoutputStream(mM3u8Link.mDirectFileSystemLink,
                        false);
            } catch (Exception e) {
                newOutputStream = null;
            }
        }
        return newOutputStream;
    }
    //------------------------------------------------------------------------------------------------------------------------------


    //------------------------------------------------------------------------------------------------------------------------------
    // Builds the video from the downloaded segments in the temp folder.
    private void createVideoFile(File tempFolder, Map<String, String> requestProps) {
        // Rebuilds the whole output from the temp folder through
        // PlaylistObj.createMp4FileFromSegments, opening the target in truncate mode. Success
        // marks the download complete, deletes the temp folder and persists; any exception only
        // sets an error status, and both paths end with a UI update and a save.
        mVideoDownloadInfo.mStrStatus = "Generating video...";
        mVideoDownloadInfo.forceUIUpdate();
        OutputStream outputStream;
        try {
            // Initialize crypto based on key content.
            Crypto crypto = null;
            // A Crypto is passed to the builder only when a key string is stored; otherwise null
            // is passed.
            if (mM3u8Link.mCryptoString != null) {
                crypto = new Crypto(mM3u8Link.mUrl, null);
                String strKeyContent = mM3u8Link.mCryptoString;
                if (strKeyContent != null) {
                    crypto.updateKeyString(strKeyContent);
                }
            }

            if (Utility.isApiLevel29AndAbove()) {
                outputStream = DownloadUtility.getOutpuStream(StatusViewerApplication.getContext(),
                        Uri.parse(mM3u8Link.mContentProviderPath),
                        "w");
            } else {
                outputStream = DownloadUtility.getFileoutputStream(mM3u8Link.mDirectFileSystemLink,
                        false);
            }

            PlaylistObj.createMp4FileFromSegments(outputStream, crypto, mM3u8Link, tempFolder, false, requestProps);

            mVideoDownloadInfo.mIsFinished = true;
            mVideoDownloadInfo.notifyProgress(0, true);
            mVideoDownloadInfo.miProgress = 100;
            mVideoDownloadInfo.mStrStatus = "Complete";
            mVideoDownloadInfo.mUIProgressStr = "100%";
            mVideoDownloadInfo.forceUIUpdate();

            //---------------------------------------------------------------------------------------------------------
            //Delete the folder recursively
            boolean isDeleted = Utility.deleteDirectory(tempFolder);
            if (isDeleted) {
                //Make the file list obj null
                mVideoDownloadInfo.setClearUnwantedBigLists();
            }

            Utility.storeObjectInDB(mVideoDownloadInfo);
            //---------------------------------------------------------------------------------------------------------
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, its superclass; any other
            // exception reports the same message as a missing file.
            e.printStackTrace();
            mVideoDownloadInfo.mStrStatus = "Error - File not found";
        } catch (IOException e) {
            e.printStackTrace();
            mVideoDownloadInfo.mStrStatus = "Download Error - Could not generate file";
        } catch (Exception e) {
            e.printStackTrace();
            mVideoDownloadInfo.mStrStatus = "Error - File not found";
        }

        mVideoDownloadInfo.forceUIUpdate();
        Utility.storeObjectInDB(mVideoDownloadInfo);
    }

    //------------------------------------------------------------------------------------------------------------------------------
    private boolean isThreadsAlive() {
        // True while any created worker is alive; empty slots are ignored, so with no workers it
        // returns false and run moves on to the rescan.
        return ((mSegmentThread1 != null && mSegmentThread1.isAlive())
                || (mSegmentThread2 != null && mSegmentThread2.isAlive())
                || (mSegmentThread3 != null && mSegmentThread3.isAlive())
                || (mSegmentThread4 != null && mSegmentThread4.isAlive()));
    }

    //------------------------------------------------------------------------------------------------------------------------------
    private void waitForThreadsToComplete(Thread thread1, Thread thread2, Thread thread3, Thread thread4) {
        // Joins the four threads in order, waiting on each still alive; an interrupt while waiting
        // on one moves on to the next. All four arguments must be non-null, as isAlive is called
        // on each directly.
        try {
            if (thread1.isAlive()) {
                thread1.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            if (thread2.isAlive()) {
                thread2.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            if (thread3.isAlive()) {
                thread3.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            if (thread4.isAlive()) {
                thread4.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------------------------------------------
    private int getSleepMillis(int prevIndex, int index, int nextSleepMillis) {
        // Backs off by 200 ms for each wait without progress and resets to 1000 ms once index has
        // moved. Example from 1000: 1200, 1400, and so on up to 5000; the next step would be 5200,
        // so it drops to 2500 and climbs again.
        if (prevIndex == index) {
            nextSleepMillis += 200;
            if (nextSleepMillis > 5000) {
                nextSleepMillis = 2500;
            }
        } else {
            nextSleepMillis = 1000;
        }
        return nextSleepMillis;
    }
    //------------------------------------------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------------------------------------------
    private boolean addItemToDownload(SegmentsInfo obj) {
        // Puts a segment at the front of the queue unless it is marked downloading or already
        // queued, returning whether it was added. After the first call for a segment, the fifth
        // further call in a row pushes the counter to 5 and clears mIsDownloading, so a segment
        // held as downloading can be queued again.
        if (mPrevSeqNumber == obj.mSeqNumber) {
            mAddToDownloadCalledForSameSeqNumber += 1;
            if (mAddToDownloadCalledForSameSeqNumber > 4) {
                //The same segment was requested repeatedly; clear its downloading flag so it can be queued again.
                obj.mIsDownloading = false;
            }
        } else {
            mAddToDownloadCalledForSameSeqNumber = 0;
            mPrevSeqNumber = obj.mSeqNumber;
        }

        // The contains check and addFirst run as one step under the queue's lock; contains
        // compares with equals.
        synchronized (mM3u8Link.mSegmentDownloadQueue) {
            if (!obj.mIsDownloading && !mM3u8Link.mSegmentDownloadQueue.contains(obj)) {
                mM3u8Link.mSegmentDownloadQueue.addFirst(obj);
                return true;
            }
        }
        return false;
    }
    //------------------------------------------------------------------------------------------------------------------------------

}
