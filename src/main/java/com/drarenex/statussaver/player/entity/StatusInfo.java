/*
 * Describes one status media file: its folder, file name, whether it is a video or an image, its
 * modification time and whether it is downloaded. It also holds intent keys and type codes shared
 * with the screens. The relative time text is computed only when the time is set, so it doesn't
 * refresh as time passes.
 */
package com.drarenex.statussaver.player.entity;

import android.text.format.DateUtils;

import java.io.Serializable;

public class StatusInfo implements Serializable {
    public static final int VIDEO = 1;
    public static final int IMAGE = 2;

    public static final String IS_WHATS_APP_FILE = "iswhatsappfile";

    public static final String ALL_WATSAPP_STATUS = "allwhatsappstatus";
    public static final String ALL_WATSAPP_IMAGES = "whatsappimages";
    public static final String CLICKED_POSITION = "clickedpos";
    public static final String WHAT_TYPE_OF_MEDIA = "typeofmedia";
    public static final String IS_STATUS_CHANGED_INTENT_KEY = "statusinfochanged";
    public static final String INTENT_EXTRA_STATUS_VIEWED_STATE = "statusstate";
    public static final int TYPE_VIEWED_STATUS = 101;
    public static final int TYPE_DOWNLOAD_STATUS = 102;
    public static final int ACTIVITY_TYPE_EXCEEDED_DATA = 2;
    public static final int STATUS_VIEW = 1010;

    public final String mFileLocation;
    public final String mFolderPath;
    public final int mType;
    public CharSequence mUpdatedTime;
    public boolean mIsDownloded;
    public long mLastModified;

    public StatusInfo(String folderPath, String fileName, long lastModified, int type) {
        mFolderPath = folderPath;
        mFileLocation = fileName;
        mType = type;
        mLastModified = lastModified;
        // The relative text is computed against the current clock; when it reads exactly "0
        // minutes ago", it is replaced with "just now".
        mUpdatedTime = DateUtils.getRelativeTimeSpanString(lastModified);
        if (mUpdatedTime != null && mUpdatedTime.equals("0 minutes ago")) {
            mUpdatedTime = "just now";
        }
    }

    /**
     * Updates the time and recomputes the text by the same rule as the constructor.
     */
    public void setLastModified(long newDateTime) {
        mLastModified = newDateTime;
        mUpdatedTime = DateUtils.getRelativeTimeSpanString(newDateTime);
        if (mUpdatedTime != null && mUpdatedTime.equals("0 minutes ago")) {
            mUpdatedTime = "just now";
        }
    }

    public void setDownloaded(boolean downloaded) {
        mIsDownloded = downloaded;
    }


    /**
     * Identity rests only on the file name, compared ignoring case; folder, type and time are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        StatusInfo that = (StatusInfo) o;

        return mFileLocation.equalsIgnoreCase(that.mFileLocation);
    }

    /**
     * Hashes the file name as stored, without ignoring case.
     */
    @Override
    public int hashCode() {
        return mFileLocation.hashCode();
    }

}
