/*
 * Helpers for multi-select actions on a RecyclerView of statuses, where each selection key is used
 * as a position in the status list. Sharing turns each status's folder path plus file name into a
 * FileProvider content URI and hands the URIs to ShareAsyncTask. Saving copies a status into
 * UserPreferedSettingsInfo.DEFAULT_WHATS_APP_IMAGE under its own file name, and the batch delete
 * removes that copy again. The batch paths update the downloaded flag and pass the changed paths
 * to Utility.refreshGallery, while the single-file deletes ask MediaScannerConnection to rescan.
 */
package com.drarenex.statussaver.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.selection.Selection;
import androidx.recyclerview.selection.SelectionTracker;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.adapters.StatusViewedRecyclerViewAdapter;
import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.player.entity.StatusInfo;
import com.drarenex.statussaver.share.ShareAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UiUtils {
    /**
     * Selects keys 0 to n-1 for the adapter's n statuses. An exception stops the loop partway
     * through, but the adapter is still redrawn in full afterwards.
     */
    public static void selectAllItem(StatusViewedRecyclerViewAdapter adapter, SelectionTracker<Long> selectionTracker) {
        try {
            int index = 0;
            for (StatusInfo i : adapter.getAllStatus()) {
                selectionTracker.select((long) index);
                index++;
            }
        } catch (Exception e) {

        }
        adapter.notifyDataSetChanged();
    }

    public static void shareStatusFile(Context context, ArrayList<StatusInfo> list, SelectionTracker<Long> selectionTracker) {
        final ArrayList<Uri> pathUri = new ArrayList<Uri>();
        Selection<Long> selection = selectionTracker.getSelection();

        // Each key is cast to int and used as an index into list, so every selected key must be a
        // valid position in that list.
        for (Long curItem : selection) {
            StatusInfo curStatus = list.get(curItem.intValue());
            File f = new File(curStatus.mFolderPath + "/" + curStatus.mFileLocation);
            // The authority is the application package name plus ".provider". getUriForFile throws
            // IllegalArgumentException for a file outside the provider's configured paths.
            Uri path = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", f);
            pathUri.add(path);
        }

        // context is cast to Activity, so callers must pass an Activity or the cast throws.
        new ShareAsyncTask((Activity) context, pathUri).execute("*/*");
    }

    /**
     * Single-status form of the share above, using the same path and authority rules.
     */
    public static void shareStatusFile(Context context, StatusInfo curStatus) {
        final ArrayList<Uri> pathUri = new ArrayList<Uri>();
        File f = new File(curStatus.mFolderPath + "/" + curStatus.mFileLocation);
        Uri path = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", f);
        pathUri.add(path);

        new ShareAsyncTask((Activity) context, pathUri).execute("*/*");
    }

    /**
     * For each selected position, deletes the saved copy in the save directory, found by file
     * name, and removes the row from the adapter. It then clears the downloaded flag on the
     * matching statuses held by the view model.
     */
    public static void deleteStatusFiles(Activity activity, StatusViewedRecyclerViewAdapter adapter, SelectionTracker<Long> selectionTracker, StatusViewModelData statusViewModelData) {
        Selection<Long> selection = selectionTracker.getSelection();
        // Sized for the whole selection. Slots after count stay null for deletes that fail.
        String[] deletedPaths = new String[selection.size()];

        int count = 0;
        List<Long> tempSelectedList = new ArrayList<>();
        for (Long item : selection) {
            tempSelectedList.add(item);
        }

        // remove from the highest position down so earlier removals don't shift later indexes
        Collections.sort(tempSelectedList);
        // For example, the selection {5, 2, 7} is visited in the order 7, 5, 2.
        Collections.reverse(tempSelectedList);

        ArrayList<StatusInfo> statusInfoList = adapter.getAllStatus();
        ArrayList<StatusInfo> removedStatusInfoList = new ArrayList<>();
        for (Long item : tempSelectedList) {
            int index = item.intValue();
            StatusInfo currentStatus = statusInfoList.get(index);
            try {
                // Creates the save directory if it is missing. A file that is not there simply
                // makes delete return false.
                File fl = new File(UserPreferedSettingsInfo.DEFAULT_WHATS_APP_IMAGE);
                if (!fl.exists()) {
                    fl.mkdirs();
                }
                fl = new File(UserPreferedSettingsInfo.DEFAULT_WHATS_APP_IMAGE + "/" + currentStatus.mFileLocation);
                boolean result = fl.delete();
                // Only a successful delete records its path, removes the row and counts it. A
                // failed item stays in the list.
                if (result) {
                    deletedPaths[count] = fl.getAbsolutePath();
                    adapter.removedItemAt(index);
                    adapter.notifyItemRemoved(index);
                    count++;
                    removedStatusInfoList.add(currentStatus);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The selection is cleared once, after all removals.
        selectionTracker.clearSelection();

        MutableLiveData<ArrayList<StatusInfo>> allStatusesHolder = statusViewModelData.getStatusViewList();
        if (allStatusesHolder != null) {
            ArrayList<StatusInfo> allstatuses = allStatusesHolder.getValue();
            if (allstatuses != null && !allstatuses.isEmpty() && !removedStatusInfoList.isEmpty()) {
                for (StatusInfo i : removedStatusInfoList) {
                    // Matching uses StatusInfo equality, and the flag is reset on the view model's
                    // own instance rather than on the adapter's object.
                    if (allstatuses.contains(i)) {
                        int index = allstatuses.indexOf(i);
                        if (index > -1) {
                            StatusInfo statusInfo = allstatuses.get(index);
                            statusInfo.setDownloaded(false);
                        }
                    }
                }
            }
        }
        // The array can end in null slots for deletes that failed.
        Utility.refreshGallery(deletedPaths);
    }


    /**
     * Selection keys index into list. With a null statusViewModelData the status is still flagged
     * as downloaded, but nothing is saved through the view model.
     */
    public static void downloadItem(Activity activity, ArrayList<StatusInfo> list, Selection<Long> selection, StatusViewModelData statusViewModelData) {
        int count = 0;
        // Slots past count stay null when copies fail.
        String[] savedPaths = new String[selection.size()];
        for (Long item : selection) {
            StatusInfo currentStatus = list.get(item.intValue());
            // saveCurStatus returns null when the copy fails; that status is skipped.
            File downloadedStatus = saveCurStatus(currentStatus);
            if (downloadedStatus == null) {
                continue;
            }
            savedPaths[count] = downloadedStatus.getAbsolutePath();
            count++;
            currentStatus.setDownloaded(true);
            if (statusViewModelData != null) {
                // Records the timestamp of the new copy, not of the source file.
                currentStatus.setLastModified(downloadedStatus.lastModified());
                statusViewModelData.saveStatus(currentStatus);
            }
        }
        // A single save uses the string resource; more than one names the count, e.g. 3 items give
        // "Saved 3 statuses..."; nothing saved shows no toast.
        if (count > 1) {
            Toast.makeText(activity, "Saved " + count + " statuses to gallery, View saved status in 'Saved Tab'", Toast.LENGTH_LONG).show();
        } else if (count == 1) {
            Toast.makeText(activity, R.string.status_saved_to_gallery, Toast.LENGTH_LONG).show();
        }
        Utility.refreshGallery(savedPaths);
    }

    /**
     * Copies mFolderPath/mFileLocation to the same file name in the save directory, creating the
     * directory first if needed. Returns the destination on success, or null only on IOException;
     * other exceptions propagate to the caller.
     */
    public static File saveCurStatus(StatusInfo status) {
        String sourcePath = status.mFolderPath + "/" + status.mFileLocation;
        try {
            File fl = new File(UserPreferedSettingsInfo.DEFAULT_WHATS_APP_IMAGE);
            if (!fl.exists()) {
                fl.mkdirs();
            }
            fl = new File(UserPreferedSettingsInfo.DEFAULT_WHATS_APP_IMAGE + "/" + status.mFileLocation);
            Utility.copyFileToLocation(new File(sourcePath), fl);
            return fl;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes one status's copy from the save directory. Returns true only if File.delete
     * succeeded, and in that case asks the media scanner to rescan the removed path. Any exception
     * is logged and leaves the result false.
     */
    public static boolean deleteStatusFiles(Context context, StatusInfo status) {
        boolean result = false;
        try {
            File fl = new File(UserPreferedSettingsInfo.DEFAULT_WHATS_APP_IMAGE);
            if (!fl.exists()) {
                fl.mkdirs();
            }
            fl = new File(UserPreferedSettingsInfo.DEFAULT_WHATS_APP_IMAGE + "/" + status.mFileLocation);
            result = fl.delete();
            if (result) {
                MediaScannerConnection.scanFile(context, new String[]{fl.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            // The scan result is ignored.
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as the delete above, but it removes the original file in the status's own mFolderPath
     * and creates that folder first if it is absent.
     */
    public static boolean deleteWhatsAppFiles(Context context, StatusInfo status) {
        boolean result = false;
        try {
            String location = status.mFolderPath;
            File fl = new File(location);
            if (!fl.exists()) {
                fl.mkdirs();
            }
            fl = new File(location + "/" + status.mFileLocation);
            result = fl.delete();
            if (result) {
                MediaScannerConnection.scanFile(context, new String[]{fl.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
