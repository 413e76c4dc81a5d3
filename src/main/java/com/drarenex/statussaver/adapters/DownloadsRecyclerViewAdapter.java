/*
 * Binds download entries to rows that show name, status, size, progress, time left and a video
 * thumbnail. Each bound row registers its ViewHolder as the entry's progress listener, and
 * onViewRecycled removes it again; progress updates are posted through mListener and then re-run
 * setDownloadDataToHolder. Row taps and the popup menu send resume, pause, delete, share,
 * information and redownload to the entry, to mListener or to a dialog. setData drops finished
 * entries whose file no longer exists before taking over the list. onItemDeleted removes an entry
 * and tells mListener and the fragment. mListener is also cast to Context, Activity and
 * MainBottomBarActivity, so it is expected to be the hosting activity.
 */
package com.drarenex.statussaver.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.MainBottomBarActivity;
import com.drarenex.statussaver.R;
import com.drarenex.statussaver.cache.VideoThumbUtility;
import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;
import com.drarenex.statussaver.downloader.listeners.IDownloadProgressListener;
import com.drarenex.statussaver.fragment.VideoDownloadListFragment;
import com.drarenex.statussaver.share.ShareAsyncTask;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.views.IVVideoThumbView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays {@link IDownloadFileData} download items.
 */
public class DownloadsRecyclerViewAdapter extends RecyclerView.Adapter<DownloadsRecyclerViewAdapter.ViewHolder> {

    /**
     * Replaced by setData and edited in place by onItemDeleted; when it is null the adapter
     * reports zero items.
     */
    private List<IDownloadFileData> mDownloadFileDataList;
    /**
     * Receives row taps and deletions, and also serves as the Context for dialogs, ContentResolver
     * access and sharing.
     */
    private final VideoDownloadListFragment.OnListFragmentInteractionListener mListener;
    /**
     * May be null; when present it is handed the remaining list after each deletion.
     */
    private final VideoDownloadListFragment mVideoDownloadListFragment;

    public DownloadsRecyclerViewAdapter(List<IDownloadFileData> items,
                                        VideoDownloadListFragment.OnListFragmentInteractionListener listener,
                                        VideoDownloadListFragment videoDownloadListFragment) {
        mDownloadFileDataList = items;
        mListener = listener;
        mVideoDownloadListFragment = videoDownloadListFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_view_item_downloaded_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final IDownloadFileData downloadFileInfo = mDownloadFileDataList.get(position);
        // A null entry returns before any binding, so the holder gets no progress listener and its
        // mItem stays as it was.
        if (downloadFileInfo == null){
            return;
        }

        // Registering the holder lets each progress update repaint this row; the pairing is undone
        // in onViewRecycled.
        downloadFileInfo.setProgressListener(holder);
        holder.mItem = downloadFileInfo;

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {

                    // The true flag marks a row tap, while the information menu item sends false
                    // for the same entry.
                    mListener.onListFragmentInteraction(holder.mItem, true);
                }
            }
        });

        setDownloadDataToHolder(holder, downloadFileInfo);
    }

    @Override
    public int getItemCount() {

        return mDownloadFileDataList == null ? 0 : mDownloadFileDataList.size();
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Unregistering before reuse stops the old entry's progress from repainting a holder that
        // now shows a different entry.
        if (holder.mItem != null){
            holder.mItem.removeProgressListener(holder);
        }

        holder.mItem = null;
        super.onViewRecycled(holder);
    }

    /**
     * One row, which also acts as the entry's progress listener, the click listener for the
     * more-options button, and the handler for its popup menu.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements IDownloadProgressListener,
            View.OnClickListener, PopupMenu.OnMenuItemClickListener {

        final View mView;
        /**
         * The entry currently bound to this row, or null after recycling.
         */
        public IDownloadFileData mItem;
        private final TextView mItemPercentView;
        private final TextView mItemNameView;
        private final TextView mItemSizeView;
        private final ProgressBar mItemProgressBar;
        private final View mPopUpButton;
        private final TextView mItemStrStatus;
        private final TextView mItemTimeLeftView;
        private final IVVideoThumbView mVideoThumbImage;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mItemPercentView = view.findViewById(R.id.txt_download_percent);
            mItemNameView = view.findViewById(R.id.txt_video_file_name);
            mItemSizeView = view.findViewById(R.id.txt_video_file_size);
            mItemProgressBar = view.findViewById(R.id.item_progressbar);
            mPopUpButton = view.findViewById(R.id.iv_action_more_options);
            mItemStrStatus = view.findViewById(R.id.txt_download_status);
            mItemTimeLeftView = view.findViewById(R.id.txt_time_left_to_complete);
            mPopUpButton.setOnClickListener(this);
            mVideoThumbImage = view.findViewById(R.id.iv_preview_video);

        }

        @Override
        public void onDownloadProgress() {
            if (mListener != null){
                mListener.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setDownloadDataToHolder(ViewHolder.this, mItem);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Captured once, so every branch acts on the entry that was bound when the menu item
            // was picked.
            final IDownloadFileData fileInfo = mItem;
            switch (item.getItemId()) {
                case R.id.action_resume_download:
                    // The service follows the resumed download too (finish, pause, notifications),
                    // also when it was restored paused and never started by the service
                    if (mListener instanceof MainBottomBarActivity && ((MainBottomBarActivity) mListener).getDownloadService() != null) {
                        fileInfo.setDownloadStateListner(((MainBottomBarActivity) mListener).getDownloadService());
                    }
                    // Resumes the entry after the optional service hookup above.
                    fileInfo.startDownload();
                    return true;

                case R.id.action_pause_download:
                    fileInfo.setPauseDownloadFromUI();
                    return true;

                case R.id.action_delete_download:
                    showDeleteConfirmDialog(fileInfo);
                    return true;
                case R.id.action_share_download:
                    shareDownloadFile(fileInfo);
                    return true;
                case R.id.action_information:
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(fileInfo, false);
                    }
                    // Unlike the other actions, this one ends with break, so the method returns
                    // false.
                    break;
                case R.id.action_redownload:
                    showRedownloadDialog(fileInfo);
                    return true;

            }
            return false;
        }

        /**
         * Builds a confirm dialog with a checkbox for also deleting the file; the deletion itself
         * runs when the positive button is pressed.
         */
        private void showDeleteConfirmDialog(final IDownloadFileData inItem) {
            Context context = (Context) mListener;
            View dialogLayout = LayoutInflater.from(context).inflate(R.layout.
                    dialog_layout_delete_downloaded_file, null);

            final CheckBox deleteFileCheckBox = dialogLayout.findViewById(R.id.check_box_confirm_delete);

            new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setTitle("Confirm")
                    .setMessage("Do you really want to delete download info?")
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {

                                boolean error = false;
                                final IDownloadFileData item = inItem;

                                // Files are removed when the box is ticked or the download is
                                // unfinished. Example: a finished entry with the box unticked only
                                // loses its list entry, and no file is touched.
                                if (deleteFileCheckBox.isChecked() || !item.isIsFinished()){
                                    try {

                                        //Valid scenario where we delete download info with deleting file.
                                        String dl = item.getDirectLink();
                                        // The direct link path is tried before location plus file
                                        // name, and the gallery is refreshed only when the delete
                                        // succeeds.
                                        if (dl != null){
                                            File deleteFile = new File(dl);
                                            if (deleteFile.exists()){
                                                boolean delete = deleteFile.delete();
                                                if (delete){
                                                    Utility.refreshGallery(new String[]{deleteFile.getAbsolutePath()});
                                                }
                                            }
                                        }else {
                                            File deleteFile = new File(item.getLocation() + "/" + item.getFileName());
                                            if (deleteFile.exists()){
                                                boolean delete = deleteFile.delete();
                                                if (delete){
                                                    Utility.refreshGallery(new String[]{deleteFile.getAbsolutePath()});
                                                }
                                            }
                                        }
                                    }catch (Exception ignored){}

                                    // On API 30 and above a failed MediaStore delete is handed to
                                    // mListener.deleteMediaInSharedStorage with this adapter.
                                    // error is set only if that call returns normally, and it
                                    // keeps onItemDeleted from running here.
                                    if (Utility.isApiLevel30AndAbove() && item.getMediaStoreUri() != null){
                                        ContentResolver contentResolver = null;

                                        try {
                                            contentResolver = ((Context) mListener).getContentResolver();
                                        }catch (Exception ignored){

                                        }

                                        boolean deleteUri = Utility.deleteUri(contentResolver, Uri.parse(item.getMediaStoreUri()));
                                        if (!deleteUri){
                                            try {
                                                mListener.deleteMediaInSharedStorage(item, getThis());
                                                error = true;
                                            }catch (Exception ignored){

                                            }
                                        }
                                    }else if (Utility.isApiLevel29AndAbove()
                                            && item.getMediaStoreUri() != null){
                                        ContentResolver contentResolver = null;

                                        try {
                                            contentResolver = ((Context) mListener).getContentResolver();
                                        }catch (Exception ignored){

                                        }

                                        Utility.deleteUri(contentResolver, Uri.parse(item.getMediaStoreUri()));
                                    }
                                }

                                // Reached also when the entry has no files to delete, so the list
                                // entry always goes unless error was set.
                                if (!error){
                                    onItemDeleted(item);
                                }
                            }catch (Exception ignored){}
                        }
                    })
                    .setView(dialogLayout)
                    .setNegativeButton(android.R.string.no, null)
                    .show();

        }

        @Override
        public void onClick(View view) {

            showPopUp(view, this);
        }

        /**
         * The resume item is made visible for stopped, errored or WAITING entries and the pause
         * item for other unfinished ones. These are the only visibility changes made here, so
         * finished or null entries show both items as the menu resource defines them.
         */
        private void showPopUp(View view, ViewHolder holder){

            if (holder != null) {
                PopupMenu popup = new PopupMenu(view.getContext(), holder.mPopUpButton);
                //Inflating the Popup using xml file
                popup.inflate(R.menu.download_popup_option);
                Menu popUpMenu = popup.getMenu();

                MenuItem startDownloadItem = popUpMenu.findItem(R.id.action_resume_download);
                MenuItem pauseDownloadItem = popUpMenu.findItem(R.id.action_pause_download);

                IDownloadFileData downloadFileInfo = holder.mItem;
                if (downloadFileInfo != null && !downloadFileInfo.isIsFinished()){
                    if (downloadFileInfo.ismIsStopped() || downloadFileInfo.ismError()
                            || (downloadFileInfo.getStrStatus() != null &&
                            downloadFileInfo.getStrStatus()
                                    .equalsIgnoreCase(IDownloadFileData.WAITING))) {
                        if (startDownloadItem != null) {
                            startDownloadItem.setVisible(true);
                        }
                    } else if (pauseDownloadItem != null) {
                        pauseDownloadItem.setVisible(true);
                    }
                }

                popup.setOnMenuItemClickListener(this);

                popup.show();
            }

        }
    }

    /**
     * Repaints every field of a row from the entry; it is called on bind and from posted progress
     * updates.
     */
    private void setDownloadDataToHolder(ViewHolder holder, IDownloadFileData downloadFileInfo){

        Utility.setText(holder.mItemNameView, downloadFileInfo.getFileName());

        // The progress bar is visible only while getUIProgressStr is non-null, and its visibility
        // is changed only when it differs from the current state.
        if (downloadFileInfo.getUIProgressStr() != null){
            //show
            if (holder.mItemProgressBar.getVisibility() == View.GONE){
                holder.mItemProgressBar.setVisibility(View.VISIBLE);
            }
        }else {
            //hide
            if (holder.mItemProgressBar.getVisibility() == View.VISIBLE){
                holder.mItemProgressBar.setVisibility(View.GONE);
            }
        }

        holder.mItemProgressBar.setProgress(downloadFileInfo.getMiProgress());
        Utility.setTextWithVisibility(holder.mItemPercentView, downloadFileInfo.getUIProgressStr());

        Utility.setText(holder.mItemStrStatus, downloadFileInfo.getStrStatus());
        Utility.setText(holder.mItemSizeView, downloadFileInfo.getSizeInfoDisplay());
        Utility.setTextWithVisibility(holder.mItemTimeLeftView, downloadFileInfo.getStrTimeLeft());

        int progress = downloadFileInfo.getMiProgress();

        try {
            // A thumbnail source is set only past 20 percent, tried in this order: MediaStore URI,
            // direct link, then location plus file name. Example: at 15 percent the url is set to
            // null before the same getImage call.
            if (progress > 20){

                if (downloadFileInfo.getMediaStoreUri() != null){
                    holder.mVideoThumbImage.setmUri(Uri.parse(downloadFileInfo.getMediaStoreUri()));
                    holder.mVideoThumbImage.setVisibility(View.GONE);
                    VideoThumbUtility.getImage(holder.mVideoThumbImage);
                }else if (downloadFileInfo.getDirectLink() != null){
                    holder.mVideoThumbImage.setmUrl(downloadFileInfo.getDirectLink());
                    holder.mVideoThumbImage.setVisibility(View.GONE);
                    VideoThumbUtility.getImage(holder.mVideoThumbImage);
                }else {
                    holder.mVideoThumbImage.setmUrl(downloadFileInfo.getLocation() + "/" +
                            downloadFileInfo.getFileName());
                    holder.mVideoThumbImage.setVisibility(View.GONE);
                    VideoThumbUtility.getImage(holder.mVideoThumbImage);
                }
            }else {
                holder.mVideoThumbImage.setmUrl(null);
                holder.mVideoThumbImage.setVisibility(View.GONE);
                VideoThumbUtility.getImage(holder.mVideoThumbImage);
            }
        }catch (Exception ignored){

        }

    }

    /**
     * A null list is ignored. Lists of 200 or more entries are taken without checks; smaller lists
     * have finished, fully progressed entries with no MediaStore URI checked for their file.
     */
    public void setData(ArrayList<IDownloadFileData> downloadFileDataArrayList){
        if (downloadFileDataArrayList != null) {
            try {
                if (downloadFileDataArrayList.size() < 200) {
                    for (int i = 0; i < downloadFileDataArrayList.size(); i++) {
                        IDownloadFileData dwInfo = downloadFileDataArrayList.get(i);
                        if (dwInfo.isIsFinished() && dwInfo.getMiProgress() == 100
                                && dwInfo.getMediaStoreUri() == null) {
                            String directLink = dwInfo.getDirectLink();

                            if (directLink != null) {
                                File file = new File(directLink);
                                if (!file.exists()) {
                                    //delete
                                    downloadFileDataArrayList.remove(dwInfo);
                                    i--;
                                    continue;
                                }
                            } else {

                                String filePath = dwInfo.getLocation() + "/" + dwInfo.getFileName();
                                File file = new File(filePath);

                                // The same pruning applies when the file is located by location
                                // plus name, with the same index step back.
                                if (!file.exists()) {
                                    downloadFileDataArrayList.remove(dwInfo);
                                    i--;
                                }
                            }
                        }
                    }
                }

                // The caller's list object becomes the adapter's list, so the pruning above also
                // shows up in the caller's list.
                mDownloadFileDataList = downloadFileDataArrayList;
                notifyDataSetChanged();
            }catch (Exception ignored){}
        }
    }

    private void shareDownloadFile(IDownloadFileData downloadFileData) {

        Activity context = (Activity) mListener;
        // The file is shared from where it is kept, as delete and the thumbnail find it: the
        // MediaStore row, else the direct link, else location plus file name.
        File file = new File(downloadFileData.getDirectLink() != null ? downloadFileData.getDirectLink()
                : downloadFileData.getLocation() + "/" + downloadFileData.getFileName());
        ArrayList<Uri> mVideoUris = new ArrayList<Uri>();

        Uri fileUri = downloadFileData.getMediaStoreUri() != null ? Uri.parse(downloadFileData.getMediaStoreUri())
                : FileProvider.getUriForFile(context, context.getApplicationContext()
                .getPackageName() + ".provider", file);
        mVideoUris.add(fileUri);

        new ShareAsyncTask(context, mVideoUris)
                .execute("*/*");
    }

    /**
     * The entry is found by indexOf, which relies on equals. setDeleted and
     * mListener.onItemDeleted run even when the entry is not in the list.
     */
    public void onItemDeleted(IDownloadFileData downloadFileData) {
        List<IDownloadFileData> list = mDownloadFileDataList;
        int index = list.indexOf(downloadFileData);
        if (index > -1 && index < list.size()) {
            list.remove(index);
            notifyItemRemoved(index);
        }

        downloadFileData.setDeleted();

        mListener.onItemDeleted(downloadFileData);

        if (mVideoDownloadListFragment != null){
            // The fragment gets the list after the removal.
            mVideoDownloadListFragment.handleProgress(list);
        }
    }

    /**
     * The web page URL is preferred over the download URL; nothing happens unless mListener is a
     * MainBottomBarActivity.
     */
    private void showRedownloadDialog(IDownloadFileData downloadFileData) {

        if (mListener instanceof MainBottomBarActivity){
            String url = downloadFileData.getWebPageUrl() != null ?
                    downloadFileData.getWebPageUrl() : downloadFileData.getUrl();

            ((MainBottomBarActivity)mListener).showDownloadDialog(url);

        }
    }

    /**
     * Lets code inside ViewHolder pass the adapter itself, since this there refers to the holder.
     */
    private DownloadsRecyclerViewAdapter getThis(){
        return this;
    }
}
