/*
 * Inspects a download URL on its own thread and either starts a background download for it or
 * reports why it cannot. run calls handleDownload, and when the failure message mentions cleartext
 * HTTP it switches the scheme to https and tries once more. handleDownload follows up to five
 * redirects and hands HTML pages back through onHtmlLink. Otherwise it probes with a Range
 * request: a 206 reply splits the file into blocks for a multi-threaded download, while any other
 * reply, or a small or unknown length, goes through downloadFileInSingleThread.
 * setDownloadListener must be called before start, because both download paths call
 * startBGDownloadService on that listener.
 */
package com.drarenex.statussaver.threads;

import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.downloader.entity.DownloadFileBlock;
import com.drarenex.statussaver.downloader.entity.DownloadFileData;
import com.drarenex.statussaver.downloader.listeners.IDownloadServiceStartListener;
import com.drarenex.statussaver.downloader.listeners.IDownloadStartListener;
import com.drarenex.statussaver.downloader.m3u8.M3u8Utility;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

public class InitDownloadThread extends Thread {
    public static final String REFERER = "Referer";
    /**
     * Used for both the connect and the read timeout, in milliseconds, giving 60 seconds.
     */
    public static final int CONNECT_TIMEOUT = 60000;
    private String mUrl;
    private String mFileName;
    private String mLocation;
    /**
     * Receives HTML links, errors and start notices; the service listener below is the one that
     * starts the actual download.
     */
    private IDownloadStartListener mHtmlDownloadListener;
    private IDownloadServiceStartListener mDownloadListener;
    private final int mNoOfThreads;
    private final boolean mIsHideFile;
    private final String mWebPageUrl;


    public InitDownloadThread(String url, String fileName, String location,
                              String webPageUrl, IDownloadStartListener htmlDownloadListener,
                              int noOfThreads, boolean isHideFile) {
        this.mLocation = location;
        this.mFileName = fileName;
        this.mUrl = url;
        this.mHtmlDownloadListener = htmlDownloadListener;
        this.mNoOfThreads = noOfThreads;
        this.mIsHideFile = isHideFile;
        mWebPageUrl = webPageUrl;
    }

    public void run() {
        try {
            handleDownload();
        } catch (IOException e) {
            if (isClearTextError(e)) {
                mUrl = mUrl.replaceFirst("http", "https");
                try {
                    handleDownload();
                } catch (IOException e1) {
                    if (mHtmlDownloadListener != null) {
                        mHtmlDownloadListener.onDownloadError(mUrl, e.getMessage());
                    }
                } catch (Exception e1) {
                    if (mHtmlDownloadListener != null) {
                        mHtmlDownloadListener.onDownloadError(mUrl, null);
                    }
                }
            } else {
                if (mHtmlDownloadListener != null) {
                    mHtmlDownloadListener.onDownloadError(mUrl, e.getMessage());
                }
            }
        } catch (Exception e) {
            if (mHtmlDownloadListener != null) {
                mHtmlDownloadListener.onDownloadError(mUrl, null);
            }
        }
        // Both listeners are cleared when run ends, so the finished thread keeps no reference to
        // them.
        mHtmlDownloadListener = null;
        mDownloadListener = null;
    }

    private boolean isClearTextError(IOException e) {
        // Matches the cleartext-traffic message by substring, ignoring case; a null message never
        // counts.
        return e.getMessage() != null && e.getMessage().toLowerCase().contains("cleartext http");
    }

    private void handleDownload() throws IOException {

        URL url = new URL(mUrl);
        HttpURLConnection mHttpURLConnection = null;
        String contentType = null;
        long fileLength=0;
        mHttpURLConnection = (HttpURLConnection) url.openConnection();
        if (mWebPageUrl != null) {
            mHttpURLConnection.setRequestProperty(REFERER, mWebPageUrl);
        }
        // -1 is passed as the default value, and handleDownload treats -1 as an unknown length.
        fileLength = LiveVideoPlayerUrlUtility.parseLong(mHttpURLConnection.getHeaderField("content-length"), -1);
        mHttpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
        mHttpURLConnection.setReadTimeout(CONNECT_TIMEOUT);
        int responseCode = mHttpURLConnection.getResponseCode();

        // check HTTP response header for redirection
        String redirectUrl = null;
        // Only the 3xx codes listed here count as redirects. Any other non-200 code leaves
        // redirectUrl null, and handling continues with the first response's length and type.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            boolean isRedirect = (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                    || responseCode == 307
                    || responseCode == 308);
            if (isRedirect) {
                // get redirect url from "location" header field
                redirectUrl = mHttpURLConnection.getHeaderField("Location");
            }
        }
        contentType = mHttpURLConnection.getContentType();
        mHttpURLConnection.disconnect();

        //if redirected, follow each new url, at most five times
        if (redirectUrl != null) {
            int count = 0;
            do {
                mUrl = redirectUrl;
                url = new URL(mUrl);
                mHttpURLConnection = (HttpURLConnection) url.openConnection();
                if (mWebPageUrl != null) {
                    mHttpURLConnection.setRequestProperty(REFERER, mWebPageUrl);
                }
                fileLength = LiveVideoPlayerUrlUtility.parseLong(mHttpURLConnection.getHeaderField("content-length"), -1);
                mHttpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
                mHttpURLConnection.setReadTimeout(CONNECT_TIMEOUT);
                contentType = mHttpURLConnection.getContentType();
                responseCode = mHttpURLConnection.getResponseCode();
                redirectUrl = mHttpURLConnection.getHeaderField("Location");
                count++;

            } while ((responseCode != HttpURLConnection.HTTP_OK) && redirectUrl != null && count < 5);
        }

        // An HTML reply is a web page rather than a file, so the listener receives the URL to load
        // instead and no download starts.
        if (contentType != null && contentType.contains("text/html")) {
            if (mHtmlDownloadListener != null) {
                mHtmlDownloadListener.onHtmlLink(mUrl);
                mHtmlDownloadListener = null;
                mDownloadListener = null;
            }
        } else if (fileLength <= 10) {
            if (fileLength > 0) {
                downloadFileInSingleThread(fileLength, contentType);
            } else {
                // A zero length, any negative length other than -1, or an unknown length with no
                // content type is reported as an error. An unknown length (-1) with a content type
                // still downloads on a single thread.
                if (contentType == null || contentType.isEmpty() || fileLength != -1) {
                    mHtmlDownloadListener.onDownloadError(mUrl, null);
                    mHtmlDownloadListener = null;
                    mDownloadListener = null;
                    return;
                } else {
                    downloadFileInSingleThread(fileLength, contentType);
                }
            }

        } else {
            HttpURLConnection partialDataHttpURLConnection = (HttpURLConnection) url.openConnection();
            if (mWebPageUrl != null) {
                partialDataHttpURLConnection.setRequestProperty(REFERER, mWebPageUrl);
            }
            // Requests only the final bytes, to learn whether the server honours ranges; for a
            // 1000-byte file the header is bytes=990-1000.
            partialDataHttpURLConnection.setRequestProperty("Range",
                    "bytes=" + (fileLength - 10) + "-" + fileLength);
            responseCode = partialDataHttpURLConnection.getResponseCode();
            // A 206 reply means ranges work, so the file can be split across mNoOfThreads workers;
            // any other code falls back to a single thread.
            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                LinkedList<DownloadFileBlock> blockList = new LinkedList<>();
                long blocks = NetworkUtility.getBlockCount(fileLength);
                // On API 29 and above the file is first written to a temp Videos folder; below
                // that, the folder is chosen from the content type.
                if (Utility.isApiLevel29AndAbove()) {
                    mLocation = UserPreferedSettingsInfo.getApi29TempDownloadLocation().getAbsolutePath() + "/Videos";
                    // The returned name replaces mFileName, and that name is the one reported to
                    // onBgDownloadStarted.
                    mFileName = NetworkUtility.createNewRandomAccessFile(mLocation, mFileName, fileLength, true, mUrl, contentType, mIsHideFile);
                } else {
                    mLocation = Utility.getLocationForContentType(contentType, mLocation);
                    mFileName = NetworkUtility.createNewRandomAccessFile(mLocation, mFileName, fileLength, true, mUrl, contentType, mIsHideFile);
                }
                // split the file into 512 KiB blocks
                for (int i = 0; i < blocks; i++) {
                    long start = (long) i * NetworkUtility.BLOCK_SIZE;
                    long end;
                    if (i < blocks - 1) {
                        end = start + NetworkUtility.BLOCK_SIZE - 1;
                    } else {
                        end = fileLength - 1;
                    }
                    blockList.add(new DownloadFileBlock(i, start, end));
                }
                DownloadFileData downloadFileData = new DownloadFileData(blockList, mUrl, mLocation, mFileName, contentType, mWebPageUrl,
                        mNoOfThreads, fileLength, false);
                downloadFileData.setNoOfBytes(M3u8Utility.formatBytes(fileLength));
                // The download record is stored first, and then the same object is passed to the
                // service.
                NetworkUtility.storeObjectInDB(downloadFileData);
                mDownloadListener.startBGDownloadService(downloadFileData);
                if (mHtmlDownloadListener != null) {
                    mHtmlDownloadListener.onBgDownloadStarted(mUrl, mFileName);
                }
            } else {
                downloadFileInSingleThread(fileLength, contentType);
            }

        }
    }

    /**
     * Builds a record with an empty block list, one thread and the final flag set to true, then
     * starts the service with it. Any exception here is caught and dropped, so the listener hears
     * neither a start nor an error.
     */
    private void downloadFileInSingleThread(long fileLength, String contentType) {
        try {
            LinkedList<DownloadFileBlock> blockList = new LinkedList<>();
            // On API 29 and above the dialog's location is MediaStore's relative path, so the file
            // is written to the temp folder, as in the ranged path, and moved into MediaStore
            if (Utility.isApiLevel29AndAbove()) {
                mLocation = UserPreferedSettingsInfo.getApi29TempDownloadLocation().getAbsolutePath() + "/Videos";
            }
            // Unlike the ranged path, no content type is passed when the file is created.
            mFileName = NetworkUtility.createNewRandomAccessFile(mLocation, mFileName, fileLength, true, mUrl, null, mIsHideFile);
            DownloadFileData downloadFileData = new DownloadFileData(blockList, mUrl, mLocation, mFileName, contentType, mWebPageUrl, 1,
                    fileLength, true);
            NetworkUtility.storeObjectInDB(downloadFileData);
            mDownloadListener.startBGDownloadService(downloadFileData);
            if (mHtmlDownloadListener != null) {
                mHtmlDownloadListener.onBgDownloadStarted(mUrl, mFileName);
            }
            mDownloadListener = null;
        } catch (Exception e) {
        }
    }

    /**
     * Must be set before start(); run clears it when the thread finishes.
     */
    public void setDownloadListener(IDownloadServiceStartListener listener) {
        mDownloadListener = listener;
    }
}
