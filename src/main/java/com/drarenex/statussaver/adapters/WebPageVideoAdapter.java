/*
 * Shows the videos found on one web page as RecyclerView rows and starts their download or
 * playback. Binding fills each row with the item's name, its size or a "calculating" placeholder,
 * and a downloading badge. Links with more than one m3u8 quality also get a quality spinner, and
 * the spinner's choice is written back to the link. A tap on the row or the download button goes
 * through downloadItem, which first offers the URL to an external downloader and otherwise opens a
 * download dialog hosted by the listener. setData replaces the list and records the page URL that
 * the dialog receives.
 */
package com.drarenex.statussaver.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.WebBrowserActivity;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.downloader.helper.DownloadDialogUtility;
import com.drarenex.statussaver.downloader.listeners.IDownloadDialogEventListener;
import com.drarenex.statussaver.downloader.m3u8.IEmbededVideo;
import com.drarenex.statussaver.downloader.m3u8.M3u8Link;
import com.drarenex.statussaver.downloader.m3u8.VideoDownloadLink;
import com.drarenex.statussaver.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class WebPageVideoAdapter extends RecyclerView.Adapter<WebPageVideoAdapter.ViewHolder>  {

    /**
     * downloadItem casts this listener to Activity for the dialog, so it has to be an Activity as
     * well as a listener.
     */
    private final IDownloadDialogEventListener iDownloadDialogEventListener;
    private List<IEmbededVideo> mVideoInWebpageData;
    private final Activity mActivity;
    /**
     * Set only by setData, so it stays null until that call and the download dialog then gets a
     * null page URL.
     */
    private String mWebPageUrl;

    public WebPageVideoAdapter(IDownloadDialogEventListener iDownloadDialogEventListener, ArrayList<IEmbededVideo> videoInWebpage, Activity activity) {
        this.iDownloadDialogEventListener = iDownloadDialogEventListener;
        this.mVideoInWebpageData = videoInWebpage;
        this.mActivity = activity;
    }

    @Override
    public WebPageVideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_view_item_link_in_webpage, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final WebPageVideoAdapter.ViewHolder holder, int position) {
        IEmbededVideo linkItem = null;
        // A position past the end of the list leaves linkItem null, and the row is not rebound at
        // all.
        if (position < mVideoInWebpageData.size()) {
            linkItem = mVideoInWebpageData.get(position);
        }

        if (linkItem != null) {
            // The holder keeps the bound item so the popup menu and spinner callbacks act on
            // whatever item the recycled row shows now.
            holder.mItem = linkItem;
            String name = linkItem.getName();
            Utility.setText(holder.mTxtEmbedVideoUrl, name);

            // A null size string means the size is not known yet, so the placeholder text is shown
            // instead.
            if (linkItem.getSizeStr() != null) {
                Utility.setText(holder.mTxtMediaSize, linkItem.getSizeStr());
            } else {
                if (holder.mTxtMediaSize != null) {
                    holder.mTxtMediaSize.setText(R.string.calculating);
                }
            }

            String url = linkItem.getUrl();

            // A fresh listener is made on each bind, so a recycled row never keeps the previous
            // item's URL and title.
            DownloadBtnClickListener listener = new DownloadBtnClickListener(url, name, linkItem);
            holder.mView.setOnClickListener(listener);
            holder.mDownloadButton.setOnClickListener(listener);

            boolean isDownloading = linkItem.isDownloading();

            if (isDownloading) {
                if (holder.mAlreadyInDownloads.getVisibility() != View.VISIBLE) {
                    holder.mAlreadyInDownloads.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.mAlreadyInDownloads.getVisibility() != View.GONE) {
                    holder.mAlreadyInDownloads.setVisibility(View.GONE);
                }
            }

            //Quality Support
            if (linkItem instanceof VideoDownloadLink) {
                VideoDownloadLink videoDownloadLink = ((VideoDownloadLink) linkItem);
                // The spinner only appears when there are at least two qualities, so a list of
                // zero or one entries hides the holder.
                if (videoDownloadLink.getM3u8LinkList() != null && videoDownloadLink.getM3u8LinkList().size() > 1) {
                    holder.mQualityHolder.setVisibility(View.VISIBLE);
                    // The spinner starts on the link's stored selection, so a rebind keeps the
                    // user's earlier choice.
                    M3u8QuailityAdapter m3u8QuailityAdapter = new M3u8QuailityAdapter(mActivity, videoDownloadLink.getM3u8LinkList(), videoDownloadLink.getSelectedQuaility());
                    holder.mSpinnerQuaility.setAdapter(m3u8QuailityAdapter);
                    holder.mSpinnerQuaility.setSelection(videoDownloadLink.getSelectedQuaility());
                    // The holder itself handles selection, storing the chosen index on the link
                    // that is currently bound.
                    holder.mSpinnerQuaility.setOnItemSelectedListener(holder);
                } else {
                    holder.mQualityHolder.setVisibility(View.GONE);
                }
            } else {
                holder.mQualityHolder.setVisibility(View.GONE);
            }
        }
    }

    private void downloadItem(String url, String name, IEmbededVideo embededVideo) {
        // If the external downloader takes the URL, no dialog is shown.
        if (!DownloaderConfigInfo.launchExternalDownloader(mActivity, url)) {
            IDownloadDialogEventListener activity = iDownloadDialogEventListener;
            AlertDialog dialog = DownloadDialogUtility.showDownloadDialog((Activity) activity, activity, url, name, mWebPageUrl, false, embededVideo);

            // The dialog is kept on the browser activity only when the listener is that activity
            // type.
            if (activity instanceof WebBrowserActivity) {
                ((WebBrowserActivity) activity).mNewDownloadAlerDialog = dialog;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return (this.mVideoInWebpageData != null) ? this.mVideoInWebpageData.size() : 0;
    }

    /**
     * Passing false swaps the list without a redraw, so the caller must notify the adapter itself
     * later.
     */
    public void setData(ArrayList<IEmbededVideo> videoInWebpage, boolean notifyDataSetChanged, String webPageUrl) {
        mWebPageUrl = webPageUrl;
        this.mVideoInWebpageData = videoInWebpage;
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    public List<IEmbededVideo> getVideoInfoPresentInPages() {
        return this.mVideoInWebpageData;
    }

    public IEmbededVideo removeItem(int position, String embedItemUrl) {
        IEmbededVideo video = null;
        try {
            if (this.mVideoInWebpageData != null) {
                video = this.mVideoInWebpageData.get(position);
                if (video.getUrl().equalsIgnoreCase(embedItemUrl)) {
                    this.mVideoInWebpageData.remove(position);
                    this.notifyItemRemoved(position);
                    return video;
                }
            }
        } catch (Exception exp) {
        }
        return null;
    }


    private class DownloadBtnClickListener implements View.OnClickListener {

        private String mUrl;
        private String mTitle;
        private final IEmbededVideo mEmbededVideo;

        DownloadBtnClickListener(String Url, String Title, IEmbededVideo embededVideo) {
            mUrl = Url;
            mTitle = Title;
            mEmbededVideo = embededVideo;
        }

        @Override
        public void onClick(View v) {
            // Quality links are read at click time, so the download uses the quality chosen in the
            // spinner rather than the URL captured at bind.
            if (mEmbededVideo instanceof VideoDownloadLink) {
                VideoDownloadLink videoDownloadLink = ((VideoDownloadLink) mEmbededVideo);
                M3u8Link selectedLink = videoDownloadLink.getSelectedLink();

                downloadItem(selectedLink.mUrl, selectedLink.mName, mEmbededVideo);
            } else {
                downloadItem(mUrl, mTitle, mEmbededVideo);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, AdapterView.OnItemSelectedListener {
        private final TextView mTxtEmbedVideoUrl;
        private final ImageView mDownloadButton;
        private final TextView mAlreadyInDownloads;
        private final TextView mTxtMediaSize;
        private final ImageView mImgViewMore;
        private final Spinner mSpinnerQuaility;
        private final View mQualityHolder;
        private final View mView;
        private IEmbededVideo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mTxtEmbedVideoUrl = view.findViewById(R.id.txt_embed_video_url);
            mDownloadButton = view.findViewById(R.id.iv_download_video);
            mAlreadyInDownloads = view.findViewById(R.id.txt_msg_already_in_downloads);
            mTxtMediaSize = view.findViewById(R.id.txt_video_file_size);
            mImgViewMore = view.findViewById(R.id.iv_action_more_options);
            mSpinnerQuaility = view.findViewById(R.id.spinner_quality);
            mQualityHolder = view.findViewById(R.id.quaility_holder);
            mImgViewMore.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            showPopUp(v);
        }


        private void showPopUp(View v) {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.web_browser_embeded_link_options, popup.getMenu());
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Unlike the row's click listener, the menu's download option uses the item's own URL
            // and name, not the selected quality.
            IEmbededVideo mItemCopy = mItem;
            int itemId = item.getItemId();
            if (itemId == R.id.action_download) {
                downloadItem(mItemCopy.getUrl(), mItemCopy.getName(), mItemCopy);

            } else if (itemId == R.id.action_play) {
                // Playback is skipped when there is no listener.
                if (iDownloadDialogEventListener != null) {
                    iDownloadDialogEventListener.playVideo(mActivity, mItemCopy.getUrl(), mItemCopy.getWebPageUrl());
                }
            }
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mItem instanceof VideoDownloadLink) {
                VideoDownloadLink videoDownloadLink = ((VideoDownloadLink) mItem);
                // The link's selection is updated first, so getSelectedLink returns the newly
                // chosen quality.
                videoDownloadLink.setSelection(position);
                M3u8Link selectedLink = videoDownloadLink.getSelectedLink();
                Utility.setText(mTxtEmbedVideoUrl, selectedLink.mName);
                // When the chosen quality has no size string, the size shown before is kept.
                if (selectedLink.mStrFileSize != null) {
                    Utility.setText(mTxtMediaSize, selectedLink.mStrFileSize);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
