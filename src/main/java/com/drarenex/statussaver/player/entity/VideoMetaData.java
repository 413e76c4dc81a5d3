/*
 * Immutable holder for five text descriptions of a video: duration, title, MIME type, dimension
 * and file size. They are set once in the constructor and read back through getters.
 */
package com.drarenex.statussaver.player.entity;

public class VideoMetaData {

    private final String mVideoDuration;
    private final String mTitle;
    private final String mMimeType;
    private final String mVideoDimension;
    private final String mFileSize;

    /**
     * Each value is stored exactly as passed, with no parsing or null check, so callers must
     * format the strings beforehand. A null argument comes back unchanged from its getter.
     */
    public VideoMetaData(String videoDuration, String title, String mimeType, String videoDimension, String fileSize) {
        this.mVideoDuration = videoDuration;
        this.mTitle = title;
        this.mMimeType = mimeType;
        this.mVideoDimension = videoDimension;
        this.mFileSize = fileSize;
    }

    public String getVideoDuration() {
        return mVideoDuration;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getVideoDimension() {
        return mVideoDimension;
    }

    public String getFileSize() {
        return mFileSize;
    }
}
