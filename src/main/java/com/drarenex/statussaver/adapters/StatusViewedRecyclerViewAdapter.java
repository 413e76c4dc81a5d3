/*
 * Binds a grid of status files, images or videos, showing for each a thumbnail, a selection
 * overlay, a downloaded badge, a video indicator and an updated time. Thumbnails come from
 * VideoThumbUtility's cache when present; otherwise they load asynchronously through
 * ImageLoadAsynkTask. Item ids equal positions, which are also the Long keys the SelectionTracker
 * is checked with. The setters store state that is read later at bind time and at click time. A
 * click starts StatusViewerActivity for a result, so mContext must be an Activity by then. The
 * list goes to that activity either in the intent or through StatusInfoCache.
 */
package com.drarenex.statussaver.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.StatusViewerActivity;
import com.drarenex.statussaver.cache.VideoThumbUtility;
import com.drarenex.statussaver.player.entity.StatusInfo;
import com.drarenex.statussaver.threads.ImageLoadAsynkTask;
import com.drarenex.statussaver.utils.StartActivityUtility;
import com.drarenex.statussaver.utils.StatusInfoCache;
import com.drarenex.statussaver.views.IVVideoThumbView;

import java.util.ArrayList;

public class StatusViewedRecyclerViewAdapter extends RecyclerView.Adapter<StatusViewedRecyclerViewAdapter.ViewHolder> {

    private ArrayList<StatusInfo> mStatusFileList;
    private Context mContext;
    private SelectionTracker<Long> mSelectionTracker;
    private int mActivityType;
    /**
     * Used as the thumbnail size whenever the dimension resource cannot be read.
     */
    private int mBitMapSize=200;
    private int mStatusViewedState;
    private boolean mIsWhatsAppFiles;

    public StatusViewedRecyclerViewAdapter(Context context) {
        // Stable ids are enabled before any binding happens, so RecyclerView and the
        // SelectionTracker can use getItemId.
        setHasStableIds(true);
        mContext = context;
        try {
            // getDimension returns pixels as a float, and the cast truncates it.
            mBitMapSize = (int) context.getResources().getDimension(R.dimen.status_image_thumb_size);
        }catch (Exception exp) {
            mBitMapSize = 200;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(com.drarenex.statussaver.R.layout.fragment_status_viewed, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The list must already be set; while it is null, getItemCount returns 0, so this line is
        // never reached.
        final StatusInfo statusFile = mStatusFileList.get(position);
        if(statusFile == null) {
            return;
        }

        try {
            holder.mItem = statusFile;
            holder.mPosition = position;
            // The path is the folder and the file name joined by a slash, and it also serves as
            // the cache key.
            final String statusPath = statusFile.mFolderPath + "/" + statusFile.mFileLocation;
            final Bitmap bitmap = VideoThumbUtility.getCacheBitmap(statusPath);
            if(bitmap != null) {
                // The path is stored on the view in both branches; on a cache miss this happens
                // before the async load starts.
                holder.mStatusFileImage.setmUrl(statusPath);
                holder.mStatusFileImage.setImageBitmap(bitmap);
            } else {
                // The old bitmap is cleared so a recycled view does not keep showing another
                // file's thumbnail while the load runs.
                holder.mStatusFileImage.setImageBitmap(null);
                holder.mStatusFileImage.setmUrl(statusPath);
                new ImageLoadAsynkTask(holder.mStatusFileImage, false, mBitMapSize).execute(statusPath);
            }
            // The position is looked up as a Long key, matching getItemId.
            if(mSelectionTracker != null && mSelectionTracker.isSelected((long) position)) {
                holder.mSelectionLayout.setVisibility(View.VISIBLE);
            } else {
                holder.mSelectionLayout.setVisibility(View.GONE);
            }

            // The downloaded badge shows only in the viewed-status state.
            if(statusFile.mIsDownloded && mStatusViewedState == StatusInfo.TYPE_VIEWED_STATUS) {
                holder.mIsDownloadedStatus.setVisibility(View.VISIBLE);
            } else {
                holder.mIsDownloadedStatus.setVisibility(View.GONE);
            }

            // Any type other than IMAGE counts as video and shows the indicator.
            if(statusFile.mType == StatusInfo.IMAGE) {
                holder.mVideoStatusIndicator.setVisibility(View.GONE);
            } else {
                holder.mVideoStatusIndicator.setVisibility(View.VISIBLE);
            }

            if(statusFile.mUpdatedTime != null) {
                holder.mUpdatedStatusTime.setVisibility(View.VISIBLE);
                holder.mUpdatedStatusTime.setText(statusFile.mUpdatedTime);
            } else {
                holder.mUpdatedStatusTime.setVisibility(View.GONE);
            }
        } catch (Exception exp) {

        }
    }

    @Override
    public int getItemCount() {
        if(mStatusFileList == null) {
            return 0;
        }
        return mStatusFileList.size();
    }

    public ArrayList<StatusInfo> getAllStatus() {
        return mStatusFileList;
    }

    /**
     * A null list empties the current list in place instead of dropping it, so anyone holding it,
     * including callers of getAllStatus, sees it cleared.
     */
    public void setData(ArrayList<StatusInfo> statuses) {
        if(statuses != null) {
            mStatusFileList = statuses;
        } else {
            if (mStatusFileList != null) {
                mStatusFileList.clear();
            }
        }
    }

    public void setSelectionTracker(SelectionTracker<Long> selectionTracker) {
        mSelectionTracker = selectionTracker;
    }

    /**
     * Out-of-range positions are ignored, and the adapter is not notified of the removal.
     */
    public void removedItemAt(int position) {
        if(mStatusFileList != null &&  mStatusFileList.size() > position && position > -1) {
            mStatusFileList.remove(position);
        }
    }

    public void setType(int type) {
        mActivityType = type;
    }

    public void setStatusViewedState(int status) {
        mStatusViewedState = status;
    }

    public void setIsWhatsAppFiles(boolean isWhatsAppFiles) {
        mIsWhatsAppFiles = isWhatsAppFiles;
    }

    /**
     * A null activity keeps the current context.
     */
    public void setActivity(Activity activity) {
        if(activity != null) {
            mContext = activity;
        }
    }

    /**
     * mPosition is written at bind time and is what the click handler sends as the clicked
     * position.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final IVVideoThumbView   mStatusFileImage;
        public View                     mSelectionLayout;
        public final View               mView;
        private final View              mIsDownloadedStatus;
        private final View              mVideoStatusIndicator;
        private final TextView          mUpdatedStatusTime;
        public StatusInfo               mItem;
        public int                      mPosition;

        public ViewHolder(View view) {
            super(view);
            mView               = view;
            mStatusFileImage    = view.findViewById(R.id.img_view_status_file);
            mSelectionLayout    = view.findViewById(R.id.selection_overlay_layout);
            mIsDownloadedStatus = view.findViewById(R.id.img_is_downloded_status);
            mVideoStatusIndicator = view.findViewById(R.id.video_status_indicator);
            mUpdatedStatusTime = view.findViewById(R.id.txt_updated_time);

            // The click reads the adapter's current list, type and state, so changes made through
            // the setters after binding still apply.
            view.setOnClickListener(view1 -> {

                Intent intent = new Intent();
                intent.setClass(mContext, StatusViewerActivity.class);
                // Large lists are handed over through a static cache instead of the intent extras
                if( mActivityType == StatusInfo.ACTIVITY_TYPE_EXCEEDED_DATA || mStatusFileList.size() > 200) {
                    // In this branch only the clicked item and its position go into the intent;
                    // the full list goes into the static field. With 250 items this branch is
                    // always taken, while 150 items in a normal type travel in the extras.
                    StatusInfoCache.smAllWhatsappData = mStatusFileList;
                    intent.putExtra("clickedpos", mPosition);
                    intent.putExtra("whatsappimages", mStatusFileList.get(mPosition));
                }
                else{
                    intent.putExtra("allwhatsappstatus", mStatusFileList);
                    intent.putExtra("clickedpos", mPosition);
                }
                intent.putExtra("statusstate", mStatusViewedState);
                intent.putExtra("iswhatsappfile", mIsWhatsAppFiles);
                ((Activity)mContext).startActivityForResult(intent, StartActivityUtility.STATUS_VIEW);
            });
        }
    }

    /**
     * The id is the position, so ids move when items before it are removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
