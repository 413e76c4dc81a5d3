/*
 * Full-screen pager over a list of StatusInfo items, taken from intent extras or from
 * StatusInfoCache. The list is shown through a StatusViewerPagerAdapter set up with a media data
 * source, the saved mute setting and the mute button. The toolbar buttons act on the current page:
 * save, share, delete after confirmation, and mute the nearby players. Leaving by back may first
 * show an interstitial, with the finish deferred to the ad callbacks through mIsActivityFinishing.
 * Any save or delete makes the activity return a "statusinfochanged" result. onStop pauses
 * playback and remembers the page, onResume resumes only on that same page, and onDestroy stops
 * the player and clears the thumbnail cache.
 */
package com.drarenex.statussaver;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.drarenex.statussaver.adapters.StatusViewerPagerAdapter;
import com.drarenex.statussaver.cache.VideoThumbUtility;
import com.drarenex.statussaver.player.entity.StatusInfo;
import com.drarenex.statussaver.utils.PreferenceUtility;
import com.drarenex.statussaver.utils.StatusInfoCache;
import com.drarenex.statussaver.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;

public class StatusViewerActivity extends BaseActivity implements View.OnClickListener {

    private View mBackButton, mDownloadBtn, mShareBtn, mDeleteBtn, mStatusNotFoundTxt;
    private ViewPager2 mStatusViewerPager2;
    private StatusViewerPagerAdapter mStatusViewerPagerAdapter;
    private AudioManager mAudioManager;
    /**
     * Set by every save attempt and every confirmed delete, before the outcome is known.
     * setResultInfo reports it to the caller.
     */
    private boolean mIsChanged;
    /**
     * Read from the "iswhatsappfile" extra. It is passed to the adapter and picks which UiUtils
     * delete routine runs.
     */
    private boolean mIsWhatsAppFiles;
    /**
     * Set when back is pressed and an interstitial takes over the screen. The ad callbacks finish
     * the activity only when this is true.
     */
    private boolean mIsActivityFinishing;
    private ImageView mMuteBtn;
    /**
     * The "statusstate" extra. When it equals StatusInfo.TYPE_VIEWED_STATUS, a deleted item stays
     * in the pager with its save button back; otherwise the item is removed.
     */
    private int mStatusViewedState;
    /**
     * Page that was current in onStop. It is -1 until the first stop, and pages are never
     * negative, so the first onResume never calls resumeVideo.
     */
    private int mCurViewPagerItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_viewer);
        mCurViewPagerItem = -1;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mStatusViewerPager2 = findViewById(R.id.status_viewer_pager);
        mMuteBtn = findViewById(R.id.img_mute_btn);
        Intent intent = getIntent();
        mStatusViewedState = intent.getIntExtra("statusstate", 0);
        int statusPos = intent.getIntExtra("clickedpos", 0);
        ArrayList<StatusInfo> statusList;
        // The list comes from the first source found: the full list in "allwhatsappstatus", then
        // StatusInfoCache.smAllWhatsappData, then a one-item list built from "whatsappimages". In
        // the last case the position is forced to 0, since only that item exists.
        if (intent.hasExtra("allwhatsappstatus")) {
            statusList = (ArrayList<StatusInfo>) intent.getSerializableExtra("allwhatsappstatus");
        } else if (StatusInfoCache.smAllWhatsappData != null) {
            statusList = StatusInfoCache.smAllWhatsappData;
        } else {
            StatusInfo statusInfo = (StatusInfo) intent.getSerializableExtra("whatsappimages");
            statusList = new ArrayList<>();
            statusList.add(statusInfo);
            statusPos = 0;
        }
        // Passes false for useBandwidthMeter. buildDataSourceFactory decides whether request
        // headers are added.
        DataSource.Factory mediaDataSourceFactory = buildDataSourceFactory(false);
        // The stored mute preference sets both the adapter's starting state and the button icon,
        // so the two agree at start.
        boolean isVideoOnMute = PreferenceUtility.isVideoStatusMute();
        mStatusViewerPagerAdapter = new StatusViewerPagerAdapter(this, statusList, mStatusViewerPager2, mediaDataSourceFactory,  mAudioManager, isVideoOnMute, mMuteBtn);

        mStatusViewerPager2.setAdapter(mStatusViewerPagerAdapter);

        mIsWhatsAppFiles = getIntent().getBooleanExtra("iswhatsappfile", false);
        mStatusViewerPagerAdapter.setIsWhatsAppFile(mIsWhatsAppFiles);

        mBackButton = findViewById(R.id.img_back_button);
        mDownloadBtn = findViewById(R.id.img_download_status_btn);
        mShareBtn = findViewById(R.id.img_share_status_btn);
        mDeleteBtn = findViewById(R.id.img_delete_status_btn);
        // The adapter also gets the download and delete buttons. The code below sets their first
        // state only for the item the pager opens on.
        mStatusViewerPagerAdapter.handleMenu(mDownloadBtn, mDeleteBtn);
        mMuteBtn.setOnClickListener(this);
        setVolumeImage(isVideoOnMute);

        // An item already saved shows delete; one not yet saved shows download.
        StatusInfo curStatusInfo = statusList.get(statusPos);
        if (curStatusInfo.mIsDownloded) {
            mDeleteBtn.setVisibility(View.VISIBLE);
            mDownloadBtn.setVisibility(View.GONE);
        } else {
            mDeleteBtn.setVisibility(View.GONE);
            mDownloadBtn.setVisibility(View.VISIBLE);
        }

        mBackButton.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);

        // Page selection and scroll-state changes are forwarded to the adapter. onPageScrolled
        // only calls super.
        mStatusViewerPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                mStatusViewerPagerAdapter.setPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                mStatusViewerPagerAdapter.onPageScrollStateChanged(state);
            }
        });
        mStatusNotFoundTxt = findViewById(R.id.txt_status_not_found);

        // An empty list shows the not-found text at start. It is checked again after each
        // confirmed delete.
        handleNoStatusMsg();
        loadAdMobBannerAds();
        clearInterstitialAd();
        // Any earlier interstitial is cleared before a new one loads with mFullScreenAdCallBack.
        // That callback handles the deferred finish after back.
        loadAdMobInterstitialAd(mFullScreenAdCallBack, "ca-app-pub-0000000000000000/0000000000");
        // The jump to the clicked item happens last, without animation, after the adapter and page
        // callback are in place.
        mStatusViewerPager2.setCurrentItem(statusPos, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mStatusViewerPager2 != null && mStatusViewerPagerAdapter != null) {
            int curItem = mStatusViewerPager2.getCurrentItem();
            if (mCurViewPagerItem == curItem) {
                // the same page was current in onStop(), where its player was paused, so just resume.
                // Else, take no action. View is already in correct state here
                mStatusViewerPagerAdapter.resumeVideo();
            }
        }
    }

    private void setVolumeImage(boolean isVideoOnMute) {
        if (isVideoOnMute) {
            mMuteBtn.setImageResource(R.drawable.ic_volume_off);
        } else {
            mMuteBtn.setImageResource(R.drawable.ic_volume_up);
        }
    }

    /**
     * A count of zero or less shows the not-found text. A null adapter leaves the view as it is.
     */
    private void handleNoStatusMsg() {
        if (mStatusViewerPagerAdapter != null) {
            if (mStatusViewerPagerAdapter.getItemCount() <= 0) {
                mStatusNotFoundTxt.setVisibility(View.VISIBLE);
            } else {
                mStatusNotFoundTxt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The application's header-aware factory is used only when the
     * "StartActivityUtility.player_headers" bundle is present and not empty. A missing intent or
     * bundle falls through to the plain factory.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle headerBundle = intent.getBundleExtra("StartActivityUtility.player_headers");
            if (headerBundle != null && !headerBundle.isEmpty()) {
                return ((StatusViewerApplication) getApplication())
                        .buildDataSourceFactory(useBandwidthMeter, headerBundle);
            }
        }
        return ((StatusViewerApplication) getApplication()).buildDataSourceFactory(useBandwidthMeter);
    }

    @Override
    protected void onStop() {
        // Pause comes first, then the page is recorded, so that onResume can tell whether the same
        // page is still shown.
        if (mStatusViewerPagerAdapter != null) {
            mStatusViewerPagerAdapter.pauseVideo();
            mCurViewPagerItem = mStatusViewerPager2.getCurrentItem();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mStatusViewerPagerAdapter != null) {
            // The adapter's player is stopped before the status thumbnail cache is cleared and
            // super runs.
            mStatusViewerPagerAdapter.stopPlayer();
        }
        VideoThumbUtility.clearStatusCache();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back_button: {
                // When showInterstitial returns false, the result is set and the activity finishes
                // at once. When it returns true, video pauses and an ad callback finishes later.
                if (!showInterstitial()) {
                    setResultInfo();
                    finish();
                } else {
                    mIsActivityFinishing = true;
                    mStatusViewerPagerAdapter.pauseVideo();
                }
            }
            break;

            case R.id.img_download_status_btn: {
                mIsChanged = true;
                // Save acts on the page now shown, not on the position the activity opened with.
                int curPos = mStatusViewerPager2.getCurrentItem();
                StatusInfo curStatusInfo = mStatusViewerPagerAdapter.getItemAt(curPos);
                File saveFile = UiUtils.saveCurStatus(curStatusInfo);
                // The UI is marked as saved only if the file really exists afterwards; a failed
                // copy gives null.
                if (saveFile != null && saveFile.exists()) {
                    curStatusInfo.mIsDownloded = true;
                    mDeleteBtn.setVisibility(View.VISIBLE);
                    mDownloadBtn.setVisibility(View.GONE);
                    Toast.makeText(this, R.string.status_saved_to_gallery, Toast.LENGTH_LONG).show();
                    // The saved file is passed to the media scanner so it is added to the media
                    // store. The completion listener does nothing.
                    String[] filePath = {saveFile.getAbsolutePath()};
                    MediaScannerConnection.scanFile(this, filePath, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                }
            }
            break;

            case R.id.img_share_status_btn: {
                int curPos = mStatusViewerPager2.getCurrentItem();
                StatusInfo currentStatusInfo = mStatusViewerPagerAdapter.getItemAt(curPos) ;
                // A null item at the current position means there is nothing to share, and the
                // click is ignored.
                if (currentStatusInfo != null) {
                    UiUtils.shareStatusFile(this, currentStatusInfo);
                }
            }
            break;

            case R.id.img_delete_status_btn: {
                AlertDialog.Builder builder = new AlertDialog.Builder(StatusViewerActivity.this);
                // Deletion runs only from the confirm button. The negative button has a null
                // listener, so it just closes the dialog.
                builder.setTitle("Confirm").setMessage(R.string.delete_status_msg).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mIsChanged = true;
                        int curPos = mStatusViewerPager2.getCurrentItem();
                        StatusInfo currentStatusInfo = mStatusViewerPagerAdapter.getItemAt(curPos);
                        if (currentStatusInfo != null) {
                            boolean isDeleted;
                            // mIsWhatsAppFiles chooses between the two UiUtils delete routines.
                            // Both report success as a boolean.
                            if (mIsWhatsAppFiles) {
                                isDeleted = UiUtils.deleteWhatsAppFiles(StatusViewerActivity.this, currentStatusInfo);
                            } else {
                                isDeleted = UiUtils.deleteStatusFiles(StatusViewerActivity.this, currentStatusInfo);
                            }
                            if (isDeleted) {
                                currentStatusInfo.mIsDownloded = false;
                                // In a viewed-status list the item stays and its buttons flip back
                                // to save. In other lists the page is removed from the adapter.
                                if (mStatusViewedState == StatusInfo.TYPE_VIEWED_STATUS) {
                                    mDeleteBtn.setVisibility(View.GONE);
                                    mDownloadBtn.setVisibility(View.VISIBLE);
                                } else {
                                    mStatusViewerPagerAdapter.removeItem(curPos);
                                }
                            }
                            // Runs whether or not the delete succeeded. After the last item is
                            // removed the count is 0, so the not-found text appears.
                            handleNoStatusMsg();
                        }
                    }
                })
                        .setNegativeButton(android.R.string.no, null).show();
            }
            break;

            case R.id.img_mute_btn: {
                // toggleMute returns the new state. That state drives the icon, the stored
                // preference and the player volumes below.
                boolean toMute = mStatusViewerPagerAdapter.toggleMute();
                setVolumeImage(toMute);
                PreferenceUtility.setMute(toMute);
                int curPos = mStatusViewerPager2.getCurrentItem();
                int totalItem = mStatusViewerPagerAdapter.getItemCount();
                // The current page and its neighbours are updated. For example, at position 0 of 3
                // items pages 0 and 1 are set, and -1 is skipped by the bounds checks.
                if (curPos > -1 && curPos < totalItem) {
                    setVolumeOfItem(curPos, toMute);
                    int nextItemPos = curPos + 1;
                    int prevItemPos = curPos - 1;
                    if (nextItemPos < totalItem) {
                        setVolumeOfItem(nextItemPos, toMute);
                    }
                    if (prevItemPos > -1) {
                        setVolumeOfItem(prevItemPos, toMute);
                    }
                }
            }
            break;
        }
    }

    private void setVolumeOfItem(int position, boolean mute) {
        // Finds a page by a view tag equal to its position. A page with no view, or with no
        // status_player_view, is skipped, so image pages are left alone.
        View pageView = mStatusViewerPager2.findViewWithTag(position);
        if (pageView != null) {
            PlayerView statusPlayerView = pageView.findViewById(R.id.status_player_view);
            if (statusPlayerView != null) {
                int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                SimpleExoPlayer player = (SimpleExoPlayer) statusPlayerView.getPlayer();
                // Muting sets the player volume to 0. Unmuting passes the current music-stream
                // volume read above.
                if (mute) {
                    player.setVolume(0);
                } else {
                    player.setVolume(streamVolume);
                }
            }
        }
    }


    /**
     * Interstitial callbacks. Only failure and dismissal finish the activity, and only after a
     * back press set mIsActivityFinishing.
     */
    private FullScreenContentCallback mFullScreenAdCallBack = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {

            // Called when fullscreen content is shown.
            StatusViewerActivity.this.clearInterstitialAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show; a pending finish happens now.
            StatusViewerActivity.this.clearInterstitialAd();
            if (mIsActivityFinishing) {
                setResultInfo();
                finish();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            if (mIsActivityFinishing) {
                setResultInfo();
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back is ignored while the current image is scaled. Otherwise it acts like the back
        // button: finish now, or pause and let an ad callback finish. super.onBackPressed is never
        // called.
        if (!mStatusViewerPagerAdapter.isCurImageScaled()) {
            if (!showInterstitial()) {
                setResultInfo();
                finish();
            } else {
                mIsActivityFinishing = true;
                mStatusViewerPagerAdapter.pauseVideo();
            }
        }
    }

    private void setResultInfo() {
        // The result is set only when something changed. Otherwise none is set, and the caller
        // sees RESULT_CANCELED.
        if (mIsChanged) {
            Intent result = new Intent();
            result.putExtra("statusinfochanged", true);
            setResult(RESULT_OK, result);
        }
    }
}
