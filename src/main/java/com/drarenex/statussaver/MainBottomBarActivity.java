/*
 * Runs the app's main screen, where a bottom navigation switches one fragment container between
 * the status, saved, downloads and more tabs and remembers the choice in preferences and in a
 * shared view model. On create it starts and binds the download service, takes the first tab from
 * the intent or the saved choice, and either scans statuses or asks for storage permission, with
 * the scan running after the answer whether or not access was granted. Once the service connects,
 * its download list is pushed to the downloads tab each time the service reports a change. New
 * downloads go through the shared download dialog, and ads load only after consent allows them.
 */
package com.drarenex.statussaver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.drarenex.statussaver.adapters.DownloadsRecyclerViewAdapter;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.downloader.DownloadServiceBinder;
import com.drarenex.statussaver.downloader.entity.VideoInWebpageData;
import com.drarenex.statussaver.downloader.helper.DownloadDialogUtility;
import com.drarenex.statussaver.downloader.listeners.IDownloadDialogEventListener;
import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;
import com.drarenex.statussaver.downloader.listeners.IDownloadStartListener;
import com.drarenex.statussaver.downloader.listeners.IDownloadsDataRefreshListener;
import com.drarenex.statussaver.downloader.m3u8.VideoDownloadLink;
import com.drarenex.statussaver.fragment.MoreOptionsFragment;
import com.drarenex.statussaver.fragment.StatusDownloadedFragment;
import com.drarenex.statussaver.fragment.StatusViewedFragment;
import com.drarenex.statussaver.fragment.VideoDownloadListFragment;
import com.drarenex.statussaver.threads.InitDownloadThread;
import com.drarenex.statussaver.threads.StatusLoadAsynkTask;
import com.drarenex.statussaver.utils.GoogleMobileAdsConsentManager;
import com.drarenex.statussaver.utils.PermissionUtility;
import com.drarenex.statussaver.utils.PreferenceUtility;
import com.drarenex.statussaver.utils.StartActivityUtility;
import com.drarenex.statussaver.utils.StatusViewModelData;
import com.drarenex.statussaver.utils.Utility;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The main screen: a bottom navigation over the status, saved, downloads and more tabs. It binds
 * the download service for the downloads tab, starts the status scan for the status tabs, and
 * runs the new-download dialog the same way the browser does.
 */
public class MainBottomBarActivity extends BaseActivity implements VideoDownloadListFragment.OnListFragmentInteractionListener,
        View.OnClickListener, IDownloadsDataRefreshListener, IDownloadDialogEventListener, IDownloadStartListener {

    /**
     * Intent extra key that holds a bottom navigation item id; onCreate and onNewIntent open that
     * tab when the id is a menu item.
     */
    public static final String INT_EXTRA_CUR_TAB = "INT_EXTRA_CUR_TAB";
    /**
     * Request code of the system media delete prompt, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_DELETE_MEDIA = 2020;

    private BottomNavigationView mBottomNavigationView;
    private FloatingActionButton mFabView;
    private StatusViewModelData mStatusViewModel;
    private VideoDownloadService mVideoDownloadService;
    private InitDownloadThread mInitDownloadThread;
    private GoogleMobileAdsConsentManager mConsentManager;
    /**
     * Set on the first banner load, because consent can allow ads both at once and later in its
     * callback.
     */
    private boolean mIsAdsRequested;
    /**
     * Limits the update check to the first onResume of this instance.
     */
    private boolean mIsAppUpdateChecked;
    /**
     * Item id of the tab in the container; showTab uses it to skip showing the same tab again.
     */
    private int mCurTabId;
    /**
     * The download waiting on the system delete prompt, with its adapter on the next line; both
     * are cleared when the prompt's result arrives.
     */
    private IDownloadFileData mPendingDeleteItem;
    private DownloadsRecyclerViewAdapter mPendingDeleteAdapter;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mVideoDownloadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A host that binds no real service (Robolectric without a bound binder) hands null.
            if (service instanceof DownloadServiceBinder) {
                mVideoDownloadService = ((DownloadServiceBinder) service).getService();
            }
            // The init thread may have been created before the bind finished, and so with a null
            // listener; it receives the service here.
            if (mVideoDownloadService != null) {
                mVideoDownloadService.setDataRefreshListner(MainBottomBarActivity.this);
                if (mInitDownloadThread != null) {
                    mInitDownloadThread.setDownloadListener(mVideoDownloadService);
                }
            }
            // Called even without a service, in which case setDownloadListData returns early.
            setDownloadListData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_bottom_bar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mStatusViewModel = new ViewModelProvider(this).get(StatusViewModelData.class);

        mFabView = findViewById(R.id.fab);
        mFabView.setOnClickListener(this);

        mBottomNavigationView = findViewById(R.id.bottom_navigation);
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });

        // Started before any tab is shown; the connection callback then fills the downloads tab if
        // that tab is current.
        startBGVideoDownloadService();

        if (savedInstanceState == null) {
            // The tab comes from the intent when it names a menu item, otherwise from the last
            // saved choice. For example, a saved downloads choice with no extra reopens downloads.
            selectTab(getTabFromIntent(getIntent(), PreferenceUtility.getCurNavigationSelection()));
        } else {
            // The fragment manager and the navigation view restore themselves.
            mCurTabId = mBottomNavigationView.getSelectedItemId();
        }

        // API 29 and up checks a different permission than older levels. Either way the scan
        // starts now or after the permission result.
        if (hasStoragePermission()) {
            loadStatusData();
        } else {
            requestStoragePermission();
        }

        addInHouseAd();
        gatherAdsConsent();
        StartActivityUtility.isPlayingIntentReceived(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // -1 as the default means an intent without a valid tab leaves the current tab alone.
        int tabId = getTabFromIntent(intent, -1);
        if (tabId != -1) {
            selectTab(tabId);
        }
        StartActivityUtility.isPlayingIntentReceived(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mIsAppUpdateChecked) {
            mIsAppUpdateChecked = true;
            handleAppUpdate();
        }
    }

    @Override
    protected void onDestroy() {
        // The service can outlive this screen, so its callback is cleared to keep it from
        // refreshing a destroyed activity.
        if (mVideoDownloadService != null) {
            mVideoDownloadService.setDataRefreshListner(null);
        }
        // unbindService throws when the binding is not registered, and that is ignored here.
        try {
            unbindService(mServiceConnection);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While rating is asked for and not yet given, back opens the rate dialog instead of
        // leaving.
        if (DownloaderConfigInfo.isAskRateApp() && !PreferenceUtility.isAppRated()) {
            showRateAppDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void gatherAdsConsent() {
        // A failure while setting up consent is swallowed, so the screen still works without ads.
        try {
            mConsentManager = new GoogleMobileAdsConsentManager(this);
            mConsentManager.gatherConsent(error -> {
                if (mConsentManager.canRequestAds()) {
                    loadAdsAfterConsent();
                }
            });
            // Consent given in an earlier session allows ads at once.
            if (mConsentManager.canRequestAds()) {
                loadAdsAfterConsent();
            }
        } catch (Exception ignored) {
        }
    }

    private void loadAdsAfterConsent() {
        // Loads the banner at most once per instance, and not while finishing, since the consent
        // callback can arrive late.
        if (mIsAdsRequested || isFinishing()) {
            return;
        }
        mIsAdsRequested = true;
        loadAdMobBannerAds();
    }

    private int getTabFromIntent(Intent intent, int defaultTab) {
        int tabId = intent != null ? intent.getIntExtra(INT_EXTRA_CUR_TAB, -1) : -1;
        // An id that is not a menu item, such as a stale extra, is treated like a missing extra.
        if (tabId == -1 || mBottomNavigationView.getMenu().findItem(tabId) == null) {
            return defaultTab;
        }
        return tabId;
    }

    private void selectTab(int tabId) {
        // An unknown id, such as a saved choice no longer in the menu, falls back to the downloads
        // tab.
        if (mBottomNavigationView.getMenu().findItem(tabId) == null) {
            tabId = R.id.navigation_downloads;
        }
        // When the wanted item is already selected, as the default item can be on a fresh start,
        // the tab is shown directly rather than through the selection listener.
        if (mBottomNavigationView.getSelectedItemId() == tabId) {
            showTab(tabId);
        } else {
            // The selection listener shows the tab.
            mBottomNavigationView.setSelectedItemId(tabId);
        }
    }

    private void showTab(int tabId) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fl_main_fragment_container);
        // Selecting the tab already showing keeps its fragment. On the first call the container is
        // empty, so the tab is shown even if mCurTabId already matches.
        if (current != null && mCurTabId == tabId) {
            return;
        }
        Fragment fragment;
        if (tabId == R.id.navigation_status) {
            fragment = StatusViewedFragment.newInstance(2);
        } else if (tabId == R.id.navigation_saved) {
            fragment = new StatusDownloadedFragment();
        } else if (tabId == R.id.navigation_downloads) {
            fragment = new VideoDownloadListFragment();
        } else {
            fragment = new MoreOptionsFragment();
        }
        mCurTabId = tabId;
        // The tab is recorded before the commit, which runs later; onFabClicked therefore checks
        // this value together with the fragment's type.
        mStatusViewModel.setCurTab(tabId);
        // Saved so that the next fresh start opens this tab.
        PreferenceUtility.setCurNavigationSelection(tabId);
        // The more tab hides the fab when it attaches; the other tabs use it.
        if (!(fragment instanceof MoreOptionsFragment)) {
            mFabView.show();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_main_fragment_container, fragment)
                .commit();
    }

    public void showStatusViewerTab() {
        selectTab(R.id.navigation_status);
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fl_main_fragment_container);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            onFabClicked();
        } else {
            // The add-new-download button of the downloads tab
            showDownloadDialog(null);
        }
    }

    private void onFabClicked() {
        Fragment fragment = getCurrentFragment();
        int curTab = mStatusViewModel.getCurTab();
        // The recorded tab and the fragment type must agree, because just after a switch the
        // container can still hold the previous fragment.
        if (curTab == R.id.navigation_status && fragment instanceof StatusViewedFragment) {
            ((StatusViewedFragment) fragment).selectAll();
        } else if (curTab == R.id.navigation_saved && fragment instanceof StatusDownloadedFragment) {
            ((StatusDownloadedFragment) fragment).selectAll();
        } else if (curTab == R.id.navigation_downloads) {
            // The downloads action needs no fragment here, since the dialog is started from the
            // activity.
            showDownloadDialog(null);
        }
    }

    // Status tabs: permission and scan

    private boolean hasStoragePermission() {
        if (Utility.isApiLevel29AndAbove()) {
            return PermissionUtility.hasReadSDCardPermission(this);
        }
        return PermissionUtility.hasPermission(this);
    }

    private void requestStoragePermission() {
        if (Utility.isApiLevel29AndAbove()) {
            PermissionUtility.requestReadSDCardPermission(this, false);
        } else {
            PermissionUtility.requestPermission(this);
        }
    }

    private void loadStatusData() {
        // Each call starts a new scan task that is given the shared view model.
        new StatusLoadAsynkTask(this, mStatusViewModel, true).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionUtility.WRITE_STORAGE_PERMISSION_REQUEST_CODE
                || requestCode == PermissionUtility.READ_VIDEO_PERMISSION_REQUEST_CODE
                || requestCode == PermissionUtility.READ_EXTERNALSTORAGE_PERMISSION_REQUEST_CODE) {
            // An empty result, as when the request is interrupted, counts as a refusal. Only the
            // first permission's result is checked.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                onPermissionDenied(requestCode);
            } else {
                loadStatusData();
            }
        }
    }

    public void onPermissionDenied(int requestCode) {
        int msg;
        if (requestCode == PermissionUtility.WRITE_STORAGE_PERMISSION_REQUEST_CODE) {
            msg = R.string.app_required_write_stoage_permission;
        } else if (requestCode == PermissionUtility.READ_VIDEO_PERMISSION_REQUEST_CODE) {
            msg = R.string.app_required_read_stoage_permission;
        } else {
            // Covers the read-storage code and any other code, since this method is public.
            msg = R.string.app_required_read_storage_permission;
        }
        Snackbar.make(findViewById(R.id.cl_main_content), msg, Snackbar.LENGTH_LONG).show();
        // The scan runs on a refusal too, so the status tabs settle on what can be read.
        loadStatusData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A rescan happens only when the status viewer reports a change through its result.
        if (requestCode == StartActivityUtility.STATUS_VIEW && data != null
                && data.getBooleanExtra("statusinfochanged", false)) {
            loadStatusData();
        } else if (requestCode == REQUEST_CODE_DELETE_MEDIA) {
            // The item leaves the list only when the user confirmed the system prompt.
            if (resultCode == Activity.RESULT_OK && mPendingDeleteItem != null && mPendingDeleteAdapter != null) {
                mPendingDeleteAdapter.onItemDeleted(mPendingDeleteItem);
            }
            // The pending pair is cleared on every result of this code, so a later prompt never
            // acts on an old item.
            mPendingDeleteItem = null;
            mPendingDeleteAdapter = null;
        }
    }

    // Downloads tab

    private void startBGVideoDownloadService() {
        Intent bgDownload = new Intent();
        bgDownload.setClass(this, VideoDownloadService.class);
        // startService can throw when the app may not start services, for example from the
        // background on newer versions; the bind below is still tried.
        try {
            startService(bgDownload);
        } catch (Exception ignored) {
        }
        // The service is both started and bound. The bind supplies the binder used for callbacks,
        // and the start keeps the service running after onDestroy unbinds.
        bindService(bgDownload, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public VideoDownloadService getDownloadService() {
        return mVideoDownloadService;
    }

    /**
     * Pushes the service's live list to the downloads tab. The empty state is decided only once
     * the service has loaded its stored downloads; until then the tab keeps its progress bar.
     */
    public void setDownloadListData() {
        VideoDownloadService service = mVideoDownloadService;
        Fragment fragment = getCurrentFragment();
        // Nothing is pushed while no service is bound, another tab is showing, or the fragment's
        // view is not yet created.
        if (service == null || !(fragment instanceof VideoDownloadListFragment) || fragment.getView() == null) {
            return;
        }
        VideoDownloadListFragment downloadListFragment = (VideoDownloadListFragment) fragment;
        // The fragment receives the list object returned by the service; no copy is made here.
        ArrayList<IDownloadFileData> list = service.getmAllDownloadInfoList();
        downloadListFragment.onDownloadData(list);
        if (service.isFetchedFromDB()) {
            downloadListFragment.handleProgress(list);
        }
    }

    /**
     * The service calls this from download threads too, so the list is refreshed on the UI thread.
     */
    @Override
    public void onDBDataRefreshComplete() {
        runOnUiThread(this::setDownloadListData);
    }

    public void showWebBrowserActity(String url) {
        StartActivityUtility.startBrowserActivity(this, url);
    }

    public void showDownloadDialog(String url) {
        DownloadDialogUtility.showDownloadDialog(this, this, url, null, null, false, null);
    }

    @Override
    public void onDownloadInitialized(String location, String newFileName, String inputUrl, String pageReferer, int recommendedThreadCount, boolean isHideFile) {
        // Only the latest init thread is kept, so a service that connects later is handed to that
        // thread only.
        mInitDownloadThread = new InitDownloadThread(inputUrl, newFileName, location, pageReferer, this,
                recommendedThreadCount, isHideFile);
        // Passes null if the service is not yet bound; onServiceConnected sets the listener then.
        mInitDownloadThread.setDownloadListener(mVideoDownloadService);
        mInitDownloadThread.start();
        Toast.makeText(this, R.string.initializing_download, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onM3u8Download(VideoDownloadLink mediaInfo) {
        // Without a bound service the download cannot start, and a failure toast shows instead.
        if (mVideoDownloadService != null) {
            mVideoDownloadService.downloadM3u8File(mediaInfo.getSelectedLink(), mediaInfo.getDownloadLocation());
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_able_to_download_this_link, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onM3u8Download(VideoInWebpageData videoInWebPage) {
        if (mVideoDownloadService != null && videoInWebPage != null) {
            mVideoDownloadService.downloadM3u8File(videoInWebPage, videoInWebPage.getDownloadLocation());
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.not_able_to_download_this_link, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void playVideo(Activity activity, String videoUrl, String referer) {
        // The new-download dialog never asks its listener to play; downloads play from their rows.
    }

    @Override
    public void onBgDownloadStarted(final String inUrl, final String inFileName) {
        runOnUiThread(() -> Toast.makeText(MainBottomBarActivity.this, R.string.download_started, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void onHtmlLink(String pageLink) {
        // A page link is reported as an unknown download error, because onDownloadError falls back
        // to that message when the text is null.
        onDownloadError(null, null);
    }

    @Override
    public void onDownloadError(final String inUrl, final String inMsg) {
        runOnUiThread(() -> {
            String errMsg = inMsg != null ? inMsg : getString(R.string.unknown_error_while_downloading);
            Snackbar.make(findViewById(R.id.cl_main_content), errMsg, Snackbar.LENGTH_LONG).show();
        });
    }

    /**
     * Where the file of a download is: its MediaStore row, else its direct path, else the location
     * and name it was started with.
     */
    private String getDownloadFilePath(IDownloadFileData downloadFileData) {
        if (downloadFileData.getMediaStoreUri() != null) {
            return downloadFileData.getMediaStoreUri();
        }
        if (downloadFileData.getDirectLink() != null) {
            return downloadFileData.getDirectLink();
        }
        // For example, location "/storage/Download" and name "a.mp4" give
        // "/storage/Download/a.mp4".
        return downloadFileData.getLocation() + "/" + downloadFileData.getFileName();
    }

    private void playDownloadedFile(IDownloadFileData downloadFileData) {
        // The last argument is true while the download is unfinished.
        StartActivityUtility.launchPlayer(this, getDownloadFilePath(downloadFileData), null, false, -1,
                !downloadFileData.isIsFinished());
    }

    @Override
    public void onListFragmentInteraction(final IDownloadFileData downloadFileData, boolean play) {
        if (downloadFileData == null) {
            return;
        }
        // A play request opens the player directly; otherwise an info dialog with a play button is
        // shown.
        if (play) {
            playDownloadedFile(downloadFileData);
            return;
        }
        StringBuilder info = new StringBuilder();
        appendInfo(info, R.string.download_info_status, downloadFileData.getStrStatus());
        appendInfo(info, R.string.download_info_size, downloadFileData.getSizeInfoDisplay());
        appendInfo(info, R.string.download_info_location, getDownloadFilePath(downloadFileData));
        appendInfo(info, R.string.download_info_url, downloadFileData.getUrl());
        appendInfo(info, R.string.download_info_page, downloadFileData.getWebPageUrl());
        new AlertDialog.Builder(this)
                .setTitle(downloadFileData.getFileName())
                .setMessage(info.toString())
                .setPositiveButton(R.string.play, (dialog, which) -> playDownloadedFile(downloadFileData))
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private void appendInfo(StringBuilder info, int labelResId, String value) {
        // A null field drops its whole line, so the dialog lists only what the download has.
        if (value != null) {
            info.append(getString(labelResId)).append(value).append("\n");
        }
    }

    @Override
    public void postRunnable(Runnable runnable) {
        // Lets callers on other threads run work on the UI thread.
        runOnUiThread(runnable);
    }

    @Override
    public void onItemDeleted(IDownloadFileData obj) {
        // Nothing is removed when no service is bound.
        if (mVideoDownloadService != null) {
            mVideoDownloadService.onItemDeleted(obj);
        }
    }

    /**
     * On API 30 and up a MediaStore row of another install cannot be deleted directly; the user
     * confirms the system delete request, and onActivityResult removes the item on RESULT_OK.
     */
    @Override
    public void deleteMediaInSharedStorage(IDownloadFileData dfd, DownloadsRecyclerViewAdapter mDownloadItemRecycleAdapter) throws IntentSender.SendIntentException {
        // Below API 30, or without a MediaStore row, this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && dfd.getMediaStoreUri() != null) {
            PendingIntent deleteRequest = MediaStore.createDeleteRequest(getContentResolver(),
                    Collections.singletonList(Uri.parse(dfd.getMediaStoreUri())));
            // Stored before the prompt starts so that onActivityResult can find the item and its
            // adapter.
            mPendingDeleteItem = dfd;
            mPendingDeleteAdapter = mDownloadItemRecycleAdapter;
            startIntentSenderForResult(deleteRequest.getIntentSender(), REQUEST_CODE_DELETE_MEDIA,
                    null, 0, 0, 0);
        }
    }
}
