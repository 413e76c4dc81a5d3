/*
 * Feeds a ViewPager2 with full-screen status pages: each video page gets its own looping
 * ExoPlayer, and each image page gets a zoomable view filled from a bitmap cache or an async load.
 * Window attach and detach callbacks track the latest attached video holder in
 * mAttachedViewHolder. setPageSelected starts that holder's player only when its position is the
 * selected page, after pausing the player started last (mCurPlayingPlayer). handleMenu must run
 * before setPageSelected, because the download and delete buttons it stores are used there.
 * Players are released when a holder is recycled, or by stopPlayer.
 */
package com.drarenex.statussaver.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.drarenex.statussaver.R;
import com.drarenex.statussaver.cache.VideoThumbUtility;
import com.drarenex.statussaver.player.entity.StatusInfo;
import com.drarenex.statussaver.threads.ImageLoadAsynkTask;
import com.drarenex.statussaver.views.PinchIVVideoThumbView;

import java.io.File;
import java.util.ArrayList;

/*
 * Whatsapp status viewer adapter for images and videos.
 */
public class StatusViewerPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TAG_KEY_HOLDER = 1001;

    private final ArrayList<StatusInfo> mStatusInfoList;
	private final Context mContext;
    private final DataSource.Factory mDataSourceFactory;
    private View mDownloadBtn,mDeleteBtn;
    /**
     * mIsNotSelected stays true until setPageSelected first starts a player; while it is true, a
     * video page attached with no other attached holder starts playing on its own.
     */
    private boolean mIsNotSelected,mIsWhatsAppFile,mIsMute;
    /**
     * Latest video holder attached to the window; cleared when that holder is detached or
     * recycled.
     */
    private VideoViewHolder mAttachedViewHolder;
    private final ImageView mVolumeBtn;
    private final AudioManager mAudioManager;
    private final ViewPager2 mPager;
    /**
     * Target size handed to each image load task; taken from a dimension resource, or 1000 if the
     * lookup throws.
     */
    private int mBitMapSize;
    private SimpleExoPlayer mCurPlaying;
    /**
     * Player started most recently. It is paused before any other player is started, and it is
     * cleared whenever that player is released, so a released player is never touched again.
     */
    private ExoPlayer mCurPlayingPlayer;

    public StatusViewerPagerAdapter(Context inContext, ArrayList<StatusInfo> statusInfos, ViewPager2 pager, DataSource.Factory dataSourceFactory, AudioManager audioManager,
                                    boolean inIsMute,ImageView volumeBtn) {
        mContext = inContext;
        mStatusInfoList = statusInfos;
        mDataSourceFactory = dataSourceFactory;
        mPager = pager;
        mIsNotSelected = true;
        mIsMute = inIsMute;
        mAudioManager = audioManager;
        mVolumeBtn = volumeBtn;
        try {
            mBitMapSize = (int) inContext.getResources().getDimension(R.dimen.status_full_lenght_image);
        } catch (Exception ex) {
            mBitMapSize = 1000;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mStatusInfoList != null) {
            StatusInfo item = mStatusInfoList.get(position);
            return item.mType;
        }
        // image type
        return StatusInfo.IMAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // 1 is the video type
        if (viewType == StatusInfo.VIDEO) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.status_video_item, parent, false);
            return new VideoViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.status_image_item, parent, false);
            return new ImageViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            // The position tag lets isCurImageScaled find the current page with findViewWithTag.
            holder.itemView.setTag(position);
            StatusInfo info = mStatusInfoList.get(position);
            if (info == null) {
                return;
            }
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoHolder = (VideoViewHolder) holder;
                PlayerView statusPlayerView = videoHolder.statusPlayerView;
                videoHolder.mPosition = position;
                // Each bind creates a fresh player that is prepared but left paused; playback
                // starts only from attach, page selection or resumeVideo.
                SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(mContext);
                Uri uri = Uri.fromFile(new File(info.mFolderPath + "/" + info.mFileLocation));
                ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(mDataSourceFactory)
                        .createMediaSource(uri);
                // Wrapping the source makes the clip repeat without end.
                LoopingMediaSource loopingMediaSource = new LoopingMediaSource(mediaSource);
                // The current mute flag is applied before prepare, so the page opens at the right
                // volume.
                setVolume(mIsMute,player);
                player.prepare(loopingMediaSource);
                statusPlayerView.setPlayer(player);
                player.setPlayWhenReady(false);
                videoHolder.mExopLayer = player;
            } else {
                String path = info.mFolderPath + "/" + info.mFileLocation;
                Bitmap bitmap = VideoThumbUtility.getStatusImgCacheBitmap(path);
                PinchIVVideoThumbView imageView = ((ImageViewHolder) holder).mImageView;
                View progressView = ((ImageViewHolder) holder).mStatusProgressView;
                // A cached bitmap is shown at once; otherwise the view is cleared and the progress
                // view is shown until the async load finishes. Either way the view takes the path,
                // so a pending load of the view's earlier item no longer matches it.
                if (bitmap != null) {
                    imageView.setImageUrl(path);
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageBitmap(null);
                    progressView.setVisibility(View.VISIBLE);
                    imageView.setImageUrl(path);
                    ImageLoadAsynkTask loadAsynkTask = new ImageLoadAsynkTask(imageView, true, mBitMapSize);
                    loadAsynkTask.setProgressBar(progressView);
                    loadAsynkTask.execute(path);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public int getItemCount() {
        if (mStatusInfoList != null)
            return mStatusInfoList.size();
        return 0;
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void setPageSelected(final int inCurPositon) {
        try {
            if (inCurPositon < mStatusInfoList.size()) {
                if (mAttachedViewHolder != null) {
                    // The last-attached video page is started only if it is the selected one;
                    // otherwise it is paused. For example, a neighbour video attached during a
                    // swipe to an image page does not keep playing.
                    if (mAttachedViewHolder.mPosition == inCurPositon) {
                        // From here on, newly attached pages no longer autoplay.
                        mIsNotSelected = false;
                        // Volume is applied again so that a toggleMute since bind takes effect.
                        setVolume(mIsMute,mAttachedViewHolder.mExopLayer);
                        stopPrevPlaying();
                        mAttachedViewHolder.mExopLayer.setPlayWhenReady(true);
                        mCurPlayingPlayer = mAttachedViewHolder.mExopLayer;
                    } else {
                        pauseVideo();
                    }
                }
                handleMuteButtonVisibility(inCurPositon);
                // Download shows only for items not yet downloaded outside WhatsApp-file mode; in
                // every other case delete shows instead.
                if (!mStatusInfoList.get(inCurPositon).mIsDownloded && !mIsWhatsAppFile) {
                    mDeleteBtn.setVisibility(View.GONE);
                    mDownloadBtn.setVisibility(View.VISIBLE);;
                } else {
                    mDeleteBtn.setVisibility(View.VISIBLE);
                    mDownloadBtn.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Pauses without releasing, so the player can be started again.
     */
    private void stopPrevPlaying(){
        if(mCurPlayingPlayer != null){
            mCurPlayingPlayer.setPlayWhenReady(false);
        }
    }
    private void handleMuteButtonVisibility(int inCurPosition) {
        int type = getItemViewType(inCurPosition);
        // no volume button for images
        if (type == StatusInfo.IMAGE) {
            mVolumeBtn.setVisibility(View.GONE);;
        } else {
            mVolumeBtn.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Muted sets volume 0; unmuted passes the music stream's volume index from AudioManager
     * straight to the player; with no AudioManager the volume is left as it is.
     */
    private void setVolume(boolean inIsMute,SimpleExoPlayer inPlayer) {
        if (inIsMute) {
            inPlayer.setVolume(0);
        } else {
            if(mAudioManager != null){
                inPlayer.setVolume(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }

    /**
     * Stores the buttons that setPageSelected toggles for each page.
     */
    public void handleMenu(View inDownloadBtn, View inDeleteBtn) {
        mDownloadBtn = inDownloadBtn;
        mDeleteBtn = inDeleteBtn;
    }

    public StatusInfo getItemAt(int position) {
        // Returns null for out-of-range positions or a null list instead of throwing.
        if(mStatusInfoList != null && position > -1 && position < mStatusInfoList.size()){
            return mStatusInfoList.get(position);
        }
        return null;
    }

    public void removeItem(int position) {
        if(mStatusInfoList != null && position > -1 && position < mStatusInfoList.size()){
            // The list is the one given to the constructor, so the caller's list loses the item
            // too.
            mStatusInfoList.remove(position);
            notifyItemRemoved(position);
            // The later pages are bound again, so their position tags match their new positions.
            notifyItemRangeChanged(position, mStatusInfoList.size() - position);
        }
    }

    /**
     * Finds the current page by its position tag; if its image is zoomed, resets the zoom and
     * returns true. It returns false for video pages, unzoomed images, missing views or errors.
     */
    public boolean isCurImageScaled(){
        try {
            int curPosition = mPager.getCurrentItem();
            View curView = mPager.findViewWithTag(curPosition);
            if(curView != null) {
                View inflated = curView.findViewById(R.id.img_status_image);
                if (inflated instanceof PinchIVVideoThumbView) {
                    PinchIVVideoThumbView imageView = (PinchIVVideoThumbView) inflated;
                    if(imageView.isInZoomState()){
                        imageView.reset(true);
                        return true;
                    }
                }
            }
        }catch(Exception ex){}
        return false;
    }
    public void setIsWhatsAppFile(boolean inIsWhatsAppFile){
        mIsWhatsAppFile = inIsWhatsAppFile;
    }

    /**
     * Only flips the flag; a playing video keeps its volume until setPageSelected or a later bind
     * applies it.
     */
    public boolean toggleMute(){
        mIsMute = !mIsMute;
        return mIsMute;
    }

    /**
     * mPosition is the bound position compared with the selected page; mExopLayer belongs to the
     * holder until it is recycled or stopPlayer releases it.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public PlayerView statusPlayerView;
        public SimpleExoPlayer mExopLayer;
        public int mPosition;

        public VideoViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            statusPlayerView = itemView.findViewById(R.id.status_player_view);
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public PinchIVVideoThumbView mImageView;
        public View mStatusProgressView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.img_status_image);
            mStatusProgressView = itemView.findViewById(R.id.status_image_progress);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        try {
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                // Example: swiping from a video on page 2 to a video on page 3 attaches page 3
                // while page 2 is still attached, so page 3 stays paused until setPageSelected(3)
                // starts it.
                if (mAttachedViewHolder != null && holder != mAttachedViewHolder) {
                    SimpleExoPlayer player = videoViewHolder.mExopLayer;
                    player.setPlayWhenReady(false);
                }
                // On first open, the first video attached before any page selection starts at
                // once.
                if (mIsNotSelected && mAttachedViewHolder == null) {
                    stopPrevPlaying();
                    videoViewHolder.mExopLayer.setPlayWhenReady(true);
                    mCurPlayingPlayer = videoViewHolder.mExopLayer ;
                }
                // The newest attached video holder becomes the one page selection and pause or
                // resume act on.
                mAttachedViewHolder = videoViewHolder;
            }
        } catch (Exception ex) {}
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        try {
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                SimpleExoPlayer player = videoViewHolder.mExopLayer;
                // Detached pages are paused, not released; recycling releases them.
                player.setPlayWhenReady(false);
            }
            if (mAttachedViewHolder == holder) {
                mAttachedViewHolder = null;
            }
        } catch (Exception ex) {}
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        try {
            if (mAttachedViewHolder == holder) {
                mAttachedViewHolder = null;
            }
            if (holder instanceof VideoViewHolder) {
                VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                // The player is released here, and every reference to it is cleared so that
                // stopPrevPlaying, pauseVideo and resumeVideo skip it.
                if (videoViewHolder.mExopLayer != null) {
                    SimpleExoPlayer player = videoViewHolder.mExopLayer;
                    player.stop();
                    player.release();
                    if (mCurPlayingPlayer == videoViewHolder.mExopLayer) {
                        mCurPlayingPlayer = null;
                    }
                    videoViewHolder.mExopLayer = null;
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Releases the attached player and, when it differs, the one last started too; both references
     * end up null. The pager then drops this adapter, which recycles every bound page, so
     * onViewRecycled releases the players of the other video pages too.
     */
    public void stopPlayer() {

        try {
            if (mAttachedViewHolder != null && mAttachedViewHolder.mExopLayer != null) {
                SimpleExoPlayer player = mAttachedViewHolder.mExopLayer;
                player.stop();
                player.release();
                mAttachedViewHolder.mExopLayer = null;
                mAttachedViewHolder = null;
                // A different last-started player is paused, stopped and released as well.
                if(mCurPlayingPlayer != null){
                    if(mCurPlayingPlayer == player){
                        mCurPlayingPlayer = null;
                    }else{
                        mCurPlayingPlayer.setPlayWhenReady(false);
                        mCurPlayingPlayer.stop();
                        mCurPlayingPlayer.release();
                        mCurPlayingPlayer = null;
                    }
                }
            }
            mPager.setAdapter(null);
        } catch (Exception ex) {}
    }

    /**
     * Pauses only the attached holder's player; mCurPlayingPlayer is kept, so a later start still
     * pauses it first.
     */
    public void pauseVideo() {

        try {
            if (mAttachedViewHolder != null) {
                SimpleExoPlayer player = mAttachedViewHolder.mExopLayer;
                    if (player != null) {
                        player.setPlayWhenReady(false);
                    }
            }
        } catch (Exception ex) {}
    }

    /**
     * Restarts the attached holder's player after pausing any other started player, and records it
     * as the current one.
     */
    public void resumeVideo() {

        try {
            if (mAttachedViewHolder != null) {
                SimpleExoPlayer player = mAttachedViewHolder.mExopLayer;
                if (player != null) {
                    stopPrevPlaying();
                    player.setPlayWhenReady(true);
                    mCurPlayingPlayer = player;
                }
            }
        } catch (Exception ex) {

        }
    }

}
