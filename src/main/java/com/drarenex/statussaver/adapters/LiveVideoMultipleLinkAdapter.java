/*
 * Shows three numbered link rows and, once an ad has been supplied, a fourth row holding a native
 * ad. getItemCount, getItemViewType and onBindViewHolder all rely on the same fixed layout:
 * positions 0 to 2 are links and position 3 is the ad. setNativeAd only stores the ad, so the ad
 * row appears the next time the list reads getItemCount. Every link row shares the one click
 * listener given to the constructor, so that listener must tell rows apart by the clicked view.
 */
package com.drarenex.statussaver.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.drarenex.statussaver.R;
import com.drarenex.statussaver.utils.AdMobAdsUtility;

public class LiveVideoMultipleLinkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private final View.OnClickListener mListener;
    private static final int VIEW_TYPE_AD = 101;
    private static final int VIEW_TYPE_LINK = 102;

    public LiveVideoMultipleLinkAdapter(View.OnClickListener listener) {
        this.mListener  = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than the link type gets the ad placeholder, which getItemViewType
        // returns only for position 3.
        if(viewType == VIEW_TYPE_LINK) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_video_multiple_link_layout, parent, false);
            return new ViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_advanced_ad_placer_holder, parent, false);
        return new ViewAdHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {

        // The holder is chosen by position rather than by view type, which matches
        // getItemViewType; position 1, for example, shows the text "2".
        if(position < 3) {
            final ViewHolder holder = (ViewHolder)viewHolder;
            holder.mTextView.setText(String.valueOf(position+1));
            holder.mView.setOnClickListener(mListener);
        } else{
            final ViewAdHolder holder = (ViewAdHolder)viewHolder;
            // The ad view is inflated without a parent because it is attached to the placeholder
            // by hand below.
            NativeAdView adView = (NativeAdView) LayoutInflater.from(holder.mNativeAdsPlaceHolder.getContext()).inflate(R.layout.ad_unified, null);
            // Without a loaded ad the placeholder is left as it is.
            if(mNativeAdLoaded!= null) {
                AdMobAdsUtility.populateUnifiedNativeAdView(mNativeAdLoaded, adView);
                // A recycled placeholder may still hold an earlier ad view, so it is emptied
                // before the new one is added.
                holder.mNativeAdsPlaceHolder.removeAllViews();
                holder.mNativeAdsPlaceHolder.addView(adView);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count is 3 until an ad is set and 4 afterwards, so position 3 is requested only when
        // an ad exists.
        return mNativeAdLoaded != null ? 4 : 3;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTextView;
        private final View mView;
        private ViewHolder(View view) {
            super(view);
            mView       = view;
            mTextView = view.findViewById(R.id.txt_live_video_title);
        }
    }
    private class ViewAdHolder extends RecyclerView.ViewHolder {
        private final FrameLayout mNativeAdsPlaceHolder;
        private ViewAdHolder(View view) {
            super(view);
            mNativeAdsPlaceHolder = (FrameLayout) view;
        }
    }

    private NativeAd mNativeAdLoaded;
    public void setNativeAd(NativeAd nativeAdLoaded) {
        mNativeAdLoaded = nativeAdLoaded;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 3) {
            return VIEW_TYPE_AD;
        }
        return VIEW_TYPE_LINK;
    }
}
