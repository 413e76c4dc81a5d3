/*
 * Shows video folders as rows with a thumbnail, folder name and video count, and forwards row taps
 * to the listener. The folder list is stored as given by setMediaFolderData, without notifying.
 * Each row's overflow menu can open the folder, play all its videos, or delete them all after a
 * confirmation dialog. updateMediaFolder patches a folder row in place after its files were
 * removed or renamed. The listener is also cast to Context for the dialog and the player start.
 */
package com.drarenex.statussaver.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.cache.VideoThumbUtility;
import com.drarenex.statussaver.fragment.VideoCollectionListFragment;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.VideoCollectionData;
import com.drarenex.statussaver.utils.StartActivityUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.views.IVVideoThumbView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link VideoCollectionData} and makes a call to the
 * specified {@link VideoCollectionListFragment.OnListFragmentInteractionListener}.
 */
public class VideoCollectionAdapter extends RecyclerView.Adapter<VideoCollectionAdapter.ViewHolder> {

    /**
     * The listener is cast to Context in onMenuItemClick and showConfirmDialogToDelete, so it must
     * be a Context for play-all and delete to work.
     */
    private final VideoCollectionListFragment.OnListFragmentInteractionListener mListener;
    /**
     * Null until setMediaFolderData; the row count is then 0.
     */
    private List<VideoCollectionData> mMediaDirectoryList;

    public VideoCollectionAdapter(VideoCollectionListFragment.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.player_video_in_media_collection_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (mMediaDirectoryList != null) {
            VideoCollectionData curItem = mMediaDirectoryList.get(position);
            // The holder keeps its folder so that taps and menu actions use whatever the row shows
            // at the time of the click.
            holder.mCurDirectory = curItem;
            if (curItem != null) {
                Utility.setTextWithVisibility(holder.mTVVideoCount, curItem.getNoOfVideosTxt(false));
                Utility.setTextWithVisibility(holder.mTVDirectoryName, curItem.getVideoFolderName());
                holder.mIVVideoPreview.setmUrl(curItem.getThumbPath());
                VideoThumbUtility.getImage(holder.mIVVideoPreview);
                holder.mIVMoreOptions.setOnClickListener(holder);
            }
        }
        // The tap listener is set even when the item is null, and it reads mCurDirectory only when
        // clicked.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(holder.mCurDirectory);
            }
        });

    }

    @Override
    public int getItemCount() {
        if (mMediaDirectoryList != null) {
            return mMediaDirectoryList.size();
        }
        return 0;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        try {
            holder.mCurDirectory = null;
            if (holder.mIVVideoPreview != null) {
                holder.mIVVideoPreview.setImageBitmap(null);
            }
        } catch (Exception ex) {
        }
        super.onViewRecycled(holder);
    }

    private void onItemClick(VideoCollectionData inDirectoryObj) {
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onListFragmentInteraction(inDirectoryObj);
        }
    }

    /**
     * No notify call is made here, so the caller must refresh the list.
     */
    public void setMediaFolderData(ArrayList<VideoCollectionData> mediaData) {
        mMediaDirectoryList = mediaData;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
            , PopupMenu.OnMenuItemClickListener {
        private final TextView mTVDirectoryName;
        private final TextView mTVVideoCount;
        private final IVVideoThumbView mIVVideoPreview;
        private final View mPopupAnchor;
        private final ImageView mIVMoreOptions;
        private final View mView;
        private VideoCollectionData mCurDirectory;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIVVideoPreview = view.findViewById(R.id.iv_preview_video);
            mTVDirectoryName = view.findViewById(R.id.txt_video_file_name);
            mTVVideoCount = view.findViewById(R.id.txt_no_of_video);
            mIVMoreOptions = view.findViewById(R.id.iv_action_more_options);
            mPopupAnchor = view.findViewById(R.id.iv_more_options_anchor);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_open_directory) {
                onItemClick(mCurDirectory);
            } else if (itemId == R.id.action_play_all_videos) {
                // Starts the player on the folder's first video, at index 0, with the whole folder
                // passed along.
                StartActivityUtility.startPlayerActivity((Context) mListener, mCurDirectory.getVideoList().get(0), 0, mCurDirectory);
            } else if (itemId == R.id.action_delete_download) {
                showConfirmDialogToDelete(mCurDirectory);
            }
            // Returning false in every case reports the menu click as not consumed.
            return false;
        }

        private void showDirectoryPopupOptions(View inView) {
            // The popup is anchored to a separate anchor view, not to the tapped button.
            PopupMenu popup = new PopupMenu(inView.getContext(), mPopupAnchor);
            popup.inflate(R.menu.player_directory_popup_options);
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.iv_action_more_options) {
                showDirectoryPopupOptions(v);
            }
        }

    }

    public void updateMediaFolder(VideoCollectionData inItem, ArrayList<PhoneVideoFileData> inRemovedItems, ArrayList<PhoneVideoFileData> inUpdatedItems) {

        // The folder is found with indexOf, so matching follows VideoCollectionData.equals; if no
        // folder matches, nothing changes.
        int index = mMediaDirectoryList.indexOf(inItem);
        if (index > -1) {
            VideoCollectionData prevItem = mMediaDirectoryList.get(index);
            ArrayList<PhoneVideoFileData> videoList = prevItem.getVideoList();
            if (inRemovedItems != null) {
                for (int i = 0; i < inRemovedItems.size(); i++) {
                    PhoneVideoFileData item = inRemovedItems.get(i);
                    // Removed files are taken out of the folder's own list in place. For example,
                    // removing 1 of 3 videos redraws the row with a count of 2; removing all 3
                    // removes the row.
                    videoList.remove(item);
                }
                if (videoList.isEmpty()) {
                    mMediaDirectoryList.remove(prevItem);
                    notifyItemRemoved(index);
                } else {
                    // Called with true before the row is redrawn with its new count.
                    prevItem.getNoOfVideosTxt(true);
                    mMediaDirectoryList.set(index, prevItem);
                    notifyItemChanged(index);
                }
            }
            // Skipped once the folder is empty, since its row may already be gone.
            if (inUpdatedItems != null && !inUpdatedItems.isEmpty() && !videoList.isEmpty()) {
                for (int loop = 0; loop < inUpdatedItems.size(); loop++) {
                    PhoneVideoFileData updateItem = inUpdatedItems.get(loop);
                    int videoIndex = videoList.indexOf(updateItem);
                    if (videoIndex > -1 && videoIndex < videoList.size()) {
                        // The matched entry keeps its identity, and only its name and path are
                        // copied from the update.
                        PhoneVideoFileData origItem = videoList.get(videoIndex);
                        origItem.setName(updateItem.getName());
                        origItem.setPath(updateItem.getPath());
                    }
                }
                notifyItemChanged(index);
            }
        }
    }

    /**
     * On confirm, the row is removed first, then every video file in the folder is deleted, and
     * the gallery is refreshed for the collected paths.
     */
    private void showConfirmDialogToDelete(final VideoCollectionData inItem) {
        new AlertDialog.Builder((Context) mListener)
                .setTitle(R.string.confirm)
                .setMessage(R.string.delete_all_videos_warning)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ArrayList<String> deletedPaths = new ArrayList<>();
                        try {
                            // If the folder is no longer in the list, indexOf gives -1 and remove
                            // throws; the catch lets file deletion go ahead.
                            int videoIndex = mMediaDirectoryList.indexOf(inItem);
                            mMediaDirectoryList.remove(videoIndex);
                            notifyItemRemoved(videoIndex);
                        } catch (Exception ex) {
                        }
                        if (inItem != null) {
                            ArrayList<PhoneVideoFileData> videoList = inItem.getVideoList();
                            for (int loop = 0; loop < videoList.size(); loop++) {
                                PhoneVideoFileData video = videoList.get(loop);
                                File fileToRemove = new File(video.getPath());
                                // The result of delete is not checked, so each path is recorded
                                // for the gallery refresh whether or not its file was removed.
                                fileToRemove.delete();
                                deletedPaths.add(video.getPath());
                            }
                        }

                        if (!deletedPaths.isEmpty()) {
                            try {
                                // toArray gives Object[], so the paths are copied into a String[]
                                // for refreshGallery.
                                Object[] pathArray = deletedPaths.toArray();
                                String[] allDeletedPaths = new String[deletedPaths.size()];
                                System.arraycopy(pathArray, 0, allDeletedPaths, 0, pathArray.length);
                                Utility.refreshGallery(allDeletedPaths);
                            } catch (Exception ex) {
                            }
                        }

                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }


}
