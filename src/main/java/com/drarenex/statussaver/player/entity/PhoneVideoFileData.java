/*
 * Describes one video file on the phone: its name, path, parent, subtitle path, size and
 * modification time. Serializable so it can be passed between screens. Renames are tracked by
 * recording the first old name and path, which equals uses to match copies from before and after a
 * rename.
 */
package com.drarenex.statussaver.player.entity;

import com.drarenex.statussaver.downloader.m3u8.M3u8Utility;

import java.io.Serializable;

public class PhoneVideoFileData implements Serializable {
    private String mName;
    private String mPath;
    private String mParent;
    private String mSubTitlePath;
    private long mSize;
    private String mSizeInStr;
    private long mLastModified;
    private String mOldName;
    private String mOldPath;


    public PhoneVideoFileData(String name, String path, String parent, String subTitlePath, long size, long lastModified){
        mName = name;
        mPath = path;
        mParent = parent;
        mSubTitlePath = subTitlePath;
        mSize = size;
        // The size text is computed once here; nothing else changes mSize, so the text stays in
        // step with it.
        mSizeInStr = M3u8Utility.formatBytes(size);
        mLastModified = lastModified;
    }

    public String getSizeInStr(){
        return mSizeInStr;
    }

    public long getSize(){
        return mSize;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public String getPath(){
        return mPath;
    }

    public void setPath(String path){
        mPath = path;
    }

    public String getName(){
        return mName;
    }

    public void setName(String name){
        mName = name;
    }

    public String getParent(){
        return mParent;
    }

    public String getSubTitlePath(){
        return mSubTitlePath;
    }

    public String getContentUri(){
        return null;
    }

    /**
     * Two items are equal when their paths match ignoring case, or when either one's old path
     * matches the other's current path. Otherwise this falls back to identity.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof PhoneVideoFileData){
            PhoneVideoFileData objData = (PhoneVideoFileData) obj;
            if(objData.mPath != null && mPath != null && objData.mPath.equalsIgnoreCase(mPath)){
                return true;
            }
            if(objData.mOldPath != null && mPath != null && objData.mOldPath.equalsIgnoreCase(mPath)){
                return true;
            }
            if(mOldPath != null && objData.mPath != null && mOldPath.equalsIgnoreCase(objData.mPath)){
                return true;
            }

        }
        return super.equals(obj);
    }

    /**
     * Only the first call is recorded and later calls are ignored, so after several renames the
     * old path is still the path from before the first one.
     */
    public void setOldName(String name) {
        if(mOldName == null){
            mOldName = name;
        }
    }

    public void setOldPath(String path) {
        if(mOldPath == null){
            mOldPath = path;
        }
    }
}
