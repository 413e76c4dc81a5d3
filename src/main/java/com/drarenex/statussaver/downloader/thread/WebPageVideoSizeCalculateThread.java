/*
 * Probes each video link found on a page, one at a time, for its size and type. m3u8 links go
 * through PlaylistObj.allLinks and other links through Utility.getMediaMetaInfo. Results go into
 * the shared mMediaMetaInfo map keyed by URL and to the listener, and the adapter row with the
 * same URL is updated, replaced or removed on the UI thread. addDownloadItem feeds more links into
 * the same queue, and stopDownload ends the loop after the current link. After the loop the
 * listener is told, the adapter is refreshed and references are dropped.
 */
package com.drarenex.statussaver.downloader.thread;

import com.drarenex.statussaver.adapters.WebPageVideoAdapter;
import com.drarenex.statussaver.browser.listener.WebPageVideoSizeCalculateListener;
import com.drarenex.statussaver.downloader.entity.WebpageVideoSizeData;
import com.drarenex.statussaver.downloader.m3u8.IEmbededVideo;
import com.drarenex.statussaver.downloader.m3u8.IWebVideoSizeData;
import com.drarenex.statussaver.downloader.m3u8.NonProperM3u8Link;
import com.drarenex.statussaver.downloader.m3u8.NonVideoFile;
import com.drarenex.statussaver.downloader.m3u8.PlaylistObj;
import com.drarenex.statussaver.downloader.m3u8.VideoDownloadLink;
import com.drarenex.statussaver.utils.Utility;

import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebPageVideoSizeCalculateThread extends Thread
{
    /**
     * Passed to both probes as the page the links came from.
     */
    public final String mPageUrl;
    /**
     * Set once run has left the loop; after that, links added through addDownloadItem are not
     * processed by this thread.
     */
    public boolean mOutOfWhile;

    /**
     * Work queue consumed from the front by run and appended to by addDownloadItem, both under
     * this object's monitor.
     */
    private ArrayList<IEmbededVideo> mDownloadUrlList;
    private final ArrayList<IEmbededVideo> mStoredUrlData;
    private HashMap<String, IWebVideoSizeData> mMediaMetaInfo;
    private WebPageVideoAdapter mEmbedVideoAdapter;
    private WebPageVideoSizeCalculateListener mSizeListener;
    private boolean mStopped;

    public WebPageVideoSizeCalculateThread(String pageUrl, WebPageVideoAdapter embedVideoAdapter, ArrayList<IEmbededVideo> downloadUrlList, ArrayList<IEmbededVideo> storedUrlData,
                                           HashMap<String, IWebVideoSizeData> mediaMetaInfo, WebPageVideoSizeCalculateListener sizeListener)
    {
        mDownloadUrlList = downloadUrlList;
        mMediaMetaInfo = mediaMetaInfo;
        mEmbedVideoAdapter = embedVideoAdapter;
        mSizeListener = sizeListener;
        mStoredUrlData = storedUrlData;
        mPageUrl = pageUrl;
    }

    @Override
    public void run()
    {
        while (!mDownloadUrlList.isEmpty() && !mStopped)
        {
            WebpageVideoSizeData size = null;
            VideoDownloadLink videoDownloadLink = null;
            IEmbededVideo videoDownloadData = null;
            try
            {
                synchronized (this) {
                    // Removal holds the same monitor as the synchronized addDownloadItem, so
                    // adding and taking links do not interleave.
                    videoDownloadData = mDownloadUrlList.remove(0);
                }

                String url = videoDownloadData.getUrl();
                // A link counts as a playlist if its URL contains ".m3u8" or it is flagged as one;
                // its page URL, when non-empty, is sent as the Referer.
                if (url.contains(".m3u8") || videoDownloadData.isM3u8Link())
                {
                    Map<String, String> map = new HashMap<>();
                    if (videoDownloadData.getWebPageUrl() != null && !videoDownloadData.getWebPageUrl().isEmpty())
                        map.put("Referer", videoDownloadData.getWebPageUrl());

                    ArrayList<String> urlDatas = new ArrayList<>();
                    String fileName = videoDownloadData.getName();

                    videoDownloadLink = PlaylistObj.allLinks(new URL(url), map, urlDatas, fileName, mPageUrl);
                }
                else
                {
                    size = Utility.getMediaMetaInfo(url, mPageUrl);
                }

                // The two branches are exclusive, so at most one of size and videoDownloadLink is
                // set. A playlist result is kept only when it has an m3u8 link list.
                if (size != null)
                {
                    mMediaMetaInfo.put(videoDownloadData.getUrl(), size);
                    mSizeListener.onSizeData(videoDownloadData, size);
                }

                if (videoDownloadLink != null && videoDownloadLink.getM3u8LinkList() != null)
                {
                    mMediaMetaInfo.put(videoDownloadData.getUrl(), videoDownloadLink);
                    mSizeListener.onSizeData(videoDownloadData, videoDownloadLink);
                }

                // Rows are changed only while the adapter has observers. For a direct-media result
                // only the first row with the URL is handled, because of the break; for a playlist
                // result every matching row is.
                if (mEmbedVideoAdapter.hasObservers())
                {
                    List<IEmbededVideo> videoInfoPresent = mEmbedVideoAdapter.getVideoInfoPresentInPages();
                    if (videoInfoPresent != null)
                    {
                        for (int index = 0; index < videoInfoPresent.size(); index++)
                        {
                            IEmbededVideo iEmbededVideo = videoInfoPresent.get(index);
                            if (iEmbededVideo.getUrl() != null && iEmbededVideo.getUrl().equals(videoDownloadData.getUrl()))
                            {
                                if (size != null)
                                {
                                    // A probe with no content type and no positive size is treated
                                    // as not a video and the row is removed; size 0 with a content
                                    // type keeps the row.
                                    if (size.getContentType() == null && size.getSize() <= 0)
                                    {
                                        String removedUrl = iEmbededVideo.getUrl();
                                        int finalIndex = index;
                                        // The row index is captured now and passed with the URL,
                                        // since the change runs later on the UI thread.
                                        mSizeListener.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The end-of-run runnable clears this field, so a
                                                // later-running runnable does nothing.
                                                if (mEmbedVideoAdapter != null)
                                                    mEmbedVideoAdapter.removeItem(finalIndex, removedUrl);
                                            }
                                        });
                                    }
                                    else
                                    {
                                        iEmbededVideo.setMediaInfo(size);
                                        int finalIndex1 = index;
                                        mSizeListener.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (mEmbedVideoAdapter != null)
                                                    mEmbedVideoAdapter.notifyItemChanged(finalIndex1);
                                            }
                                        });
                                    }
                                    break;
                                }
                                else if (videoDownloadLink != null)
                                {
                                    // A playlist with a positive total size replaces the row's
                                    // entry with the playlist result; otherwise the row is
                                    // removed.
                                    if (videoDownloadLink.getSize() > 0)
                                    {
                                        int finalIndex2 = index;
                                        VideoDownloadLink finalVideoDownloadLink = videoDownloadLink;
                                        mSizeListener.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (mEmbedVideoAdapter != null)
                                                {
                                                    videoInfoPresent.set(finalIndex2, finalVideoDownloadLink);
                                                    mEmbedVideoAdapter.notifyItemChanged(finalIndex2);
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        String removedUrl = iEmbededVideo.getUrl();
                                        int finalIndex = index;
                                        mSizeListener.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (mEmbedVideoAdapter != null)
                                                    mEmbedVideoAdapter.removeItem(finalIndex, removedUrl);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Connection failures and malformed playlists are recorded as NonVideoFile, so the
                // URL is known not to be a video. Other exceptions leave the map unchanged, and in
                // every case the first matching row is removed.
                if (e instanceof ConnectException || e instanceof NonProperM3u8Link)
                {
                    NonVideoFile nonVideoFile = new NonVideoFile();
                    mMediaMetaInfo.put(videoDownloadData.getUrl(), nonVideoFile);
                    mSizeListener.onSizeData(videoDownloadData, nonVideoFile);
                }
                int pos = -1;
                if (mEmbedVideoAdapter.hasObservers())
                {
                    List<IEmbededVideo> videoInfoPresent = mEmbedVideoAdapter.getVideoInfoPresentInPages();
                    if (videoInfoPresent != null)
                    {
                        for (int index = 0; index < videoInfoPresent.size(); index++)
                        {
                            IEmbededVideo iEmbededVideo = videoInfoPresent.get(index);
                            if (iEmbededVideo.getUrl() != null && iEmbededVideo.getUrl().equals(videoDownloadData.getUrl()))
                            {
                                pos = index;
                                break;
                            }
                        }
                    }
                }
                if (pos > -1)
                {
                    String url = videoDownloadData.getUrl();
                    int finalIndex = pos;
                    mSizeListener.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mEmbedVideoAdapter != null)
                                mEmbedVideoAdapter.removeItem(finalIndex, url);
                        }
                    });
                }
            }
        }
        // Set before the listener is told, so the listener already sees the thread as done.
        mOutOfWhile = true;
        try
        {
            // The listener gets mStopped to tell a stop apart from a queue that ran empty.
            mSizeListener.onMetaDataDownloadFinished(mStopped);
            if (mEmbedVideoAdapter.hasObservers())
            {
                // The adapter and listener fields are cleared on the UI thread after the refresh,
                // and only when the adapter has observers; otherwise they stay set.
                mSizeListener.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mEmbedVideoAdapter.notifyDataSetChanged();
                        mEmbedVideoAdapter = null;
                        mSizeListener = null;
                    }
                });
            }

            // Only this thread's references are dropped; the map object still belongs to whoever
            // passed it in.
            mDownloadUrlList = null;
            mMediaMetaInfo = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null list is ignored. After a stop, this clears the stop flag and replaces the queue
     * contents, keeping the existing list object when there is one. Otherwise it appends only
     * links not already queued, judged by equals: a queue of [A, B] given [B, C] becomes [A, B,
     * C].
     */
    public synchronized void addDownloadItem(ArrayList<IEmbededVideo> urlList)
    {
        if (urlList == null)
            return;

        if (mStopped)
        {
            mStopped = false;

            if (mDownloadUrlList != null)
            {
                mDownloadUrlList.clear();
                mDownloadUrlList.addAll(urlList);
            }
            else
            {
                mDownloadUrlList = urlList;
            }
        }
        else
        {
            if (mDownloadUrlList != null)
            {
                for (int index = 0; index < urlList.size(); index++)
                {
                    IEmbededVideo iEmbededVideo = urlList.get(index);
                    if (!mDownloadUrlList.contains(iEmbededVideo))
                        mDownloadUrlList.add(iEmbededVideo);
                }
            }
        }
    }

    /**
     * Takes effect at the next loop check; the link being probed is finished first.
     */
    public void stopDownload()
    {
        mStopped = true;
    }
}
