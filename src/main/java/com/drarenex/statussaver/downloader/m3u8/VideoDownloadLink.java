/*
 * Represents one detected stream video as a list of quality variants plus page and thumbnail
 * details, and serves both the embedded-video and size-data interfaces. An index set with
 * setSelection picks the current variant. The name, size and size text all read that one entry, so
 * changing the selection changes what each of those getters reports. Equality and hashing go by
 * the stream URL ignoring case, so a link matches a plain URL string or any other embedded video
 * with the same URL. Content type is fixed to video/mp4, and isM3u8Link always returns true.
 */
package com.drarenex.statussaver.downloader.m3u8;

import java.util.ArrayList;

public class VideoDownloadLink implements IEmbededVideo, IWebVideoSizeData
{

    private final String mUrl;
    private final String mWebpageUrl;
    /**
     * Quality variants, kept by reference as passed in; mSelectedQuaility indexes into this list,
     * so it must be non-null before any getter that reads the selection runs.
     */
    private ArrayList<M3u8Link> mM3u8LinkList;
    private ArrayList<StreamQualityInfo> mStreamQualityInfo;
    private String mSize;
    private String mDownloadLocation;
    private String mName;
    public boolean mIsShowDirectly;
    private boolean mIsDownloading;
    private String mThumbUrl;
    /**
     * Starts at 0, the first variant in the list.
     */
    private int mSelectedQuaility = 0;

    public VideoDownloadLink(ArrayList<M3u8Link> m3u8LinkList, ArrayList<StreamQualityInfo> streamQualityInfo,
                             String imageUrl,
                             String url, boolean isStreamVideo, String webPageUrl)
    {
        this.mM3u8LinkList = m3u8LinkList;
        this.mStreamQualityInfo = streamQualityInfo;
        this.mThumbUrl = imageUrl;
        this.mUrl = url;
        this.mIsShowDirectly = isStreamVideo;
        this.mIsDownloading = false;
        mWebpageUrl = webPageUrl;
    }

    @Override
    public void setIsDownloading(boolean isDownloading)
    {
    }

    public ArrayList<M3u8Link> getM3u8LinkList()
    {
        return mM3u8LinkList;
    }

    public ArrayList<StreamQualityInfo> getStreamQualityInfo()
    {
        return mStreamQualityInfo;
    }

    @Override
    public String getUrl()
    {
        return mUrl;
    }

    @Override
    public boolean isDownloading()
    {
        return mIsDownloading;
    }

    @Override
    public long getSize()
    {
        // An index outside the list makes ArrayList.get throw; a null entry reports size 0.
        M3u8Link selectedLink = mM3u8LinkList.get(mSelectedQuaility);
        if (selectedLink != null)
            return selectedLink.mTotalSize;

        return 0;
    }

    @Override
    public String getContentType()
    {
        return "video/mp4";
    }

    @Override
    public String getStrSize()
    {
        return mSize;
    }

    @Override
    public String getWebPageUrl()
    {
        return mWebpageUrl;
    }

    @Override
    public String getPageTitle()
    {
        return getName();
    }

    @Override
    public void setMediaInfo(IWebVideoSizeData videoMetaData)
    {
        //nothing to handle here
    }

    @Override
    public void setDownloadLocation(String downloadLocation)
    {
        this.mDownloadLocation = downloadLocation;
    }

    @Override
    public String getDownloadLocation()
    {
        return mDownloadLocation;
    }

    @Override
    public boolean isM3u8Link()
    {
        return true;
    }

    @Override
    public String getServerFileName()
    {
        return null;
    }

    @Override
    public String getName()
    {
        // Prefers the variant's display name, then its playlist file name; only a null list entry
        // yields the placeholder message.
        M3u8Link selectedLink = mM3u8LinkList.get(mSelectedQuaility);
        if (selectedLink != null)
        {
            if (selectedLink.mName != null)
                return selectedLink.mName;
            else
                return selectedLink.mM3u8FileName;
        }

        return "No Video found, please try refreshing page..";
    }

    @Override
    public String getSizeStr()
    {
        M3u8Link selectedLink = mM3u8LinkList.get(mSelectedQuaility);
        if (selectedLink != null)
            return selectedLink.mStrFileSize;

        return "";
    }

    public M3u8Link getSelectedLink()
    {
        return mM3u8LinkList.get(mSelectedQuaility);
    }

    public String getThumbUrl()
    {
        return mThumbUrl;
    }

    /**
     * Must stay within the list, since the getters use it directly; e.g. with three variants only
     * 0, 1 and 2 are valid.
     */
    public void setSelection(int selection)
    {
        mSelectedQuaility = selection;
    }

    public int getSelectedQuaility()
    {
        return mSelectedQuaility;
    }

    /**
     * Matches when the URLs are equal ignoring case, whether the argument is another link, a URL
     * string or any embedded video read through getUrl.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof VideoDownloadLink)
        {
            VideoDownloadLink item = (VideoDownloadLink) obj;

            if (mUrl != null && item.mUrl != null &&
                    mUrl.equalsIgnoreCase(item.mUrl))
                return true;
        }
        else if (obj instanceof String)
        {
            String itemStr = (String) obj;
            if (mUrl != null && mUrl.equalsIgnoreCase(itemStr))
            {
                return true;
            }
        }
        else if (obj instanceof IEmbededVideo)
        {
            IEmbededVideo item = (IEmbededVideo) obj;

            if (mUrl != null && item.getUrl() != null &&
                    mUrl.equalsIgnoreCase(item.getUrl()))
                return true;
        }

        // With no URL match, only the same instance is equal.
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        // Case-insensitive, as equals is.
        if (mUrl != null)
            return mUrl.toLowerCase().hashCode();

        return super.hashCode();
    }
}
