/*
 * Holds one app update prompt read from a JSON object. The constructor is private, so
 * parseUpdateData is the only way to create one, and all fields are final.
 */
package com.drarenex.statussaver.config.entity;

import org.json.JSONObject;

public class AppBuildInfo {

    public final String mTitle;
    public final String mDescription;
    public final String mPositiveBtnLabel;
    public final int mUpdateVersion;
    public final String mAppInstallUrl;
    public final boolean mIsCancellable;
    public final String mAppVersionName;


    private AppBuildInfo(String appInstallUrl, String title, String description, String positiveBtnLabel, int updateVersion, String appVersionName, boolean isCancellable) {
        mUpdateVersion = updateVersion;
        mAppInstallUrl = appInstallUrl;
        mTitle = title;
        mDescription = description;
        mIsCancellable = isCancellable;
        mPositiveBtnLabel = positiveBtnLabel;
        mAppVersionName = appVersionName;
    }

    public static AppBuildInfo parseUpdateData(JSONObject updateObject) {
        try {
            // Keys v, vn and vu are required. If any is missing or has the wrong type, the getter
            // throws, the catch swallows it, and the method returns null.
            int updateVersion = updateObject.getInt("v");
            String appUpdateVersionName = updateObject.getString("vn");
            String appInstallUrl = updateObject.getString("vu");
            String title = updateObject.has("vt") ? updateObject.getString("vt") : "Please update app.";
            String description = updateObject.has("vd") ? updateObject.getString("vd") : "We recommend to update the app to properly download video.";
            // Only the presence of "ve" counts, not its value. For example, "ve": false still
            // makes the prompt cancellable.
            boolean isCancellable = updateObject.has("ve");
            String positiveBtnLabel = updateObject.has("pbtnlabel") ? updateObject.getString("pbtnlabel") : "Install Update";
            return new AppBuildInfo(appInstallUrl, title, description, positiveBtnLabel, updateVersion, appUpdateVersionName, isCancellable);
        } catch (Exception e) {
        }
        // Reached only when parsing failed, so callers must handle null.
        return null;
    }
}
