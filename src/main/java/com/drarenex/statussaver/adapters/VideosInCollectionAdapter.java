/*
 * Shows a list of phone video files as rows with a thumbnail and file name, and routes row taps
 * and a per-row popup menu to play, play from start, details, rename, delete and share actions.
 * The adapter keeps the caller's list and a listener that must also be an Activity, because the
 * dialogs and sharing cast it to Context and Activity. Row taps and both play entries go to
 * onListAdapterInteraction. Rename and delete act on the file on disk, update the shared list or
 * row, and then report to the listener.
 */
package com.drarenex.statussaver.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.cache.VideoThumbUtility;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.utils.PhoneVideoResumeUtility;
import com.drarenex.statussaver.share.ShareAsyncTask;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.views.IVVideoThumbView;

import java.io.File;
import java.util.ArrayList;

/**
 * {@link RecyclerView.Adapter} that can display a {@link PhoneVideoFileData}.
 */
public class VideosInCollectionAdapter extends RecyclerView.Adapter<VideosInCollectionAdapter.ViewHolder> {

    /**
     * Holds the caller's own list reference, so removals made by the delete dialog also change the
     * list the caller passed in; null is allowed and shows zero rows.
     */
    private final ArrayList<PhoneVideoFileData> mPhoneVideoFileDataArrayList;
    /**
     * Receives play, details, rename and delete callbacks; the dialogs and share also cast it to
     * Context or Activity, so a listener that is not an Activity fails there with a
     * ClassCastException.
     */
    private OnListAdapterInteractionListener mOnListAdapterInteractionListener;

    public VideosInCollectionAdapter(ArrayList<PhoneVideoFileData> videoFileList, OnListAdapterInteractionListener listener) {
        mPhoneVideoFileDataArrayList = videoFileList;
        mOnListAdapterInteractionListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.player_video_in_media_collection_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // A null list binds nothing here, but getItemCount then returns 0, so this branch is not
        // reached with a null list.
        if(mPhoneVideoFileDataArrayList != null) {
            PhoneVideoFileData phoneVideoFileData = mPhoneVideoFileDataArrayList.get(position);
            // The holder keeps the bound item so the popup menu and row click act on the video
            // shown, not on one found again by position.
            holder.mItem = phoneVideoFileData;
            holder.mPosition = position;
            if(phoneVideoFileData != null) {
                Utility.setTextWithVisibility(holder.mTxtVideoCount, null);
                Utility.setTextWithVisibility(holder.mTxtVideoFileName, phoneVideoFileData.getName());
                // The preview view gets the file path first, and VideoThumbUtility.getImage then
                // loads the thumbnail for that view.
                holder.mImgViewPreview.setmUrl(phoneVideoFileData.getPath());
                VideoThumbUtility.getImage(holder.mImgViewPreview);
                // The holder itself handles the more-options click and filters by view id in its
                // onClick.
                holder.mImgViewMoreOptions.setOnClickListener(holder);
            }
        }

        // A new listener is set on every bind so it closes over the current holder; the position
        // is read at click time, so it reflects rows removed since binding.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnListAdapterInteractionListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                    // still pending, and that value is passed on unchanged.
                    mOnListAdapterInteractionListener.onListAdapterInteraction(holder.mItem, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return null != mPhoneVideoFileDataArrayList ? mPhoneVideoFileDataArrayList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            PopupMenu.OnMenuItemClickListener {
        /**
         * mPopupAnchor is a separate view that the popup menu attaches to, not the icon that was
         * tapped.
         */
        private final View mView;
        private final IVVideoThumbView mImgViewPreview;
        private final TextView mTxtVideoFileName;
        private final View mPopupAnchor;
        private final TextView mTxtVideoCount;
        private final ImageView mImgViewMoreOptions;
        public PhoneVideoFileData mItem;
        /**
         * Set at bind time but overwritten in onMenuItemClick before any menu action uses it.
         */
        int mPosition;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImgViewPreview = mView.findViewById(R.id.iv_preview_video);
            mTxtVideoFileName = mView.findViewById(R.id.txt_video_file_name);
            mTxtVideoCount = mView.findViewById(R.id.txt_no_of_video);
            mImgViewMoreOptions = mView.findViewById(R.id.iv_action_more_options);
            mPopupAnchor = mView.findViewById(R.id.iv_more_options_anchor);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            // The position is taken again at the moment of the menu tap, because earlier deletes
            // can shift rows after binding.
            mPosition = getAdapterPosition();
            if(id == R.id.action_play) {
                if(mOnListAdapterInteractionListener != null) {
                    mOnListAdapterInteractionListener.onListAdapterInteraction(mItem, mPosition);
                }
            } else if(id == R.id.action_play_from_start) {
                if(mOnListAdapterInteractionListener != null) {
                    // Calls removeResumePos for this file's path before the same play callback
                    // that action_play uses; that is the only difference between the two entries.
                    PhoneVideoResumeUtility.removeResumePos(mItem.getPath());
                    if(mOnListAdapterInteractionListener != null) {
                        mOnListAdapterInteractionListener.onListAdapterInteraction(mItem, mPosition);
                    }
                }
            } else if(id == R.id.action_information) {
                if(mOnListAdapterInteractionListener != null) {
                    mOnListAdapterInteractionListener.showVideoDetails(mItem);
                }
            } else if(id == R.id.action_rename_video) {
                showRenameDialog(mItem, mPosition);
            } else if(id == R.id.action_delete_download) {
                showDeleteConfirmDialog(mItem, mPosition);
            } else if(id == R.id.action_share_download) {
                // The listener is cast to Activity because the share needs one for FileProvider
                // and ShareAsyncTask.
                shareFile((Activity)mOnListAdapterInteractionListener, mItem);
            }
            // Returning false leaves the menu event unconsumed; each action has already run by
            // this point.
            return false;
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.iv_action_more_options) {
                showVideoFolderMorePopup(v);
            }
        }

        /**
         * The popup menu uses the clicked view's context but shows at mPopupAnchor, and sends item
         * taps back to this holder's onMenuItemClick.
         */
        private void showVideoFolderMorePopup(View view) {
            PopupMenu popupMenu = new PopupMenu(view.getContext(), mPopupAnchor);
            popupMenu.inflate(R.menu.player_video_popup_options);
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        }
    }

    /**
     * The host screen implements this interface; the adapter also uses the same object as Context
     * and Activity.
     */
    public interface OnListAdapterInteractionListener {
        void onListAdapterInteraction(PhoneVideoFileData item, int position);
        void showVideoDetails(PhoneVideoFileData item);
        void onRenamedVideo(PhoneVideoFileData item, int position);
        void onDeleteVideo(PhoneVideoFileData item, int position);
    }


    /**
     * Asks for confirmation and, on Delete, removes the item from the list if present, deletes the
     * file at its path, asks Utility to refresh the gallery for that path, and then reports the
     * removed item.
     */
    private void showDeleteConfirmDialog(final PhoneVideoFileData inItem, final int pos) {

        new AlertDialog.Builder((Context)mOnListAdapterInteractionListener)
                .setTitle(R.string.confirm)
                .setMessage(R.string.delete_video_warning)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PhoneVideoFileData removedItem = null;
                        // The index is searched again rather than using pos, because the list may
                        // have changed since the menu opened.
                        int index = mPhoneVideoFileDataArrayList.indexOf(inItem);
                        // The callback fires only if the item was found in the list, and it
                        // receives the index actually removed.
                        if (index > -1 && index < mPhoneVideoFileDataArrayList.size()) {
                            removedItem = mPhoneVideoFileDataArrayList.remove(index);
                            notifyItemRemoved(index);
                        }
                        // Delete the file from storage
                        File deletedFile = new File(inItem.getPath());
                        // The delete result is not checked, so the gallery refresh runs even when
                        // the file could not be deleted.
                        deletedFile.delete();
                        // Refresh the sdcard contents in android
                        Utility.refreshGallery(new String[]{deletedFile.getAbsolutePath()});
                        if (mOnListAdapterInteractionListener != null) {
                            if(removedItem != null) {
                                mOnListAdapterInteractionListener.onDeleteVideo(removedItem, index);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Builds one content URI for the file and hands it to ShareAsyncTask with the wildcard type
     * string.
     */
    private void shareFile(Activity context, PhoneVideoFileData inItem) {
        final File file = new File(inItem.getPath());
        final ArrayList<Uri> filesToSend = new ArrayList<>();
        // The authority is the package name plus ".provider"; it must match a FileProvider
        // declared in the app manifest, or getUriForFile throws IllegalArgumentException.
        Uri shareUri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName()+".provider",
                file);
        filesToSend.add(shareUri);
        ShareAsyncTask shareAsyncTask = new ShareAsyncTask(context, filesToSend);
        shareAsyncTask.execute("*/*");
    }


    /**
     * Shows a dialog to edit the file's base name while keeping everything from the first dot
     * onward as the extension.
     */
    private void showRenameDialog(final PhoneVideoFileData inItem, final int inPosition) {
        Context context = (Context) mOnListAdapterInteractionListener;
        LayoutInflater inflater = LayoutInflater.from(context);
        View subView = inflater.inflate(R.layout.player_rename_dialog_layout, null);
        final EditText userInput = subView.findViewById(R.id.et_rename_file_name);
        // Splits at the first dot, so for "clip.final.mp4" the field shows "clip" and ".final.mp4"
        // is kept; typing "trip" gives "trip.final.mp4". A name with no dot keeps an empty
        // extension.
        int dotIndex = inItem.getName().indexOf(".");
        String actualName = inItem.getName();
        String finalExtension = "";
        if(dotIndex > -1) {
            finalExtension = actualName.substring(dotIndex);
            actualName = actualName.substring(0, dotIndex);
        }

        userInput.setText(actualName);
        // A final copy is made because the click listener below captures it.
        final String finalExtension2 = finalExtension;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Rename")
                .setView(subView)
                .setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
        // Rename the file to the entered name, keeping its extension.
        String newFileName = userInput.getText().toString();
        if(!newFileName.isEmpty()) {
            File file = new File(inItem.getPath());
            String filePath = inItem.getPath();
            // Keeps the directory by cutting at the last slash: "/sdcard/Videos/clip.mp4" renamed
            // to "trip" becomes "/sdcard/Videos/trip.mp4". A path with no slash makes lastIndexOf
            // return -1 and substring throw.
            String newPath = filePath.substring(0, filePath.lastIndexOf("/"))+"/"+newFileName + finalExtension2;
            File renameFile = new File(newPath);
            // An existing target is refused instead of overwritten; the dialog still closes, so
            // the user must open rename again.
            if(renameFile.exists()) {
                Utility.showToast(context, context.getString(R.string.this_filename_already_present));
                return;
            } else {
                boolean renamed = file.renameTo(renameFile);
                if(renamed) {
                    String oldName = inItem.getName();
                    String oldPath = inItem.getPath();
                    // The item is updated in place, and the same object is what the listener and
                    // indexOf receive below.
                    inItem.setName(newFileName + finalExtension2);
                    inItem.setPath(newPath);
                    // For sending activities to notify
                    inItem.setOldName(oldName);
                    inItem.setOldPath(oldPath);
                    Utility.showToast
                            (context, context.getString(R.string.file_renamed_to) + newFileName);
                    if (mOnListAdapterInteractionListener != null) {
                        // inPosition is the position when the menu was tapped; the row refresh
                        // below searches for the item's current index instead.
                        mOnListAdapterInteractionListener.onRenamedVideo(inItem, inPosition);
                    }
                    int index = mPhoneVideoFileDataArrayList.indexOf(inItem);
                    if (index > -1 && index < mPhoneVideoFileDataArrayList.size()) {
                        // Redraws only that row so the new name shows without rebinding the whole
                        // list.
                        notifyItemChanged(index);
                    }
                } else {
                    Utility.showToast(context, context.getString(R.string.error_in_renaming_file));
                }
            }
        } else {
            // An empty entry leaves the file and item unchanged and only shows a toast.
            Utility.showToast(context, context.getString(R.string.not_able_to_rename_file));
        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }
}
