/*
 * Lists browser history or bookmark entries, each row showing a title and a URL, with a delete
 * button on every row. A row tap goes to one shared listener, which can read the entry from the
 * view's tag. The delete button removes the entry through the database helper given to
 * setHistoryHandler, using the bookmark or history delete chosen by the flag given at
 * construction, and then removes it from the list.
 */
package com.drarenex.statussaver.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.browser.db.BrowserHistorySqliteHelper;
import com.drarenex.statussaver.browser.entity.WebHistoryLinkData;

import java.util.List;

public class WebHistoryAdapter extends RecyclerView.Adapter<WebHistoryAdapter.ViewHolder> {

    /**
     * Fixed at construction; it selects which database delete the row's delete button calls.
     */
    private final boolean mIsBookmark;
    private List<WebHistoryLinkData> mWebHistoryLinkDataList;
    private final View.OnClickListener mOnClickListener;

    /**
     * Optional; while it is unset or closed, the delete button does nothing.
     */
    private BrowserHistorySqliteHelper mUserVisitedDBHandler;

    public WebHistoryAdapter(boolean isBookmark, View.OnClickListener onClickListener) {
        mIsBookmark = isBookmark;
        mOnClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.browser_history_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final WebHistoryAdapter.ViewHolder holder, final int position) {
        if(mWebHistoryLinkDataList != null) {
            WebHistoryLinkData webHistoryLinkData = mWebHistoryLinkDataList.get(position);
            if(webHistoryLinkData != null) {
                holder.mName.setText(webHistoryLinkData.getTitle());
                holder.mUrl.setText(webHistoryLinkData.getUrl());
                holder.mItem = webHistoryLinkData;

                // The entry is stored as the row's tag so the shared click listener can tell which
                // entry was tapped.
                holder.mView.setTag(holder.mItem);
                holder.mView.setOnClickListener(mOnClickListener);

            }

        }
    }

    @Override
    public int getItemCount() {
        return null != mWebHistoryLinkDataList ? mWebHistoryLinkDataList.size() : 0;
    }

    /**
     * Stores the reference without notifying, so the caller must trigger a refresh such as
     * notifyDataSetChanged after calling this.
     */
    public void setData(List<WebHistoryLinkData> webHistoryLinkDataList) {
        mWebHistoryLinkDataList = webHistoryLinkDataList;
    }

    public void setHistoryHandler(BrowserHistorySqliteHelper userVisitedDBHandler) {
        mUserVisitedDBHandler = userVisitedDBHandler;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View mView;
        private final TextView mName;
        private final TextView mUrl;
        private final ImageView mDeletBtn;
        public WebHistoryLinkData mItem;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mName = mView.findViewById(R.id.txt_history_link_title);
            mUrl = mView.findViewById(R.id.txt_history_link_url);
            mDeletBtn = mView.findViewById(R.id.iv_history_delete);
            // The holder is the delete button's listener, so each button acts on the holder's
            // currently bound mItem.
            mDeletBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // The database row is removed first, and then the list entry, and only while the
                // helper is set and open.
                if (mUserVisitedDBHandler != null && mUserVisitedDBHandler.isOpen()) {
                    if (mIsBookmark) {
                        mUserVisitedDBHandler.deleteBookmarkItem(mItem.getId());
                    } else {
                        mUserVisitedDBHandler.deleteUserVisitedUrl(mItem.getId());
                    }
                    // The index is found by searching for the item, not by bound position, so it
                    // matches the list as it stands after earlier deletions.
                    int index = mWebHistoryLinkDataList.indexOf(mItem);
                    mWebHistoryLinkDataList.remove(index);
                    notifyItemRemoved(index);

                }
            } catch(Exception e) {

            }
        }
    }
}
