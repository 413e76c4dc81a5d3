// Stand-in for ExoPlayer's ExtractorMediaSource (removed before 2.14.2), written for this project;
// not the vendor's code. It wraps a ProgressiveMediaSource of the ExoPlayer on the classpath.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * A progressive (single file) media source: preparing, periods and timeline all come from the
 * wrapped ProgressiveMediaSource.
 */
public final class ExtractorMediaSource extends CompositeMediaSource<Void> {

    private final ProgressiveMediaSource mProgressiveMediaSource;

    private ExtractorMediaSource(ProgressiveMediaSource progressiveMediaSource) {
        mProgressiveMediaSource = progressiveMediaSource;
    }

    @Override
    public MediaItem getMediaItem() {
        return mProgressiveMediaSource.getMediaItem();
    }

    @Override
    protected void prepareSourceInternal(TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        prepareChildSource(null, mProgressiveMediaSource);
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        refreshSourceInfo(timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return mProgressiveMediaSource.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        mProgressiveMediaSource.releasePeriod(mediaPeriod);
    }

    public static final class Factory {

        private final ProgressiveMediaSource.Factory mProgressiveFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            // Only ProgressiveMediaSource.Factory's defaults are used; unlike ExoPlayer's
            // ExtractorMediaSource.Factory, this one has no setters for the extractors factory,
            // custom cache key or load error handling policy.
            mProgressiveFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(mProgressiveFactory.createMediaSource(MediaItem.fromUri(uri)));
        }
    }
}
