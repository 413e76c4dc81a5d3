/*
 * Describes one advertisement and builds it from a JSON object with short keys. parse fills each
 * missing key with a default: -1 for type, screen and height, null for the strings, and false for
 * the M3U flag. parse returns null when the input is null or when any value fails to read, such as
 * a non-numeric "ty".
 */
package com.drarenex.statussaver.ads;

import org.json.JSONObject;

public class AdvertisementInfo {

    public int adType;
    public String imgUrl;
    public String linkUrl;
    public String adtitle;
    public String desc;
    /**
     * Short JSON key names that parse reads.
     */
    private static final String AD_INFO_TYPE = "ty";
    private static final String AD_INFO_WHICH_SCREEN = "ws";
    private static final String AD_INFO_IS_M3U8_ITEM = "ism3u";

    private static final String AD_INFO_IMG_URL = "iurl";
    private static final String AD_INFO_LINK_URL = "lurl";
    private static final String AD_INFO_TITLE = "ti";
    private static final String AD_INFO_DESC = "des";
    private static final String AD_INFO_HEIGHT = "ahi";

    public boolean isM3UFile;
    public int whichScreen;
    /**
     * Unlike the other public fields, the height cannot be changed after construction.
     */
    final public float adInfoHeight;

    /**
     * Values intended for adType; parse copies the number without checking it.
     */
    public static final int TYPE_IMAGE = 0x1;
    public static final int TYPE_TEXT = 0x2;

    public AdvertisementInfo(final int adType, final String imgUrl, final String linkUrl, final String title, final String desc,
                             final boolean isM3U, final int whichScreen, final float adInfoHeight) {
        this.adType = adType;
        this.imgUrl = imgUrl;
        this.adtitle = title;
        this.desc = desc;
        this.isM3UFile = isM3U;
        this.whichScreen = whichScreen;
        this.adInfoHeight = adInfoHeight;
        this.linkUrl = linkUrl;
    }

    public static AdvertisementInfo parse(JSONObject adInfo) {
        if (adInfo != null) {
            try {
                int type = (adInfo.has(AD_INFO_TYPE)) ? adInfo.getInt(AD_INFO_TYPE) : -1;
                String imgUrl = (adInfo.has(AD_INFO_IMG_URL)) ? adInfo.getString(AD_INFO_IMG_URL) : null;
                String linkUrl = (adInfo.has(AD_INFO_LINK_URL)) ? adInfo.getString(AD_INFO_LINK_URL) : null;
                String adTitle = (adInfo.has(AD_INFO_TITLE)) ? adInfo.getString(AD_INFO_TITLE) : null;
                String desc = (adInfo.has(AD_INFO_DESC)) ? adInfo.getString(AD_INFO_DESC) : null;
                // The flag is true only when the value is exactly 1, so 0 or 2 both give false.
                boolean isM3UFile = (adInfo.has(AD_INFO_IS_M3U8_ITEM)) ? adInfo.getInt(AD_INFO_IS_M3U8_ITEM) == 1 : false;
                int whichScreen = (adInfo.has(AD_INFO_WHICH_SCREEN)) ? adInfo.getInt(AD_INFO_WHICH_SCREEN) : -1;
                // The JSON number is read as a double and narrowed to a float.
                float adInfoHeight = (adInfo.has(AD_INFO_HEIGHT)) ? (float) adInfo.getDouble(AD_INFO_HEIGHT) : (float) -1;

                return new AdvertisementInfo(type, imgUrl, linkUrl, adTitle, desc, isM3UFile, whichScreen, adInfoHeight);
            } catch (Exception exp) {

            }
        }
        return null;
    }
}
