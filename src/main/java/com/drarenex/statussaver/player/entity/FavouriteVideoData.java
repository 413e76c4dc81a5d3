/*
 * Holds one favourite video entry: an id, a name, a thumbnail and a video address, the time it was
 * added and a subtitle path. Entries are built through the constructor or converted from a local
 * file by getFavItem, and they are read-only after that.
 */
package com.drarenex.statussaver.player.entity;

public class FavouriteVideoData {
    private int mId;
    private String mName;
    private String mThumbUrl;
    private String mUrl;
    private long mInsertedTime;
    private String mSubTitlePath;

    public FavouriteVideoData(int id,String name,String thumbUrl,String url,long insertedTime,String subTitleUrl){

        mId = id;
        mName = name;
        mThumbUrl = thumbUrl;
        mUrl = url;
        mInsertedTime = insertedTime;
        mSubTitlePath = subTitleUrl;

    }

    /**
     * The path serves three purposes: its hashCode becomes the id, and it is also used as both
     * thumbnail and url, while the insertion time is the current clock. Any exception, such as a
     * null path failing at hashCode, is swallowed and null is returned, so callers must check the
     * result.
     */
    public static FavouriteVideoData getFavItem(PhoneVideoFileData phoneVideoFileData){

        try {
            return new FavouriteVideoData(phoneVideoFileData.getPath().hashCode(),phoneVideoFileData.getName(),phoneVideoFileData.getPath(),phoneVideoFileData.getPath(),System.currentTimeMillis(),phoneVideoFileData.getSubTitlePath());
        }catch (Exception e){}

        return null;
    }

    public int getId(){
        return mId;
    }

    public String getName(){
        return mName;
    }

    public String getThumbUrl(){
        return mThumbUrl;
    }

    public String getUrl(){
        return mUrl;
    }

    public long getInsertedTime(){
        return mInsertedTime;
    }

    public String getSubTitlePath(){
        return mSubTitlePath;
    }
}
