/*
 * Plays either every video of a folder or a single URI in one ExoPlayer that is created in
 * onCreate and released in onDestroy. preparePlayer reads the intent and picks the mode. It builds
 * the data source factory first, and buildMediaSource then uses that factory for each item. In
 * folder mode mMediaFolder is set, and resume positions are written to PhoneVideoResumeUtility's
 * shared playlist when the video changes, when a video ends and on pause. In single-link mode a
 * file marked as still downloading is reopened after a delay each time playback reaches its end.
 * onDestroy removes any pending reload before it releases the player.
 */
package com.drarenex.statussaver;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.drarenex.statussaver.downloader.entity.DownloadFileData;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.VideoCollectionData;
import com.drarenex.statussaver.player.utils.PhoneVideoResumeUtility;
import com.drarenex.statussaver.utils.Settings;
import com.drarenex.statussaver.utils.StartActivityUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The ExoPlayer screen every video ends in: a folder's videos (the static playlist of
 * PhoneVideoResumeUtility, resumed where they stopped) or one link with its headers.
 */
public class PlayerActivity extends BaseActivity implements Player.Listener {

    /**
     * Intent extra key; onCreate loads a banner ad for any value other than the default -1.
     */
    private static final String BANNER_AD_POS_EXTRA = "INTENT_EXTRA_BANNER_AD_POS";
    // Delay before a file that is still downloading is opened again at its end.
    private static final long GROWING_FILE_RELOAD_DELAY = 2000;

    private PlayerView mPlayerView;
    /**
     * Set to null in onDestroy after release, which is why the callbacks and the reload runnable
     * check it first.
     */
    private SimpleExoPlayer mPlayer;
    /**
     * Set by preparePlayer before any source is built; every source uses it, including those
     * rebuilt by mReloadGrowingFile.
     */
    private DataSource.Factory mDataSourceFactory;
    /**
     * The folder being played, or null when a single link is played.
     */
    private VideoCollectionData mMediaFolder;
    /**
     * Kept in single-link mode so mReloadGrowingFile can rebuild the same source.
     */
    private Uri mPlayUri;
    /**
     * Read only in single-link mode, from the DOWNLOAD_IN_PROGRESS extra.
     */
    private boolean mIsDownloadInProgress;
    /**
     * Posts to the main thread, where the player was built and its callbacks run.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        if (Settings.getScreenOrientation() == Settings.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        mPlayerView = findViewById(R.id.player_view);
        // Source errors show the cannot-play message and every other error type shows the generic
        // one; the integer half of the pair is fixed at 0.
        mPlayerView.setErrorMessageProvider(error -> Pair.create(0, getString(
                error.type == ExoPlaybackException.TYPE_SOURCE ? R.string.player_cannot_play_video
                        : R.string.unknown_error_while_playing)));

        mPlayer = new SimpleExoPlayer.Builder(this).build();
        // The listener is registered before preparePlayer prepares, so position and state
        // callbacks cover playback from the first video.
        mPlayer.addListener(this);
        mPlayerView.setPlayer(mPlayer);

        // When nothing can be played, the activity finishes and returns before any ad is loaded.
        if (!preparePlayer(getIntent())) {
            Toast.makeText(this, R.string.player_no_video_to_play, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (getIntent().getIntExtra(BANNER_AD_POS_EXTRA, -1) != -1) {
            loadAdMobBannerAds();
        }
    }

    /**
     * A folder video (MEDIA_FOLDER_VIDEO_PATH) plays the whole folder from its position; anything
     * else plays data_url or the intent's data. Returns false when there is nothing to play.
     */
    private boolean preparePlayer(Intent intent) {
        // This must come first, because both branches below call buildMediaSource, which reads
        // mDataSourceFactory.
        mDataSourceFactory = buildDataSourceFactory(intent);
        String folderVideoPath = intent.getStringExtra(StartActivityUtility.MEDIA_FOLDER_VIDEO_PATH);
        // The static current folder can be null or can belong to another folder, so the requested
        // path is checked against its list instead of being trusted.
        VideoCollectionData folder = PhoneVideoResumeUtility.smCurMediaItem;
        ArrayList<PhoneVideoFileData> videoList = folder != null ? folder.getVideoList() : null;
        int index = -1;
        if (folderVideoPath != null && videoList != null) {
            index = intent.getIntExtra(StartActivityUtility.MEDIA_FOLDER_POSITION, 0);
            // The path names the video; the position can be stale after deletions in the list.
            if (index < 0 || index >= videoList.size() || !folderVideoPath.equals(videoList.get(index).getPath())) {
                // Example: position 3 in a list of 3 is out of range, so the list is searched by
                // path; if no entry matches, index stays -1 and the single-file branch plays the
                // path.
                index = -1;
                for (int i = 0; i < videoList.size(); i++) {
                    if (folderVideoPath.equals(videoList.get(i).getPath())) {
                        index = i;
                        break;
                    }
                }
            }
        }

        if (index > -1) {
            mMediaFolder = folder;
            ArrayList<MediaSource> mediaSources = new ArrayList<>();
            for (PhoneVideoFileData video : videoList) {
                // One source per list entry, in list order, so player window indices equal list
                // indices; onPositionDiscontinuity and saveResumePos rely on this.
                mediaSources.add(buildMediaSource(Uri.fromFile(new File(video.getPath())), video.getSubTitlePath()));
            }
            // Starts at the chosen video at its stored resume position; when that is C.TIME_UNSET,
            // ExoPlayer uses the default start.
            mPlayer.setMediaSources(mediaSources, index, PhoneVideoResumeUtility.getResumePos(videoList, index));
        } else {
            // Order of precedence: the data_url extra, then the intent's data, then the folder
            // path as a plain file.
            String url = intent.getStringExtra(StartActivityUtility.DEFAULT_VIDEO_URL_EXTRA);
            if (url != null) {
                mPlayUri = Uri.parse(url);
            } else if (intent.getData() != null) {
                mPlayUri = intent.getData();
            } else if (folderVideoPath != null) {
                mPlayUri = Uri.fromFile(new File(folderVideoPath));
            } else {
                return false;
            }
            mIsDownloadInProgress = intent.getBooleanExtra(StartActivityUtility.DOWNLOAD_IN_PROGRESS, false);
            // Single links get no subtitle.
            mPlayer.setMediaSource(buildMediaSource(mPlayUri, null));
        }
        mPlayer.prepare();
        mPlayer.setPlayWhenReady(true);
        return true;
    }

    /**
     * The header bundle and the OkHttp flag of the intent, as StatusViewerActivity builds them; an
     * empty bundle is treated as none.
     */
    private DataSource.Factory buildDataSourceFactory(Intent intent) {
        boolean useOkHttp = intent.getBooleanExtra(StartActivityUtility.IS_USE_OK_HTTP_LIBRARY, false);
        Bundle headerBundle = intent.getBundleExtra(StartActivityUtility.PLAYER_HEADERS);
        StatusViewerApplication application = (StatusViewerApplication) getApplication();
        if (headerBundle != null && !headerBundle.isEmpty()) {
            return application.buildDataSourceFactory(useOkHttp, headerBundle);
        }
        return application.buildDataSourceFactory(useOkHttp);
    }

    private MediaSource buildMediaSource(Uri uri, String subTitlePath) {
        MediaItem mediaItem = MediaItem.fromUri(uri);
        // HLS is detected by ".m3u8" anywhere in the lowercased URI, so "x/index.M3U8?t=1"
        // matches; HLS sources return before the subtitle step.
        if (uri.toString().toLowerCase(Locale.US).contains(".m3u8")) {
            return new HlsMediaSource.Factory(mDataSourceFactory).createMediaSource(mediaItem);
        }
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(mDataSourceFactory).createMediaSource(mediaItem);
        String subTitleMimeType = getSubTitleMimeType(subTitlePath);
        if (subTitleMimeType != null) {
            // The subtitle file is side-loaded as its own single-sample source with an unset
            // duration and merged with the video.
            MediaItem.Subtitle subtitle = new MediaItem.Subtitle(Uri.fromFile(new File(subTitlePath)),
                    subTitleMimeType, null, C.SELECTION_FLAG_DEFAULT);
            MediaSource subTitleSource = new SingleSampleMediaSource.Factory(mDataSourceFactory)
                    .createMediaSource(subtitle, C.TIME_UNSET);
            return new MergingMediaSource(mediaSource, subTitleSource);
        }
        return mediaSource;
    }

    /**
     * Null for no subtitle or a format ExoPlayer cannot side-load.
     */
    private static String getSubTitleMimeType(String subTitlePath) {
        if (subTitlePath == null) {
            return null;
        }
        // Lowercased so that "Movie.SRT" still matches ".srt".
        String path = subTitlePath.toLowerCase(Locale.US);
        if (path.endsWith(".srt")) {
            return MimeTypes.APPLICATION_SUBRIP;
        } else if (path.endsWith(".vtt")) {
            return MimeTypes.TEXT_VTT;
        } else if (path.endsWith(".ass") || path.endsWith(".ssa")) {
            return MimeTypes.TEXT_SSA;
        } else if (path.endsWith(".ttml") || path.endsWith(".dfxp")) {
            return MimeTypes.APPLICATION_TTML;
        }
        return null;
    }

    /**
     * Moving to another video of the folder keeps where the previous one stopped (or forgets it when
     * it played to its end) and resumes the new one where it stopped.
     */
    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // Seeks within the same video and single-link playback leave the stored positions alone.
        if (mMediaFolder == null || oldPosition.windowIndex == newPosition.windowIndex) {
            return;
        }
        // An automatic transition means the old video played to its end.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            PhoneVideoResumeUtility.resetResumePos(mMediaFolder, oldPosition.windowIndex);
        } else {
            // Any other reason, such as the user skipping, stores where the old video stopped.
            PhoneVideoResumeUtility.setMediaPosition(mMediaFolder, oldPosition.windowIndex, oldPosition.positionMs);
        }
        long resumePos = PhoneVideoResumeUtility.getResumePos(mMediaFolder.getVideoList(), newPosition.windowIndex);
        // The new video is seeked only when it has a stored position; otherwise it starts where
        // the player put it.
        if (resumePos != C.TIME_UNSET) {
            mPlayer.seekTo(newPosition.windowIndex, resumePos);
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state != Player.STATE_ENDED) {
            return;
        }
        if (mMediaFolder != null) {
            // The last video of the folder ends without a transition, so its position is reset
            // here.
            PhoneVideoResumeUtility.resetResumePos(mMediaFolder, mPlayer.getCurrentWindowIndex());
        } else if (mIsDownloadInProgress) {
            // The file is still growing: open it again at the same position while it downloads.
            DownloadFileData downloadFileData = PhoneVideoResumeUtility.getCurPlayingDownloadFile();
            // The reload is scheduled only while the download record still reports downloading;
            // otherwise playback stays ended.
            if (downloadFileData != null && downloadFileData.isDownloading()) {
                mHandler.postDelayed(mReloadGrowingFile, GROWING_FILE_RELOAD_DELAY);
            }
        }
    }

    private final Runnable mReloadGrowingFile = new Runnable() {
        @Override
        public void run() {
            // The state is checked again because the player may have been released or restarted
            // during the delay.
            if (mPlayer != null && mPlayer.getPlaybackState() == Player.STATE_ENDED) {
                // Reopening at the current position continues from where the data ran out, now
                // with the newly downloaded bytes.
                mPlayer.setMediaSource(buildMediaSource(mPlayUri, null), mPlayer.getCurrentPosition());
                mPlayer.prepare();
            }
        }
    };

    private void saveResumePos() {
        // Skipped once ended, so the end position does not overwrite the reset made in
        // onPlaybackStateChanged.
        if (mMediaFolder != null && mPlayer != null && mPlayer.getPlaybackState() != Player.STATE_ENDED) {
            PhoneVideoResumeUtility.setMediaPosition(mMediaFolder, mPlayer.getCurrentWindowIndex(), mPlayer.getCurrentPosition());
        }
    }

    @Override
    protected void onPause() {
        saveResumePos();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mPlayer != null) {
            // Playback pauses while the screen is not visible; the player itself is kept until
            // onDestroy.
            mPlayer.setPlayWhenReady(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removed before release so a pending reload cannot run against a released player.
        mHandler.removeCallbacks(mReloadGrowingFile);
        if (mPlayer != null) {
            // The view is detached before the player is released.
            mPlayerView.setPlayer(null);
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }
}
