/*
 * Collects the phone's videos, or its video folders, on a background thread for the one listener
 * its constructor was given. run() passes this object to MediaUtility as the partial-result
 * callback, so onVideoObtained may receive intermediate lists during the scan. Those lists are
 * throttled, sorted and forwarded with the partial flag true. The finished scan is then delivered
 * with the flag false.
 */
package com.drarenex.statussaver.threads;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.comparator.VideoFileComparator;
import com.drarenex.statussaver.fragment.IVideosInPhoneListener;
import com.drarenex.statussaver.listeners.IPartialVideoList;
import com.drarenex.statussaver.listeners.IVideoDirectoryListener;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.VideoCollectionData;
import com.drarenex.statussaver.utils.MediaUtility;

import java.util.ArrayList;
import java.util.Collections;

public class PhoneVideoMineThread extends Thread implements IPartialVideoList {
    private IVideosInPhoneListener mIVideosInPhoneListener;
    private IVideoDirectoryListener mIVideoDirectoryListener;
    private boolean mIsCachePresent;
    /**
     * Time in milliseconds of the last forwarded partial update; starting at 0 lets the first
     * intermediate list through.
     */
    long prevTime = 0;
    private boolean mIsHiddenVideo;

    public PhoneVideoMineThread(IVideosInPhoneListener listener, boolean isCachePresent) {
        mIVideosInPhoneListener = listener;
        mIsCachePresent = isCachePresent;
    }

    public PhoneVideoMineThread( boolean isHiddenVideo, IVideoDirectoryListener listener, boolean isCachePresent) {
        mIVideoDirectoryListener = listener;
        mIsCachePresent = isCachePresent;
        mIsHiddenVideo = isHiddenVideo;
    }

    @Override
    public void run() {


        // Each constructor sets only one listener, so at most one of these blocks runs.
        if (mIVideoDirectoryListener != null) {
            ArrayList<VideoCollectionData> data = MediaUtility.getMediaFolders(StatusViewerApplication.getContext(), this);
            mIVideoDirectoryListener.setDirectoryData(data, false);
        }
        if (mIVideosInPhoneListener != null) {
            ArrayList<PhoneVideoFileData> datas = MediaUtility.getVideoFiles(StatusViewerApplication.getContext(), this);
            mIVideosInPhoneListener.onPhoneVideoList(datas, false);
        }
    }

    @Override
    public boolean onVideoObtained(ArrayList<PhoneVideoFileData> data) {
        long currentTime = System.currentTimeMillis();
        // With no listener there is nobody to notify and false is returned; otherwise true is
        // returned even when the list is skipped.
        if (mIVideoDirectoryListener == null && mIVideosInPhoneListener == null) {
            return false;
        }
        // Forwards at most one intermediate list per 500 ms, and none when a cache exists: with
        // prevTime at 1000, a call at 1400 is skipped since 1500 < 1400 fails, while a call at
        // 1600 passes and sets prevTime to 1600.
        if (!mIsCachePresent && prevTime + 500 < currentTime) {
            prevTime = currentTime;
            if (data != null) {

                // The sort is in place, so the list the scanner passed in is reordered too.
                Collections.sort(data, new VideoFileComparator());
                if (mIVideosInPhoneListener != null) {
                    mIVideosInPhoneListener.onPhoneVideoList(data, true);
                }
                if (mIVideoDirectoryListener != null) {
                    // Folders are rebuilt from the partial file list rather than queried again.
                    ArrayList<VideoCollectionData> res = MediaUtility.getVideoFolders(data);
                    mIVideoDirectoryListener.setDirectoryData(res, true);
                }
            }

        }

        return true;
    }
}
