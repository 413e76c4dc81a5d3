/*
 * Groups the videos of one folder: its name, the list of videos, a thumbnail path, a parent, a
 * modification time and a count with its display text such as "3 Videos". The constructor derives
 * the thumbnail, the parent and the count from the list. setVideoList later swaps the list and
 * recounts, but leaves the thumbnail unchanged.
 */
package com.drarenex.statussaver.player.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class VideoCollectionData implements Serializable {
    private String mThumbPath;
    private String mVideoFolderName;
    private ArrayList<PhoneVideoFileData> mVideoList;
    private int mNoOfVideos;
    private final long mLastModified;
    private String mParent;
    private String mNoOfVideosTxt;

    public VideoCollectionData(String videoFolderName, ArrayList<PhoneVideoFileData> videoList, long lastModified){
        mVideoFolderName = videoFolderName;
        mVideoList = videoList;
        // The thumbnail is the first non-null path, skipping null entries; it is null when the
        // list is null or has no path.
        mThumbPath = getFirstVideoPath(videoList);
        mLastModified = lastModified;
        setNoOfVideos();
    }

    /**
     * Returns the first non-null path.
     */
    private String getFirstVideoPath(ArrayList<PhoneVideoFileData> videoList) {
        if(videoList != null){
            for(int i=0 ; i < videoList.size(); i++){
                PhoneVideoFileData videoFileData = videoList.get(i);
                if(videoFileData != null && videoFileData.getPath() != null){
                    return videoFileData.getPath();
                }
            }
        }
        return null;
    }

    /**
     * The parent is taken from the first video, and only once; a null first element throws, which
     * is caught before the count is set.
     */
    public void setNoOfVideos(){
        try{
            if(mParent == null && mVideoList != null && mVideoList.size() > 0){
                mParent = mVideoList.get(0).getParent();
            }
            // An empty or null list leaves the count and text as they were: 0 and null on a new
            // object. For one video the text is "1 Video", for three it is "3 Videos".
            if(mVideoList != null && mVideoList.size() > 0) {
                mNoOfVideos = mVideoList.size();
                if (mNoOfVideos == 1) {
                    mNoOfVideosTxt = mNoOfVideos + " Video";
                } else {
                    mNoOfVideosTxt = mNoOfVideos + " Videos";
                }
            }
        }
        catch (Exception e){}
    }

    public long getLastModified() {
        return mLastModified;
    }

    public int getNoOfVideos(){
        return mNoOfVideos;
    }

    public ArrayList<PhoneVideoFileData> getVideoList(){
        return mVideoList;
    }

    /**
     * A null list is ignored. Otherwise the list is recounted, and setNoOfVideos then leaves the
     * parent as it was when it was already set.
     */
    public void setVideoList(ArrayList<PhoneVideoFileData> videoList){
        if(videoList != null) {
            mVideoList = videoList;
            getNoOfVideosTxt(true);
            setNoOfVideos();
        }
    }

    /**
     * With true, the count is recomputed from the list, giving "0 Videos" for an empty list. With
     * false, it is computed only when no text exists yet and a list is present.
     */
    public String getNoOfVideosTxt(boolean updateAndGet) {

        if(updateAndGet || mNoOfVideosTxt == null && mVideoList != null){
            mNoOfVideos = mVideoList.size();
            if(mNoOfVideos == 1){
                mNoOfVideosTxt = mNoOfVideos + " Video";
            }
            else {
                mNoOfVideosTxt = mNoOfVideos + " Videos";
            }
        }

        return mNoOfVideosTxt;
    }

    public String getVideoFolderName(){
        return mVideoFolderName;
    }

    public String getParent(){
        return mParent;
    }

    public String getThumbPath(){
        return mThumbPath;
    }

    /**
     * Equal when the folder names match and, if both parents are known, the parents match too;
     * when either parent is null the name alone decides. Exceptions are swallowed and the method
     * then falls back to identity.
     */
    @Override
    public boolean equals(Object obj) {
        try{
            if(obj instanceof VideoCollectionData){
                VideoCollectionData objData = (VideoCollectionData) obj;
                if(objData.getVideoFolderName() != null && objData.getVideoFolderName().equals(mVideoFolderName)){
                    if(objData.getParent() != null && mParent != null){
                        return objData.getParent().equals(mParent);
                    }
                    return true;
                }
            }
        }catch (Exception e){}
        return super.equals(obj);
    }
}
