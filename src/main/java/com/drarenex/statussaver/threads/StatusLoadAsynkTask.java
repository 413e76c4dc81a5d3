/*
 * Walks the device's media directories in the background to find WhatsApp status folders, then
 * publishes the statuses found and the saved statuses to a view model. The first status folder
 * found under the main or business WhatsApp folder is read at once and sent through
 * publishProgress, so the UI can show it early. Every other matching folder is queued and read
 * after the walk. onPostExecute then publishes the full sorted list. When loading was requested,
 * the flag set in the constructor is cleared on the first progress update and again on completion.
 */
package com.drarenex.statussaver.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.player.entity.StatusData;
import com.drarenex.statussaver.player.entity.StatusInfo;
import com.drarenex.statussaver.utils.MediaUtility;
import com.drarenex.statussaver.utils.StatusViewModelData;
import com.drarenex.statussaver.utils.StatusViewedSorter;
import com.drarenex.statussaver.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Stack;

public class StatusLoadAsynkTask extends AsyncTask<Void, Void, StatusData> {

    private ArrayList<StatusInfo> mSavedStatusData;
    private final StatusViewModelData mModel;
    private String mStatusFolderName;
    private String mWhatsAppMainFolderName;
    private String mWhatsAppMainBuisnessFolderName;
    private Context mContext;
    private final boolean mIsLoadingReq;
    private ArrayList<StatusInfo>[] values;
    private ArrayList<StatusInfo> mPartialData;

    public StatusLoadAsynkTask(Context context, StatusViewModelData model, boolean isLoadingReq) {
        mModel = model;
        mContext = context;
        mIsLoadingReq = isLoadingReq;
        mStatusFolderName = DownloaderConfigInfo.getStatusFolderName();
        mWhatsAppMainFolderName = DownloaderConfigInfo.getWhatsAppMainFolderName();
        mWhatsAppMainBuisnessFolderName = DownloaderConfigInfo.getWhatsAppBuisnessMainFolderName();
        if(mIsLoadingReq)
        mModel.setLoading(true);
    }

    /**
     * Runs on the main thread after publishProgress; mPartialData then holds only the first
     * folder's entries, which stand in the model until onPostExecute sends the full list.
     */
    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        mModel.setWhatsAppStatus(mPartialData);
        mModel.setSavedStatus(mSavedStatusData);
        if(mIsLoadingReq)
        mModel.setLoading(false);
    }

    @Override
    protected StatusData doInBackground(Void... params) {

        mSavedStatusData = MediaUtility.getAllSavedStatus(mContext);
        ArrayList<File> outerFolderFiles = new ArrayList<>();
        ArrayList<File> pathRoots = new ArrayList<>();
        ArrayList<StatusInfo> allStatus = new ArrayList<>();
        for (String root : Utility.getMediaDirectories(mContext)) {
            File file = new File(root);
            if (file.exists()) {
                pathRoots.add(file);
            }
        }

        Stack<File> fileLeaves = new Stack<>();
        fileLeaves.addAll(pathRoots);
        HashSet<String> pathsSeen = new HashSet<>();
        while (!fileLeaves.isEmpty()) {
            // Taking from the bottom while pushing on top makes the Stack behave as a queue, so
            // directories are visited level by level.
            File node = fileLeaves.firstElement();
            fileLeaves.remove(0);
            String absolutePath = node.getAbsolutePath();
            // Kernel and device pseudo-filesystems are skipped.
            if (absolutePath.startsWith("/proc/") || absolutePath.startsWith("/sys/") || absolutePath.startsWith("/dev/")) {
                continue;
            }
            String path = absolutePath;
            // The canonical path resolves symbolic links, so a directory reached twice or through
            // a link loop is visited once; if resolving fails, the absolute path is used as the
            // key.
            try {
                path = node.getCanonicalPath();
            } catch (IOException ignored) {
            }
            if (pathsSeen.contains(path)) {
                continue;
            }
            pathsSeen.add(path);
            MediaUtility.StatusFiles files = new MediaUtility.StatusFiles();

            try {
                // listFiles returns null for non-directories and unreadable nodes, which are then
                // passed over.
                File[] contents = node.listFiles(files);
                if (contents != null) {
                    for (File child : contents) {
                        if (child.isDirectory()) {
                            // Every subdirectory is queued, status folders included, so their
                            // subfolders are searched too.
                            fileLeaves.push(child);
                            String pathCheck = child.getPath();
                            // A directory counts as a status folder when its lower-cased path
                            // contains the configured folder name.
                            if (pathCheck.toLowerCase().contains(mStatusFolderName)){
                                // Once any status has been collected, later matches are deferred
                                // to the second pass instead of being published early.
                                if(allStatus.isEmpty()) {
                                    if (pathCheck.contains(mWhatsAppMainFolderName) || pathCheck.contains(mWhatsAppMainBuisnessFolderName)) {
                                        ArrayList<StatusInfo> tempStatus = MediaUtility.handleStatusFolder(child, mSavedStatusData);
                                        if (tempStatus != null && !tempStatus.isEmpty()) {
                                            allStatus.addAll(tempStatus);
                                            // onProgressUpdate reads this field on the main
                                            // thread, so it must be set before publishProgress.
                                            mPartialData = tempStatus;
                                            publishProgress();
                                        }
                                    } else {
                                        outerFolderFiles.add(child);
                                    }
                                }else{
                                    outerFolderFiles.add(child);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        try {
            // Deferred folders are read in the order the walk found them and appended after the
            // early batch; the sort then orders everything together.
            for (File folder : outerFolderFiles) {
                ArrayList<StatusInfo> tempStatus = MediaUtility.handleStatusFolder(folder, mSavedStatusData);
                if (tempStatus != null) {
                    allStatus.addAll(tempStatus);
                }
            }
            Collections.sort(allStatus, new StatusViewedSorter());
        } catch (Exception e) {
            // keep whatever was collected so far
        }
        return new StatusData(mSavedStatusData, allStatus);
    }

    @Override
    protected void onPostExecute(StatusData data) {
        super.onPostExecute(data);
        if (data.mAllStatus != null) {
            mModel.setWhatsAppStatus(data.mAllStatus);
        }
        // A null saved list (no save folder yet) is published too, so the saved tab shows its
        // empty state.
        mModel.setSavedStatus(data.mSavedStatus);
        // Dropping the context stops the finished task from holding on to it.
        mContext = null;
        if(mIsLoadingReq)
        mModel.setLoading(false);
    }
}
