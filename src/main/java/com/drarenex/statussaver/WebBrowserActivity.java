/*
 * Runs an in-app web browser that finds video links in the pages it shows and hands them to a
 * background download service. Videos are found two ways: JavaScript injected after each page load
 * passes the page HTML back through a JavaScript bridge, and network requests are watched for
 * video-like URLs while media plays. Both paths filter URLs against per-site and generic rules,
 * cache the result per page URL, and feed unknown entries to a worker thread that fetches size and
 * type data into a shared map. The list panel, the "videos found" bar and the count badge are
 * redrawn from that cache. Downloads, interstitial and banner ads, bookmarks, history and an
 * options menu are wired through the same activity.
 */
package com.drarenex.statussaver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.drarenex.statussaver.adapters.WebPageVideoAdapter;
import com.drarenex.statussaver.browser.adapter.SearchSuggestionAdapter;
import com.drarenex.statussaver.browser.db.BookmarkSqliteUtlity;
import com.drarenex.statussaver.browser.db.BrowserHistorySqliteHelper;
import com.drarenex.statussaver.browser.entity.WebHistoryLinkData;
import com.drarenex.statussaver.browser.listener.WebPageVideoSizeCalculateListener;
import com.drarenex.statussaver.browser.utils.BlockWebLinkUtility;
import com.drarenex.statussaver.browser.utils.WebBrowserUtility;
import com.drarenex.statussaver.browser.utils.WebHistoryUpdateTask;
import com.drarenex.statussaver.browser.utils.WebPageVideoSorter;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.config.entity.WebParseLogic;
import com.drarenex.statussaver.config.entity.WebsiteInfo;
import com.drarenex.statussaver.config.listener.IOnWebParseLogicListener;
import com.drarenex.statussaver.downloader.DownloadServiceBinder;
import com.drarenex.statussaver.downloader.entity.VideoInWebpageData;
import com.drarenex.statussaver.downloader.entity.WebpageVideoSizeData;
import com.drarenex.statussaver.downloader.helper.DownloadDialogUtility;
import com.drarenex.statussaver.downloader.listeners.IDownloadDialogEventListener;
import com.drarenex.statussaver.downloader.listeners.IDownloadStartListener;
import com.drarenex.statussaver.downloader.m3u8.IEmbededVideo;
import com.drarenex.statussaver.downloader.m3u8.IWebVideoSizeData;
import com.drarenex.statussaver.downloader.m3u8.NonVideoFile;
import com.drarenex.statussaver.downloader.m3u8.VideoDownloadLink;
import com.drarenex.statussaver.downloader.thread.WebPageVideoSizeCalculateThread;
import com.drarenex.statussaver.threads.InitDownloadThread;
import com.drarenex.statussaver.utils.AdMobAdsUtility;
import com.drarenex.statussaver.utils.Constants;
import com.drarenex.statussaver.utils.NetworkUtility;
import com.drarenex.statussaver.utils.PermissionUtility;
import com.drarenex.statussaver.utils.PreferenceUtility;
import com.drarenex.statussaver.utils.Settings;
import com.drarenex.statussaver.utils.StartActivityUtility;
import com.drarenex.statussaver.utils.Utility;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is itself the callback target for the download dialog, the download start thread,
 * swipe-to-refresh, the size worker thread and the parse-rule loader, so most results arrive back
 * here as interface methods.
 */
public class WebBrowserActivity extends BaseActivity implements IDownloadDialogEventListener, IDownloadStartListener,
        View.OnClickListener, DialogInterface.OnDismissListener, SwipeRefreshLayout.OnRefreshListener,
        WebPageVideoSizeCalculateListener, IOnWebParseLogicListener {
    /**
     * Opened lazily by getHistoryHandler and closed and nulled in onPause, so callers must always
     * go through getHistoryHandler rather than read this field.
     */
    private BrowserHistorySqliteHelper mBrowserHtrySqliteHelper;
    /**
     * Shared with the size worker thread, which fills it with a size or type result per video URL;
     * the lookups here decide whether an entry is kept, replaced or dropped.
     */
    private final HashMap<String, IWebVideoSizeData> mVideoFileSizeInfoHash = new HashMap<>();
    private String mPageTitle;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private Snackbar mPostNotificationSnack;
    private SwipeRefreshLayout mSwipeToRefresh;
    private VideoDownloadService mVideoDownloadService;
    private InitDownloadThread mInitDownloadThread;
    /**
     * Only ever set to an http-prefixed URL, so it keeps the last real page while about:blank or
     * other schemes are loaded; it is the key into the per-page caches.
     */
    private String mCurrentPageUrl;
    private ProgressDialog mProgressDialog;
    /**
     * At most one worker is referenced at a time; startMediaMetaInfoDownloader either starts a new
     * one or queues more items on a live one.
     */
    private WebPageVideoSizeCalculateThread mWebPageVideoSizeCalculateThread;
    /**
     * URLs reported by onBgDownloadStarted, checked by startMediaMetaInfoDownloader to flag list
     * entries that are already downloading.
     */
    private final ArrayList<String> mCurDownloadingUrl = new ArrayList<>();
    /**
     * Set when exit is requested while an interstitial is showing, so the ad callback finishes the
     * activity once the ad closes.
     */
    private boolean mIsActivityFinishing;
    /**
     * Time in milliseconds of the last interstitial shown from the downloads action, used by
     * showDownloads to space ads out.
     */
    private long mShownInterstitialAdTime;
    /**
     * Guards loadInterstitialAdForFirstTime so the first interstitial load is requested only once
     * per activity.
     */
    private boolean mIsInterstitialAdLoded;
    /**
     * True while a shown video list has not led to a download; hiding the list or dismissing a
     * dialog then shows the "videos found" bar again.
     */
    private boolean mVideoDetectorIgnored;
    private AdView mAdViewVideoList;
    private BookmarkSqliteUtlity mBookmarkHandler;
    private View mMainLayout;
    private EditText mUrlDisplayEditText;
    private LinearLayout mAutoCompleteLinearLayoutParent;
    private ImageView mHeaderMenuBack;
    private ImageView mHeaderForward;
    private ImageView mHeaderBookmark;
    private ListPopupWindow mOptionMenuPopupWindow;
    private ImageView mMoreOptionsView;
    private View mDownloadProgressLayout;
    private View mSearchIndicatorView;
    private View mProgressIndicator;
    private TextView mTxtDownloadMsg;
    /**
     * Set when an interstitial is shown instead of opening the downloads screen, so the ad
     * callback opens it after the ad closes.
     */
    private boolean mIsDownloadsClicked;
    private AutoCompleteTextView mAutoCompleteTextView;
    private SearchSuggestionAdapter mSearchSuggestionAdapter;
    /**
     * Kept so onActivityResult can write a chosen folder path into the dialog's location field
     * while it is still showing.
     */
    public AlertDialog mNewDownloadAlerDialog;
    /**
     * URL the current mPageTitle belongs to; file names use the title only when this matches the
     * page being parsed.
     */
    private String mWebpageTitleUrl;
    private WebPageVideoAdapter mWebPageVideoAdapter;
    private View mRelativeLayoutVideosInPage;
    private TextView mTextViewNoOfVideos;
    private View mHelpGuideRelativeLayoutParent;
    /**
     * The service binds asynchronously, so a download thread created before the binding completes
     * gets its listener here instead of at creation.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the latest InitDownloadThread is patched; earlier threads keep whatever
            // listener they had when started.
            mVideoDownloadService = ((DownloadServiceBinder) service).getService();
            if (mInitDownloadThread != null) {
                mInitDownloadThread.setDownloadListener(mVideoDownloadService);
            }
        }
    };

    /**
     * Handles both normal dismissal and failure to show the same way, so a pending
     * downloads-screen launch or exit still happens when the ad never appears.
     */
    private FullScreenContentCallback mAdListener = new FullScreenContentCallback(){
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            handleAdsClosed();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            handleAdsClosed();
        }

        // Order matters: the downloads screen opens first, then the activity either finishes or,
        // if still alive, requests the next interstitial.
        private void handleAdsClosed() {
            if (mIsDownloadsClicked) {
                showDownloadListActivity();
                mIsDownloadsClicked = false;
            }
            if (mIsActivityFinishing) {
                finish();
            }
            else if (!isDestroyed) {
                // Passes this callback object again, so the next ad reports through the same
                // dismissal logic.
                loadAdMobInterstitialAd(this, "ca-app-pub-0000000000000000/0000000000");
            }
        }
    };
    /**
     * Set to true the first time the list panel is shown and never reset here, so back-press
     * auto-showing of the list happens once per activity.
     */
    private boolean mIsVideoUrlListShown;
    private BlockWebLinkUtility mBlockWebLinkUtility;
    /**
     * Video-like URLs seen as network requests for the current page; cleared whenever the page
     * changes and merged into every parse result.
     */
    private final Stack<String> mStoredUrlPlayingInWeb = new Stack<>();
    /**
     * Keyed by page URL; synchronized because the JavaScript bridge and request interception write
     * it off the main thread.
     */
    private final Map<String, ArrayList<IEmbededVideo>> mCachedVideoUrlMap = Collections.synchronizedMap(new HashMap<>());
    private final ArrayList<IEmbededVideo> mCachedVideoList = new ArrayList<>();
    /**
     * Once a cleartext error is retried over https this stays true, and back presses then skip
     * WebView history and go straight to the exit path.
     */
    private boolean mClearTextErrorReceived;
    /**
     * Page URL the intercepted-request state belongs to; when the current page differs, the stored
     * playing URLs are reset.
     */
    private String mPrevInterceptRequestUrl;
    /**
     * Checked before showing dialogs or reloading ads so nothing is shown after onDestroy has
     * started.
     */
    private boolean isDestroyed;
    /**
     * Page URL to site-specific parsing rules, filled on each history update and read by the URL
     * filters and m3u8 checks.
     */
    private final Map<String,WebsiteInfo> mWebParseLogicHash = Collections.synchronizedMap(new HashMap<>());
    /**
     * Generic block lists from the parse-rule loader; they stay null until onWebParseLogicObtained
     * delivers them and filters skip them while null.
     */
    private List<String> mGenericBlockStringList;
    private List<String> mGenericRegularExpressionList;
    private ArrayList<WebsiteInfo> mWebsiteInfoList;
    /**
     * Read and cleared here; when it holds entries they are appended to the results of
     * processHTML.
     */
    private ArrayList<IEmbededVideo> mVideoDetectedWhilePlaying;

    /**
     * Sets up the views, the WebView, search suggestions, bookmarks and the options menu, and
     * starts loading parse rules.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting and binding the download service first gives onServiceConnected time to fill
        // mVideoDownloadService before any download path checks it for null.
        startBGVideoDownloadService();
        setContentView(R.layout.activity_web_browser_layout);
        mBlockWebLinkUtility = new BlockWebLinkUtility();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The adapter starts empty and gets its data from showDialogFragment.
        mWebPageVideoAdapter = new WebPageVideoAdapter(this, null, this);
        mSwipeToRefresh = findViewById(R.id.swipeRefreshLayout);
        mSwipeToRefresh.setOnRefreshListener(this);
        mMainLayout = findViewById(R.id.private_browser_main_layout);

        mHelpGuideRelativeLayoutParent = findViewById(R.id.rl_step_by_step_guide_text);
        // The step-by-step guide is shown only when the launching intent asks for it.
        boolean isShowHelp = getIntent().getBooleanExtra("IS_SHOW_HELP", false);
        if (isShowHelp) {
            mHelpGuideRelativeLayoutParent.setVisibility(View.VISIBLE);
        }

        mAutoCompleteLinearLayoutParent = findViewById(R.id.ll_autocomplete_view_holder);
        // This field only displays the current URL; tapping the bar opens the autocomplete editor,
        // which writes back into it before navigating.
        final EditText urlDisplay = mUrlDisplayEditText = findViewById(R.id.edit_text_search_type_url);
        View searchEditDisplay = findViewById(R.id.browser_search_bar_top_view);
        mMoreOptionsView = findViewById(R.id.iv_more_menu_options);

        View videoNotificationTextView = findViewById(R.id.rl_no_of_videos_present_view);
        videoNotificationTextView.setOnClickListener(this);
        mTextViewNoOfVideos = findViewById(R.id.txt_no_of_videos_present);

        View btnClearText = findViewById(R.id.iv_clear_auto_complete);

        mRelativeLayoutVideosInPage = findViewById(R.id.rl_videos_in_webpage);

        mDownloadProgressLayout = findViewById(R.id.ll_downloads_progress_placeholder);
        mProgressIndicator = findViewById(R.id.progress_download_indicator);
        View showDownloadsSnackBarBtn = findViewById(R.id.btn_show_downloads);
        // Opens the downloads screen and hides the progress strip in one tap.
        showDownloadsSnackBarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDownloads();
                hideProgressLayout();
            }
        });
        mTxtDownloadMsg = findViewById(R.id.txt_download_msg);
        RecyclerView recyclerView = findViewById(R.id.recycle_view_video_list);
        recyclerView.setVisibility(View.VISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(mWebPageVideoAdapter);
        // Tapping the panel background or its label closes the video list.
        if (mRelativeLayoutVideosInPage != null) {
            mRelativeLayoutVideosInPage.setOnClickListener(v -> hideVideoListDialog());
        }
        View txtVideoPresent = findViewById(R.id.txt_video_present_label);
        if (txtVideoPresent != null) {
            txtVideoPresent.setOnClickListener(v -> hideVideoListDialog());
        }

        btnClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAutoCompleteTextView.setText("");
            }
        });
        mSearchIndicatorView = findViewById(R.id.search_edit_text_divider);
        searchEditDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAutoCompleteTextLayout();
            }
        });
        searchEditDisplay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showAutoCompleteTextLayout();
                return false;
            }
        });
        final AutoCompleteTextView autoCompleteTextView = mAutoCompleteTextView = findViewById(R.id.ac_search_video_display);
        // Must run before initializeSearchSuggestions, because the suggestion adapter is given
        // mBookmarkHandler.
        initBookmark();
        initializeSearchSuggestions(autoCompleteTextView);
        autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Any of these IME actions or a hardware Enter submits the text; other actions
                // fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    Editable editable = autoCompleteTextView.getText();
                    // Empty input is consumed so the keyboard action does nothing.
                    if (editable != null && editable.toString().isEmpty()) {
                        return true;
                    }
                    mAutoCompleteLinearLayoutParent.setVisibility(View.GONE);
                    // showUrl reads from the display field, so the typed text is copied there
                    // first.
                    urlDisplay.setText(editable);
                    showUrl();
                    hideKeyBoard();
                    mAutoCompleteTextView.dismissDropDown();
                    hideAutoCompleteLayout();
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        mSearchIndicatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAutoCompleteLayout();
                hideKeyBoard();
            }
        });
        FloatingActionButton fab = findViewById(R.id.fab_add_new_download);
        // When downloads are disabled by config the button is hidden and never gets a listener.
        if (DownloaderConfigInfo.isDownloadBtnEnabled()) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showVideosInPage();
                }
            });
        }
        else {
            fab.hide();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // Creates and configures mWebView; the click handlers above only touch it when invoked, so
        // this can run after them.
        initialize();
        if (!PermissionUtility.hasPermission(this)) {
            PermissionUtility.requestPermission(this);
        }
        initOptionsPopup();
        addInHouseAd();
        // Rules arrive through onWebParseLogicObtained or onWebParseLogicError; until then only
        // the hard-coded filters apply.
        Utility.downloadLinkParseLogic( this);
    }

    @Override
    public void onWebParseLogicObtained(WebParseLogic webParse) {
        if (webParse != null) {
            mGenericBlockStringList = webParse.getGenericBlockUrlStringList();
            mGenericRegularExpressionList = webParse.getGenericRegularExpressionList();
            mWebsiteInfoList = webParse.getWebInfoList();
        }
    }

    /**
     * Requests the first interstitial only when a video list has been found, and only once.
     */
    private void loadInterstitialAdForFirstTime() {
        if (!mIsInterstitialAdLoded) {
            loadAdMobInterstitialAd(mAdListener, "ca-app-pub-0000000000000000/0000000000");
            mIsInterstitialAdLoded = true;
        }
    }

    /**
     * Dialog and page are torn down before unbinding, and isDestroyed is set before stopping the
     * worker so callbacks already queued see it.
     */
    @Override
    protected void onDestroy() {
        stopProgressDialog();
        // Loading a blank page stops any media or scripts still running in the page.
        mWebView.loadUrl("about:blank");
        unbindService(mServiceConnection);
        isDestroyed = true;
        // A null page URL makes the stop unconditional.
        stopMediaSizeInfoCalculatorThread(null);
        super.onDestroy();
    }

    /**
     * The history database is closed on every pause; getHistoryHandler reopens it on the next use.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mBrowserHtrySqliteHelper != null) {
                if (mBrowserHtrySqliteHelper.isOpen()) {
                    mBrowserHtrySqliteHelper.close();
                }
                mBrowserHtrySqliteHelper = null;
            }
        }
        catch (Exception ignored) {

        }
    }

    /**
     * Dismisses and forgets the dialog so startPleaseWaitInitializingDialog creates a fresh one
     * next time.
     */
    private void stopProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * With null the worker is always stopped; with a URL it is stopped only when it belongs to
     * another page, e.g. a worker for page A stops when the title for page B arrives but keeps
     * running for A.
     */
    private void stopMediaSizeInfoCalculatorThread(String curPageUrl) {
        try {
            if (mWebPageVideoSizeCalculateThread != null && mWebPageVideoSizeCalculateThread.isAlive()) {
                if (curPageUrl == null) {
                    mWebPageVideoSizeCalculateThread.stopDownload();
                }
                else if (!mWebPageVideoSizeCalculateThread.mPageUrl.equalsIgnoreCase(curPageUrl)) {
                    mWebPageVideoSizeCalculateThread.stopDownload();
                }
            }
        }
        catch (Exception ignored) {

        }
    }

    /**
     * Handles return from the history screen and from the folder picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == StartActivityUtility.LAUNCH_HISTORY_ACTIVITY) {
            // Bookmarks may have been deleted in the list: the map and the suggestions reload.
            initBookmark();
            mSearchSuggestionAdapter.setDBHandlerAndBookmark(getHistoryHandler(), mBookmarkHandler);
        }
        // A URL chosen in the history screen is loaded directly.
        if (data != null && requestCode == StartActivityUtility.LAUNCH_HISTORY_ACTIVITY) {
            String url = data.getStringExtra("url");
            if (url != null) {
                loadUrl(url);
            }
        }
        else if (requestCode == StartActivityUtility.FILE_CODE) {
            // Only a successful pick with data updates the open download dialog.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri treeUri = data.getData();
                String path = null;
                if (treeUri != null) {
                    path = treeUri.getPath();
                }
                if (path != null) {
                    if (path.contains("file://")) {
                        path = path.replace("file://", "");
                    }
                    // An invalid folder leaves the dialog unchanged and shows a toast instead.
                    if (Utility.isAValidPath(path)) {
                        if (mNewDownloadAlerDialog != null && mNewDownloadAlerDialog.isShowing()) {
                            EditText editText = mNewDownloadAlerDialog.findViewById(R.id.edit_text_download_location);
                            if (editText != null) {
                                editText.setText(path);
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.videos_cannot_be_saved_here, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Every branch except the options button returns early, so the header state refresh after the
     * first try block runs only when the menu is opened.
     */
    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.btn_close_help_guide) {
                hideHelp();
                return;
            }
            // Without the download button the same taps open the downloads screen instead of the
            // list.
            if (view.getId() == R.id.btn_show_video_list || view.getId() == R.id.rl_no_of_videos_present_view) {
                if (DownloaderConfigInfo.isDownloadBtnEnabled()) {
                    showVideosInPage();
                }
                else {
                    showDownloads();
                }
                return;
            }
            if (view.getId() == R.id.iv_more_menu_options) {
                mOptionMenuPopupWindow.show();
                ListView listView = mOptionMenuPopupWindow.getListView();
                // The header with back, forward, bookmark and refresh is inflated once; later
                // opens reuse it because the header count is then non-zero.
                if (listView != null && listView.getHeaderViewsCount() == 0) {
                    View header = LayoutInflater.from(this).inflate(R.layout.browser_search_box_layout, listView, false);
                    mHeaderMenuBack = header.findViewById(R.id.iv_browser_action_back);
                    mHeaderMenuBack.setOnClickListener(this);
                    mHeaderForward = header.findViewById(R.id.iv_browser_action_foreword);
                    mHeaderForward.setOnClickListener(this);
                    mHeaderBookmark = header.findViewById(R.id.iv_browser_action_bookmark);
                    mHeaderBookmark.setOnClickListener(this);
                    ImageView refresh = header.findViewById(R.id.iv_browser_action_refresh);
                    refresh.setOnClickListener(this);
                    listView.addHeaderView(header);
                    mOptionMenuPopupWindow.show();
                }
            }
            else {
                // On success the menu closes; if there is no history the button is disabled and
                // greyed.
                if (view.getId() == R.id.iv_browser_action_back) {
                    if (goBack()) {
                        if (mOptionMenuPopupWindow != null) {
                            mOptionMenuPopupWindow.dismiss();
                        }
                    }
                    else {
                        view.setEnabled(false);
                        mHeaderMenuBack.setColorFilter(WebBrowserUtility.BUTTON_DISABLED_COLOR, PorterDuff.Mode.SRC_IN);
                    }
                    return;
                }
                if (view.getId() == R.id.iv_browser_action_back) {
                    return;
                }
                // Same pattern as back: close the menu on success, otherwise disable and grey the
                // button.
                if (view.getId() == R.id.iv_browser_action_foreword) {
                    if (goForword()) {
                        if (mOptionMenuPopupWindow != null) {
                            mOptionMenuPopupWindow.dismiss();
                        }
                    }
                    else {
                        view.setEnabled(false);
                        mHeaderForward.setColorFilter(WebBrowserUtility.BUTTON_DISABLED_COLOR, PorterDuff.Mode.SRC_IN);
                    }
                    return;
                }
                // Local file pages are never bookmarked, and a bookmark needs both a page URL and
                // a title.
                if (view.getId() == R.id.iv_browser_action_bookmark) {
                    if (mWebView.getUrl() != null && !mWebView.getUrl().startsWith("file://")) {
                        if (mCurrentPageUrl != null && mPageTitle != null) {
                            mBookmarkHandler.addBookmark(new WebHistoryLinkData(mCurrentPageUrl, mPageTitle), getHistoryHandler());
                            mHeaderBookmark.setColorFilter(WebBrowserUtility.BOOKMARKED_COLOR, PorterDuff.Mode.SRC_IN);
                        }
                        mSearchSuggestionAdapter.refreshBookmarks();
                    }
                    return;
                }
                if (view.getId() == R.id.iv_browser_action_refresh) {
                    if (mOptionMenuPopupWindow != null) {
                        mOptionMenuPopupWindow.dismiss();
                    }
                    refreshPage();
                    return;
                }
                // Any other view falls back to showing the cached videos for the current page,
                // after the storage permission check.
                if (!PermissionUtility.hasPermission(this)) {
                    PermissionUtility.requestPermission(this);
                }
                else {
                    showDialogFragment(getCachedEmbeddedVideos(mCurrentPageUrl, false), mCurrentPageUrl);
                }
                return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Refreshes the header buttons each time the menu opens so their enabled state and tint
        // match the WebView's history.
        try {
            if (mHeaderForward != null) {
                if (mWebView.canGoForward()) {
                    mHeaderForward.setEnabled(true);
                    mHeaderForward.setColorFilter(WebBrowserUtility.BUTTON_ENABLED_COLOR, PorterDuff.Mode.SRC_IN);
                }
                else {
                    mHeaderForward.setEnabled(false);
                    mHeaderForward.setColorFilter(WebBrowserUtility.BUTTON_DISABLED_COLOR, PorterDuff.Mode.SRC_IN);
                }
            }
            if (mHeaderMenuBack != null) {
                if (mWebView.canGoBack()) {
                    mHeaderMenuBack.setEnabled(true);
                    mHeaderMenuBack.setColorFilter(WebBrowserUtility.BUTTON_ENABLED_COLOR, PorterDuff.Mode.SRC_IN);
                }
                else {
                    mHeaderMenuBack.setEnabled(false);
                    mHeaderMenuBack.setColorFilter(WebBrowserUtility.BUTTON_DISABLED_COLOR, PorterDuff.Mode.SRC_IN);
                }
            }
            // The bookmark icon is tinted by whether the current URL is already saved.
            String webViewURl = mWebView.getUrl();
            if (webViewURl != null) {
                if (mBookmarkHandler != null && mBookmarkHandler.isUrlPresent(webViewURl)) {
                    mHeaderBookmark.setColorFilter(WebBrowserUtility.BOOKMARKED_COLOR, PorterDuff.Mode.SRC_IN);
                }
                else {
                    mHeaderBookmark.setColorFilter(WebBrowserUtility.BUTTON_ENABLED_COLOR, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        catch (Exception e) {
            
        }
    }

    /**
     * Back closes overlays in order: video list, search editor, help; then may show the found
     * videos once; then navigates back; and finally exits, possibly after an interstitial.
     */
    @Override
    public void onBackPressed() {
        if (hideVideoListDialog()) {
            return;
        }
        if (mAutoCompleteLinearLayoutParent.getVisibility() == View.VISIBLE) {
            hideAutoCompleteLayout();
            return;
        }
        else if (isHelpShown()) {
            hideHelp();
            return;
        }
        // Consumes back when the list is auto-shown; after the first show isVideoUrlListShown
        // returns false and back continues.
        if (DownloaderConfigInfo.isDownloadBtnEnabled() && isVideoUrlListShown()) {
            return;
        }
        // After a cleartext retry WebView history is skipped and back leads to exit.
        if (!mClearTextErrorReceived && mWebView.canGoBack()) {
            mWebView.goBack();
            hideSnackBar();
        }
        else {
            // When an interstitial is shown, finishing waits for the ad callback.
            if (!showInterstitial()) {
                finish();
            }
            else {
                mIsActivityFinishing = true;
            }
        }
    }

    /**
     * Handles the storage and notification permission requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PermissionUtility.WRITE_STORAGE_PERMISSION_REQUEST_CODE) {
            // An empty result array means the request was cancelled, which is treated as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(findViewById(R.id.fab_add_new_download),
                        getString(R.string.the_app_requires_storage_permission_to_save), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
        else if (requestCode == PermissionUtility.POST_NOTIFICATION_PERMISSION) {
            if (mPostNotificationSnack != null) {
                mPostNotificationSnack.dismiss();
                mPostNotificationSnack = null;
            }
            // A notification denial is recorded in preferences.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                PreferenceUtility.setNotificationDeny();
            }
        }
    }


    /**
     * Hides the search editor and its divider; callers use this both on submit and on dismissal.
     */
    private void hideAutoCompleteLayout() {
        if (mAutoCompleteLinearLayoutParent != null && mAutoCompleteLinearLayoutParent.getVisibility() != View.GONE) {
            mAutoCompleteLinearLayoutParent.setVisibility(View.GONE);
        }
        if (mSearchIndicatorView != null && mSearchIndicatorView.getVisibility() != View.GONE) {
            mSearchIndicatorView.setVisibility(View.GONE);
        }
    }

    /**
     * Any failure reading the view is treated as not shown.
     */
    public boolean isHelpShown() {
        boolean isShown = false;
        try {
            isShown = mHelpGuideRelativeLayoutParent.getVisibility() == View.VISIBLE;
        }
        catch (Exception ignored) {
            
        }
        return isShown;
    }

    private void hideHelp() {
        try {
            if (mHelpGuideRelativeLayoutParent != null) {
                mHelpGuideRelativeLayoutParent.setVisibility(View.GONE);
            }
        }
        catch (Exception ignored) {
            
        }
    }

    /**
     * Shows the cached list for the current page and returns true only if it has not been shown
     * before and the cache is non-empty.
     */
    private boolean isVideoUrlListShown() {
        ArrayList<IEmbededVideo> videoUrlList = getCachedEmbeddedVideos(mCurrentPageUrl, false);
        if (!mIsVideoUrlListShown && videoUrlList != null && !videoUrlList.isEmpty()) {
            showDialogFragment(videoUrlList, mCurrentPageUrl);
            return true;
        }
        return  false;
    }

    /**
     * Fills the adapter and shows the panel with a banner; an empty or null list shows a toast
     * instead.
     */
    private void showDialogFragment(ArrayList<IEmbededVideo> videoUrlList, String pageUrl) {
        if (videoUrlList != null && !videoUrlList.isEmpty()) {
            mWebPageVideoAdapter.setData(videoUrlList, true, pageUrl);
            mRelativeLayoutVideosInPage.setVisibility(View.VISIBLE);
            mIsVideoUrlListShown = true;
            // Marks the list as seen so hiding it later brings the "videos found" bar back.
            mVideoDetectorIgnored = true;
            loadBannerAd(mRelativeLayoutVideosInPage);
        }
        else {
            // This tag never equals the empty-page HTML, so the generic "cannot detect" toast is
            // shown.
            showNoVideoPresentError("showDialogFragment");
        }
    }

    /**
     * The banner is created and loaded once and later only resumed; hideVideoListDialog pauses it.
     */
    private void loadBannerAd(View parent) {
        try {
            if (mAdViewVideoList == null) {
                LinearLayout parentLayout = parent.findViewById(R.id.video_list_ad_placeholder);
                mAdViewVideoList = AdMobAdsUtility.getAdMobView(this, parentLayout);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdViewVideoList.loadAd(adRequest);
            }
            else {
                mAdViewVideoList.resume();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached list for a page, or null. With withMetaData the list is updated in place:
     * entries without a size string get their fetched data, are replaced by a resolved download
     * link, or are dropped as non-video.
     */
    private ArrayList<IEmbededVideo> getCachedEmbeddedVideos(String pageUrl, boolean withMetaData) {
        ArrayList<IEmbededVideo> videoList = mCachedVideoUrlMap.get(pageUrl);
        if (withMetaData) {
            try {
                ArrayList<Integer> removalIndexes = new ArrayList<>();
                if (videoList != null) {
                    for (int i = 0; i < videoList.size(); i++) {
                        IEmbededVideo video = videoList.get(i);
                        // Entries that already carry a size string have been resolved before and
                        // are left alone.
                        if (video == null || video.getSizeStr() != null) {
                            continue;
                        }
                        IWebVideoSizeData mediaInfo = mVideoFileSizeInfoHash.get(video.getUrl());
                        // A resolved link replaces the placeholder entry at the same index.
                        if (mediaInfo instanceof VideoDownloadLink) {
                            videoList.set(i, (VideoDownloadLink) mediaInfo);
                        }
                        else if (mediaInfo instanceof NonVideoFile) {
                            removalIndexes.add(i);
                        }
                        else if (mediaInfo != null) {
                            video.setMediaInfo(mediaInfo);
                        }
                    }
                    if (!removalIndexes.isEmpty()) {
                        synchronized (videoList) {
                            // Remove from the highest index down so earlier removals don't shift later ones
                            for (int j = removalIndexes.size() - 1; j >= 0; j--) {
                                int index = removalIndexes.get(j);
                                // The list may have shrunk since the indexes were collected, so
                                // out-of-range indexes are skipped.
                                if (index < videoList.size()) {
                                    videoList.remove(index);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ignored) {
                
            }
        }
        return videoList;
    }

    /**
     * The JavaScript wraps the page HTML in head tags, so an empty document arrives exactly as
     * this literal; in that case the message depends on whether a real page is open.
     */
    private void showNoVideoPresentError(String message) {
        if (message != null && !message.isEmpty() && message.equalsIgnoreCase("<head><head></head><body></body></head>")) {
            if (mCurrentPageUrl != null && !mCurrentPageUrl.equalsIgnoreCase("about:blank")) {
                Toast.makeText(this, R.string.wait_till_the_video_page_loads_fully, Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, R.string.search_video_and_go_to_video_page_wait_till_video_page_loads_fully, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(this, R.string.sorry_app_is_not_able_to_detect_video_present_in_this_webpage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks before starting a download with the default thread count; an empty URL only shows a
     * toast.
     */
    private void showNewAppRequiredDialog(String message, final String inFileName, final String inFileUrl, final String downloadLocation, String title) {
        if (message == null) {
            message = "New Dowloader is required to download videos. Please download downloader & Install after downloading";
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setMessage(message);
        dialog.setTitle(title);
        dialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                int recommendedDownloadThread = UserPreferedSettingsInfo.getThreadCount();
                if (inFileUrl.isEmpty()) {
                    Toast.makeText(WebBrowserActivity.this, R.string.please_provide_a_valid_url, Toast.LENGTH_SHORT).show();
                    return;
                }
                onDownloadInitialized(downloadLocation, inFileName, inFileUrl, null,
                        recommendedDownloadThread, false);
            }
        });
        dialog.setCancelable(true);
        dialog.create().show();
    }

    /**
     * Starts a download thread, hides the list and shows the "initializing" strip; the strip
     * changes when onBgDownloadStarted or onDownloadError reports back.
     */
    @Override
    public void onDownloadInitialized(String location, final String newFileName, String inputUrl, String pageReferer, int recommendedThreadCount, boolean isHideFile) {
        mInitDownloadThread = new InitDownloadThread(inputUrl, newFileName, location, pageReferer, this,
                recommendedThreadCount, isHideFile);
        // The service may still be null here; onServiceConnected sets it later.
        mInitDownloadThread.setDownloadListener(mVideoDownloadService);
        mInitDownloadThread.start();
        hideVideoListDialog();
        mVideoDetectorIgnored = false;
        downloadStartSoon(newFileName);
        showPermissionReqToPostNotification();
    }

    /**
     * Needs the bound service; if it is not bound yet the user is told to retry.
     */
    @Override
    public void onM3u8Download(VideoDownloadLink mediaInfo) {
        if (mVideoDownloadService != null) {
            mVideoDownloadService.downloadM3u8File(mediaInfo.getSelectedLink(), mediaInfo.getDownloadLocation());
            hideVideoListDialog();
            mVideoDetectorIgnored = false;
            downloadStartedMsg(mediaInfo.getName());
            showAdsDisplayMsg();
            showPermissionReqToPostNotification();
        }
        else {
            showErrorNotAbleToDownloadLink();
        }
    }

    /**
     * Shown when an m3u8 download is requested before the service is bound.
     */
    private void showErrorNotAbleToDownloadLink() {
        Toast.makeText(this, "Sorry, Not able to download this link. Please close the browser and retry",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Same flow as the link overload, but the service receives the whole page video entry.
     */
    @Override
    public void onM3u8Download(VideoInWebpageData videoInWebPage) {
        if (mVideoDownloadService != null) {
            mVideoDownloadService.downloadM3u8File(videoInWebPage, videoInWebPage.getDownloadLocation());
            hideVideoListDialog();
            mVideoDetectorIgnored = false;
            downloadStartedMsg(videoInWebPage.getName());
            showAdsDisplayMsg();
            showPermissionReqToPostNotification();
        }
        else {
            showErrorNotAbleToDownloadLink();
        }
    }

    /**
     * Shows the strip with a spinner and the file name shortened by Utility.shorternFileName with
     * 10 as its length argument.
     */
    private void downloadStartSoon(String curDownloadNewFileName) {
        try {
            mDownloadProgressLayout.setVisibility(View.VISIBLE);
            String msg = "Please wait... Initializing Download of " + Utility.shorternFileName(curDownloadNewFileName, 10);
            mProgressIndicator.setVisibility(View.VISIBLE);
            mTxtDownloadMsg.setText(msg);
        }
        catch (Exception e) {
            
        }
    }

    private void hideProgressLayout() {
        mDownloadProgressLayout.setVisibility(View.GONE);
    }

    /**
     * For sites whose rules say the video must be played before it can be found, a hint is shown
     * without a spinner, using the site's own message when present.
     */
    private void handlingPlayingRequired(WebsiteInfo mWebsiteInfo) {
        try {
            if (mWebsiteInfo != null && mWebsiteInfo.mIsPlayingVideoRequired) {
                mDownloadProgressLayout.setVisibility(View.VISIBLE);
                mProgressIndicator.setVisibility(View.GONE);
                if (mWebsiteInfo.mMessageForPlaying != null) {
                    mTxtDownloadMsg.setText(mWebsiteInfo.mMessageForPlaying);
                }
                else {
                    mTxtDownloadMsg.setText(R.string.play_required_to_extract_video);
                }
            }
        }
        catch (Exception e) {
            
        }
    }

    /**
     * Replaces the initializing spinner with a static "Downloading" line.
     */
    private void downloadStartedMsg(String name) {
        try {
            mDownloadProgressLayout.setVisibility(View.VISIBLE);
            mProgressIndicator.setVisibility(View.GONE);
            String msg = "Downloading... - " + name;
            mTxtDownloadMsg.setText(msg);
        }
        catch (Exception e) {
            
        }
    }

    /**
     * Returns true only when the panel was visible and has been hidden, which onBackPressed uses
     * to consume the key.
     */
    private boolean hideVideoListDialog() {
        if (mRelativeLayoutVideosInPage != null && mRelativeLayoutVideosInPage.getVisibility() == View.VISIBLE) {
            try {
                mRelativeLayoutVideosInPage.setVisibility(View.GONE);
                if (mAdViewVideoList != null) {
                    mAdViewVideoList.pause();
                }
                ArrayList<IEmbededVideo> videoList = getCachedEmbeddedVideos(mCurrentPageUrl, false);
                // The bar is shown again only if the list was seen without starting a download.
                if (videoList != null && mVideoDetectorIgnored) {
                    showSnackBar(videoList.size() + " Videos found in this page.", false);
                }
            }
            catch (Exception e) {
                
            }
            return true;
        }
        return false;
    }

    /**
     * The referer, when known, is passed to the player as a "Referer" bundle entry.
     */
    @Override
    public void playVideo(Activity activity, String videoUrl, String referer) {
        Bundle additionalDataBundle = null;
        if (referer != null) {
            additionalDataBundle = new Bundle();
            additionalDataBundle.putString("Referer", referer);
        }
        StartActivityUtility.launchPlayer(this, videoUrl, additionalDataBundle, false, -1);
    }

    private void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Asks the page for its HTML through the bridge; processHTML later shows the result and
     * dismisses the progress dialog.
     */
    private void showVideosInPage() {
        if (!PermissionUtility.hasPermission(this)) {
            PermissionUtility.requestPermission(this);
        }
        else {
            // The HTML is passed as a JavaScript argument, not pasted into the script, so quotes
            // in the page need no escaping.
            mWebView.loadUrl("javascript:window.HTMLLINKPARSER.processHTML('<head>'+" +
                    "document.getElementsByTagName('html')[0].innerHTML+'</head>', window.location.href);");
            startPleaseWaitInitializingDialog();
        }
    }

    /**
     * Started as well as bound, so downloads keep running when the activity unbinds.
     */
    private void startBGVideoDownloadService() {
        Intent bgDownload = new Intent();
        bgDownload.setClass(this, VideoDownloadService.class);
        startService(bgDownload);
        bindService(bgDownload, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onRefresh() {
        refreshPage();
    }

    /**
     * Failures leave mBookmarkHandler possibly unset; callers check it for null where it matters.
     */
    private void initBookmark() {
        try {
            mBookmarkHandler = new BookmarkSqliteUtlity();
            mBookmarkHandler.initialize(getHistoryHandler());
        }
        catch (Exception ignored) {
            
        }
    }

    /**
     * Copies the displayed URL into the editor and focuses it; the keyboard is shown only if that
     * succeeded.
     */
    private void showAutoCompleteTextLayout() {
        try {
            mAutoCompleteTextView.setText(mUrlDisplayEditText.getText());
            mAutoCompleteLinearLayoutParent.setVisibility(View.VISIBLE);
            mSearchIndicatorView.setVisibility(View.VISIBLE);
            mAutoCompleteTextView.requestFocus();
        }
        catch (Exception ignored) {
            return;
        }
        showKeyBoard();
    }

    /**
     * Reuses one dialog while it exists; it is cancelable and indeterminate.
     */
    private void startPleaseWaitInitializingDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(this, "Loading",
                    "Please wait... Finding Video.", true, true);
        }
        mProgressDialog.show();
    }

    private void showKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mAutoCompleteTextView, InputMethodManager.SHOW_FORCED);
            }
        }
        catch (Exception ignored) {
            
        }
    }


    /**
     * Text starting with "http" is loaded as a URL; anything else goes through
     * DownloaderConfigInfo.getAttachedUrl, is URL-encoded and becomes a search, e.g. "cat videos"
     * becomes "cat+videos" in the query.
     */
    private void showUrl() {
        hideAutoCompleteLayout();
        String url = mUrlDisplayEditText.getText().toString();
        if (!url.trim().isEmpty()) {
            if (url.startsWith("http")) {
                mWebView.loadUrl(url);
            }
            else {
                String attactUrl = DownloaderConfigInfo.getAttachedUrl(url);
                try {
                    // If encoding fails the unencoded text is used.
                    attactUrl = URLEncoder.encode(attactUrl, "UTF-8");
                }
                catch (Exception ignored) {
                    
                }
                mWebView.loadUrl(Constants.getDefaultSearchEngine(attactUrl));
            }
        }
        else {
            Toast.makeText(this, "Please enter valid URL", Toast.LENGTH_SHORT).show();
        }
    }

    private void hideKeyBoard() {
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mAutoCompleteTextView.getWindowToken(), 0);
            }
        }
        catch (Exception ignored) {
            
        }
    }

    /**
     * Configures the WebView clients, JavaScript, the download listener and the bridge, then loads
     * a URL from the launching intent.
     */
    private void initialize() {
        mProgressBar = (ProgressBar) Utility.findViewById(this, R.id.progress_indicator);
        mWebView = (WebView) Utility.findViewById(this, R.id.web);
        mWebView.setWebViewClient(new WebViewClient() {
            // Only http and https links are followed; on any error loading falls back to WebView's
            // default.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    String url = request.getUrl().toString();
                    if (!url.trim().toLowerCase().startsWith("http")) {
                        // The link is swallowed and the page stays, with what was found in it.
                        return true;
                    }
                }
                catch (Exception ignored) {
                    
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Navigation to a blocked domain is stopped when special URLs are off, and a direct
            // video URL opens the download dialog instead of loading.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!DownloaderConfigInfo.isSpecialUrlEnabled() && url.contains("youtube.")) {
                    try {
                        String domainName = BlockWebLinkUtility.getDomainName(url);
                        // The whole URL is checked first as a cheap test, then the extracted
                        // domain, so a query string mentioning the domain alone does not block.
                        if (domainName.contains("youtube.")) {
                            view.stopLoading();
                            Toast.makeText(WebBrowserActivity.this, R.string.youtube_viewing_or_downloading_not_allowed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    catch (Exception ignored) {
                        
                    }
                }
                // Stopping the load keeps the current page visible while the dialog asks where to
                // save.
                if (WebBrowserUtility.isVideo(url)) {
                    view.stopLoading();
                    if (!isDestroyed) {
                        mNewDownloadAlerDialog = DownloadDialogUtility.showDownloadDialog(WebBrowserActivity.this,
                                WebBrowserActivity.this, url, null, null,
                                true, null);
                    }
                }
            }

            // Runs on every navigation, including in-page ones; it clears the old page's caches,
            // picks site rules for the new URL and resets the playing-video state.
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                try {
                    // The old page's video list and rules are removed before mCurrentPageUrl moves
                    // on.
                    if (mCurrentPageUrl != null) {
                        mCachedVideoUrlMap.remove(mCurrentPageUrl);
                        mWebParseLogicHash.remove(mCurrentPageUrl);
                    }
                    hideProgressLayout();
                    // When the new URL has site rules they are stored under it and a "play
                    // required" hint may be shown.
                    if (mWebsiteInfoList != null) {
                        WebsiteInfo mWebsiteInfo = WebParseLogic.hasParsingLogic(
                                mWebsiteInfoList, url);
                        if (mWebsiteInfo != null) {
                            mWebParseLogicHash.put(url, mWebsiteInfo);
                            handlingPlayingRequired(mWebsiteInfo);
                        }
                    }
                    mStoredUrlPlayingInWeb.clear();
                    if (mVideoDetectedWhilePlaying != null) {
                        mVideoDetectedWhilePlaying.clear();
                    }
                    // Non-http URLs leave the current page key unchanged, e.g. about:blank keeps
                    // the previous page.
                    mCurrentPageUrl = url != null && url.startsWith("http") ? url : mCurrentPageUrl;
                    if (mUrlDisplayEditText != null && url != null) {
                        mUrlDisplayEditText.setText(url);
                        hideSnackBar();
                        hideVideoNotificationView();
                    }
                }
                catch (Exception ignored) {
                    
                }
            }

            // After each load the page HTML is sent to storePageVideos so the cache and the count
            // badge fill without user action.
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setProgress(0);
                setRefreshing(false);
                mWebView.loadUrl("javascript:" +
                        "window.HTMLLINKPARSER.storePageVideos('<head>'+" +
                            "document.getElementsByTagName('html')[0].innerHTML+'</head>', window.location.href);");
            }

            // Runs off the main thread for each resource request; it can answer ad requests with
            // an empty body and records video-like URLs while media plays.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    String url = request.getUrl().toString();
                    // A blocked ad gets an empty text/plain response so the page receives nothing.
                    if (DownloaderConfigInfo.isShowAdbl() && Settings.isBlockAds() && mBlockWebLinkUtility.isAd(url)) {
                        InputStream emptyStream = new ByteArrayInputStream("".getBytes());
                        return new WebResourceResponse("text/plain", "utf-8", emptyStream);
                    }
                    if (DownloaderConfigInfo.isExtractPlayingVideo() && url != null) {
                        String curPageUrl = mCurrentPageUrl;
                        // State from an earlier page is reset the first time a request arrives for
                        // a new page.
                        if (mPrevInterceptRequestUrl == null || (curPageUrl != null &&
                                !mPrevInterceptRequestUrl.equalsIgnoreCase(curPageUrl))) {
                            mStoredUrlPlayingInWeb.clear();
                            if (mVideoDetectedWhilePlaying != null) {
                                mVideoDetectedWhilePlaying.clear();
                            }
                            mPrevInterceptRequestUrl = curPageUrl;
                        }
                        WebsiteInfo mWebsiteInfo = mWebParseLogicHash.get(curPageUrl);
                        boolean isValidM3U8Url = mWebsiteInfo != null && mWebsiteInfo.isValidM3u8Url(url);
                        // Candidates are site-approved m3u8 URLs or URLs containing .mp4, .webm,
                        // .flv or .m3u8.
                        if ((isValidM3U8Url || url.contains(".mp4") || url.contains(".webm") || url.contains(".flv") || url.contains(".m3u8"))) {
                            if (isUrlValidForShowing(curPageUrl, url) || isValidM3U8Url) {
                                // Playlists are stored as they are; other files are skipped when
                                // they look like segments or contain the hard-coded host
                                // substrings.
                                if (url.contains(".m3u8") || isValidM3U8Url) {
                                    if (!mStoredUrlPlayingInWeb.contains(url)) {
                                        mStoredUrlPlayingInWeb.add(url);
                                    }
                                    notifyNewVideoUrl(mCurrentPageUrl, mWebsiteInfo);
                                }
                                else {
                                    if (!url.contains(".ts") && !url.contains("google") && !url.contains("youtube")) {
                                        if (!mStoredUrlPlayingInWeb.contains(url)) {
                                            mStoredUrlPlayingInWeb.add(url);
                                        }
                                        notifyNewVideoUrl(mCurrentPageUrl, mWebsiteInfo);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return super.shouldInterceptRequest(view, request);
            }

            // On a cleartext-blocked error the same URL is retried over https.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                // WebResourceError.getDescription needs API 23, so older devices skip the retry.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        if (isClearTextError(error)) {
                            String errorUrl = getWebPageErrorUrl(request);
                            mClearTextErrorReceived = true;
                            mWebView.stopLoading();
                            mWebView.loadUrl("about:blank");
                            errorUrl = errorUrl.replaceFirst("http","https");
                            view.loadUrl(errorUrl);
                        }
                    }
                    catch (Exception ignored) {
                    }
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (mProgressBar != null) {
                    mProgressBar.setProgress(progress);
                }
            }

            // Records the title for naming files; history is saved only when enabled and not for
            // about: pages.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                mPageTitle = title;
                String currentUrl = view.getUrl();
                mWebpageTitleUrl = currentUrl;
                if (Settings.isStoreHistory() && title != null && currentUrl != null && !currentUrl.startsWith("about")) {
                    updateHistory(title, view.getUrl());
                    // A size worker still running for another page is stopped once the new page
                    // has a title.
                    stopMediaSizeInfoCalculatorThread(currentUrl);
                }
            }
        });
        // Needed for the injected scripts that call the bridge.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Any download the page triggers goes through the app's download dialog, with the page
        // title offered as the name.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String inUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (!isDestroyed) {
                    mNewDownloadAlerDialog = DownloadDialogUtility.showDownloadDialog(WebBrowserActivity.this, WebBrowserActivity.this,
                            inUrl, mPageTitle, null,
                            true, null);
                }
            }
        });
        // Scripts reach the bridge as window.HTMLLINKPARSER, the name the injected code uses.
        mWebView.addJavascriptInterface(new MyJavascriptInterface(), "HTMLLINKPARSER");

        // Shared text takes priority over a data URI; with neither, nothing is loaded.
        Intent launchedIntent = getIntent();
        String url = launchedIntent.getStringExtra(Intent.EXTRA_TEXT);
        if (url != null) {
            mWebView.loadUrl(url);
        }
        else {
            Uri dataUri = launchedIntent.getData();
            if (dataUri != null) {
                mWebView.loadUrl(dataUri.toString());
            }
        }
    }

    /**
     * Returns false when a video URL matches a block rule; the URL is lowercased first. Site rules
     * apply when the page has them; generic rules apply when it has none or its rules ask for them
     * too. Any error counts as allowed.
     */
    private boolean isUrlValidForShowing(String curPageUrl, String url) {
        try {
            url = url.toLowerCase();
            WebsiteInfo mWebsiteInfo = mWebParseLogicHash.get(curPageUrl);
            // A failing site pattern ends the site checks, and the URL can still be rejected by
            // the generic rules.
            if (mWebsiteInfo != null) {
                try {
                    List<String> unwantedUrlStringList = mWebsiteInfo.mUnwantedUrlSubstring;
                    if (unwantedUrlStringList != null) {
                        for (int i = 0; i < unwantedUrlStringList.size(); i++) {
                            String blockUrlString = unwantedUrlStringList.get(i);
                            if (url.contains(blockUrlString)) {
                                return false;
                            }
                        }
                    }
                    List<String> unwantedUrlRegexList = mWebsiteInfo.mUnwantedUrlRegularExpresstion;
                    if (unwantedUrlRegexList != null) {
                        for (int i = 0; i < unwantedUrlRegexList.size(); i++) {
                            if (Pattern.compile(unwantedUrlRegexList.get(i)).matcher(url).find()) {
                                return false;
                            }
                        }
                    }

                }
                catch (Exception ignored) {
                    
                }
            }
            // A bad generic regex ends the regex loop but the substring list below is still
            // checked.
            if (mWebsiteInfo == null || mWebsiteInfo.isGenericRequired) {
                try {
                    if (mGenericRegularExpressionList != null && !mGenericRegularExpressionList.isEmpty()) {
                        for (int i = 0; i < mGenericRegularExpressionList.size(); i++) {
                            String regex = mGenericRegularExpressionList.get(i);
                            Pattern pattern = Pattern.compile(regex);
                            Matcher matcher = pattern.matcher(url);
                            boolean containsMatchingGroup = matcher.find();
                            if (containsMatchingGroup) {
                                return false;
                            }
                        }

                    }
                }
                catch (Exception ignored) {

                }
                if (mGenericBlockStringList != null && !mGenericBlockStringList.isEmpty()) {
                    for (int i = 0; i < mGenericBlockStringList.size(); i++) {
                        String genericString = mGenericBlockStringList.get(i);
                        if (url.contains(genericString)) {
                            return false;
                        }
                    }
                }
            }
        }
        catch (Exception ignored) { }
        // A URL that passes every active rule, or hits an error, is shown.
        return true;
    }

    /**
     * Hides the "videos found" bar, not a Material snackbar.
     */
    private void hideSnackBar() {
        findViewById(R.id.rl_video_list_msg_layout).setVisibility(View.GONE);
    }

    /**
     * Matches the error description case-insensitively; a missing description counts as no match.
     */
    private boolean isClearTextError(WebResourceError error) {
        boolean clearTextErrorOccured = false;
        try {
            CharSequence errorDescription = error.getDescription();
            String descriptionString = errorDescription.toString();
            descriptionString = descriptionString.toUpperCase();
            clearTextErrorOccured= descriptionString.contains("CLEARTEXT_NOT_PERMITTED");
        }
        catch (Exception ignored) {

        }
        return clearTextErrorOccured;
    }

    private String getWebPageErrorUrl(WebResourceRequest request) {
        return request.getUrl().toString();
    }


    /**
     * Hides the count badge when navigation begins.
     */
    private void hideVideoNotificationView() {
        try {
            if (mTextViewNoOfVideos != null && mTextViewNoOfVideos.getVisibility() != View.GONE) {
                mTextViewNoOfVideos.setVisibility(View.GONE);
            }
        }
        catch (Exception ignored) {
            
        }
    }

    /**
     * Merges the network-seen URLs with the page's cached list into a set, drops URLs known to be
     * non-video, sorts, caches and shows the result. Fetched data is used where present; other
     * URLs become new page entries named from the title.
     */
    private void notifyNewVideoUrl(String pageUrl, WebsiteInfo mWebSiteInfo) {
        try {
            ArrayList<IEmbededVideo> videoList = getCachedEmbeddedVideos(pageUrl, true);
            ArrayList<String> removalList = new ArrayList<>();
            Set<IEmbededVideo> filteredList = new HashSet<>();
            if (mStoredUrlPlayingInWeb != null)  {
                // Locks the stack while iterating, as it is filled from the request thread.
                synchronized (mStoredUrlPlayingInWeb) {
                    for (String url : mStoredUrlPlayingInWeb) {
                        IWebVideoSizeData sizeData = mVideoFileSizeInfoHash.get(url);
                        if (sizeData instanceof VideoDownloadLink) {
                            filteredList.add((VideoDownloadLink) sizeData);
                        }
                        else if (sizeData instanceof NonVideoFile) {
                            removalList.add(url);
                        }
                        else {
                            // Without a title, "-VID" is passed to getFileName as the fallback
                            // name.
                            String name = mPageTitle;
                            if (name == null) {
                                name = "-VID";
                            }
                            name = NetworkUtility.getFileName(url, name);
                            VideoInWebpageData videoInWebPage = new VideoInWebpageData(url, name, mCurrentPageUrl, mPageTitle,
                                    mWebSiteInfo != null && mWebSiteInfo.isValidM3u8Url(url));
                            videoInWebPage.setLongSize(-1);
                            if (sizeData != null) {
                                videoInWebPage.setMediaInfo(sizeData);
                            }
                            filteredList.add(videoInWebPage);
                        }
                    }
                }
            }
            // Cached entries are added after the stored ones, so the set keeps at most one of any
            // equal pair.
            if (videoList != null) {
                filteredList.addAll(videoList);
            }
            // Removal uses a probe with only the URL and m3u8 flag set, so it relies on the entry
            // type's equality matching such a probe.
            for (int i = 0; i < removalList.size(); i++) {
                String removalUrl = removalList.get(i);
                boolean isM3u8 = mWebSiteInfo != null && mWebSiteInfo.isValidM3u8Url(removalUrl);
                VideoInWebpageData removalInWebPage = new VideoInWebpageData(removalUrl, "", "", "", isM3u8);
                filteredList.remove(removalInWebPage);
            }
            ArrayList<IEmbededVideo> updatedVideoList = new ArrayList<>(filteredList);
            Collections.sort(updatedVideoList, new WebPageVideoSorter());
            showNewUrls(updatedVideoList, pageUrl);
        }
        catch (Exception ignored) {

        }
    }

    /**
     * Caches from the calling thread and posts the UI work to the WebView's thread, since this is
     * reached from request interception.
     */
    private void showNewUrls(final ArrayList<IEmbededVideo> videoList, final String pageUrl) {
        cacheVideoList(pageUrl, videoList);
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showSnackBar(videoList.size() + " Videos found in this page.", true);
                    showVideoNotificationText(videoList.size());
                    startMediaMetaInfoDownloader(videoList);
                }
                catch (Exception ignored) {}
            }
        });
    }

    /**
     * Stores a copy so later changes to the caller's list do not change the cache.
     */
    private void cacheVideoList(String pageUrl, ArrayList<IEmbededVideo> videoList) {
        try {
            mCachedVideoUrlMap.put(pageUrl, new ArrayList<>(videoList));
        }
        catch (Exception ignored) {

        }
    }

    /**
     * History writes run in a separate task.
     */
    private void updateHistory(String title, String url) {
        new WebHistoryUpdateTask(title, url, getHistoryHandler()).execute();
    }

    /**
     * Both detection paths show their list through showDialogFragment.
     */
    private void showVideoChoices(ArrayList<IEmbededVideo> arlVideoList, String inPageUrl) {
        showDialogFragment(arlVideoList, inPageUrl);
    }

    /**
     * An HTML link is reported as a download error with no message, which shows the generic error
     * text.
     */
    @Override
    public void onHtmlLink(String pageLink) {
        onDownloadError(null, null);
    }

    /**
     * Reloads the current URL; with no URL the refresh spinner is stopped straight away.
     */
    private void refreshPage() {
        try {
            String curUrl = mWebView.getUrl();
            if (curUrl != null) {
                setRefreshing(true);
                mWebView.loadUrl(curUrl);
            }
            else {
                setRefreshing(false);
            }
        }
        catch (Exception e) {
            setRefreshing(false);
        }
    }

    /**
     * Offered only while the activity is in the foreground; confirming resets the download folder
     * and restarts the same URL with the default thread count.
     */
    private void createResetSettingsDialog(final String inUrl) {
        if (mActivityRunningInFG) {
            AlertDialog.Builder resetSettingsDialog = new AlertDialog.Builder(this)
                    .setTitle("Problem creating file")
                    .setMessage("In some phones writing to External Sdcard is not supported. So changing the" +
                            " download directory to internal storage might work.")
                    .setPositiveButton("Reset Setting & Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(WebBrowserActivity.this, "Downloading restarted with Internal " +
                                    "storage as default storage", Toast.LENGTH_SHORT).show();
                            String defaultDownloadLocation = UserPreferedSettingsInfo.resetDownloadLocation();
                            onDownloadInitialized(defaultDownloadLocation, NetworkUtility.getFileName(inUrl, null),
                                    inUrl, null, UserPreferedSettingsInfo.getThreadCount(), false);

                        }
                    });
            AlertDialog alertDialog = resetSettingsDialog.create();
            alertDialog.show();
        }
    }

    /**
     * Called from the download thread, so the UI work is posted to the main thread.
     */
    @Override
    public void onBgDownloadStarted(final String inUrl, final String inFileName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAdsDisplayMsg();
                downloadStartedMsg(inFileName);
                Toast.makeText(WebBrowserActivity.this, "Download Started", Toast.LENGTH_SHORT).show();
                if (inUrl != null) {
                    // Recorded so list entries for this URL are flagged as downloading.
                    mCurDownloadingUrl.add(inUrl);
                }
            }
        });
    }

    /**
     * A "no such file or directory" message, in any case, suggests a storage problem and offers a
     * reset; other messages are shown as given, with a generic text when null.
     */
    @Override
    public void onDownloadError(final String inUrl, final String inMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressLayout();
                if (inMsg != null && inMsg.toLowerCase().contains("no such file or directory")) {
                    Snackbar.make(findViewById(R.id.fab_add_new_download),
                            "Some problem while creating video file. Please check weather there is space in your phone or Reset the downloader settings to default and retry.",
                            Snackbar.LENGTH_SHORT).show();
                    createResetSettingsDialog(inUrl);
                }
                else {
                    String errMsg = "Unknown Error while downloading. Please try some other link.";
                    if (inMsg != null) {
                        errMsg = inMsg;
                    }
                    Snackbar.make(findViewById(R.id.fab_add_new_download), errMsg, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Safe to call before the layout exists.
     */
    public void setRefreshing(boolean isRefreshing) {
        try {
            if (mSwipeToRefresh != null) {
                mSwipeToRefresh.setRefreshing(isRefreshing);
            }
        }
        catch (Exception ignored) {

        }
    }

    private void showPermissionReqToPostNotification() {

    }

    /**
     * Shows an interstitial only when one is loaded; if the check throws, showing is still tried.
     */
    private void showAdsDisplayMsg() {
        try {
            if (isInterstitialLoaded()) {
                showInterstitial();
            }
        }
        catch (Exception ignored) {
            showInterstitial();
        }
    }

    /**
     * Brings the "videos found" bar back when a dialog closes without a download.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        ArrayList<IEmbededVideo> videoList = getCachedEmbeddedVideos(mCurrentPageUrl, false);
        if (videoList != null && mVideoDetectorIgnored) {
            showSnackBar(videoList.size() + " Videos found in this page.", false);
        }
    }

    /**
     * The bar is skipped when downloads are disabled or the list panel is already open; isNewMsg
     * does not change the result.
     */
    private void showSnackBar(String msg, boolean isNewMsg) {
        try {
            if (!DownloaderConfigInfo.isDownloadBtnEnabled()) {
                return;
            }
            if (mRelativeLayoutVideosInPage != null && mRelativeLayoutVideosInPage.getVisibility() == View.VISIBLE) {
                return;
            }
            findViewById(R.id.rl_video_list_msg_layout).setVisibility(View.VISIBLE);
            TextView txtVideoListText = findViewById(R.id.txt_video_list_text);
            txtVideoListText.setText(msg);
            // Routes the bar's button to onClick, which opens the list.
            findViewById(R.id.btn_show_video_list).setOnClickListener(this);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds bottom padding from a dimension resource so a snackbar does not cover content, and
     * removes it when false.
     */
    public void setMarginToShowSnackbar(boolean isSnackbarShowing) {
        try {
            int bottomMargin = 0;
            if (isSnackbarShowing) {
                bottomMargin = (int) getResources().getDimension(R.dimen.activity_web_browser_bottom_padding);
            }
            mMainLayout.setPadding(0,0,0, bottomMargin);
        }
        catch (Exception ignored) {
            
        }
    }

    /**
     * Splits a list into entries with known data and entries still needing a size fetch, and
     * queues the latter. Returns true when nothing needed fetching, false when a worker was
     * started or given more items.
     */
    private boolean startMediaMetaInfoDownloader(ArrayList<IEmbededVideo> videoList) {
        try {
            ArrayList<IEmbededVideo> copyEmbededVideos = new ArrayList<>(videoList);
            ArrayList<IEmbededVideo> videoDownloadList = new ArrayList<>();
            ArrayList<IEmbededVideo> videoRemovalList = new ArrayList<>();
            for (int i = 0; i < copyEmbededVideos.size(); i++) {
                try {
                    IEmbededVideo video = copyEmbededVideos.get(i);
                    // Each entry is flagged as downloading when its link is in mCurDownloadingUrl.
                    boolean isDownloading = WebBrowserUtility.isLinkGettingDownloaded(video, mCurDownloadingUrl);
                    video.setIsDownloading(isDownloading);
                    if (video.getUrl() != null) {
                        synchronized (mVideoFileSizeInfoHash) {
                            IWebVideoSizeData metaAndSize = mVideoFileSizeInfoHash.get(video.getUrl());
                            if (metaAndSize != null) {
                                // A stored result with no size and no content type marks the entry
                                // for removal.
                                if (metaAndSize.getSize() <= 0 && metaAndSize.getContentType() == null) {
                                    videoRemovalList.add(video);
                                }
                                else if (metaAndSize instanceof  VideoDownloadLink) {
                                    copyEmbededVideos.set(i, (VideoDownloadLink) metaAndSize);
                                }
                                else {
                                    video.setMediaInfo(metaAndSize);
                                }
                            }
                            else {
                                videoDownloadList.add(video);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // Removal runs only when at least one entry would remain, e.g. three entries all
                // marked leaves the copy unchanged.
                if (copyEmbededVideos.size() > videoRemovalList.size()) {
                    copyEmbededVideos.removeAll(videoRemovalList);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (videoDownloadList.size() > 0) {
                Collections.sort(videoDownloadList, new WebPageVideoSorter());
                try {
                    // A new worker is started when none exists, the old one has died, or it has
                    // left its loop; otherwise items join the running worker.
                    if (mWebPageVideoSizeCalculateThread == null || !mWebPageVideoSizeCalculateThread.isAlive() ||
                            mWebPageVideoSizeCalculateThread.mOutOfWhile) {
                        ArrayList<IEmbededVideo> cachedVideoList = getCachedEmbeddedVideos(mCurrentPageUrl, false);
                        mWebPageVideoSizeCalculateThread = new WebPageVideoSizeCalculateThread(mCurrentPageUrl,
                                mWebPageVideoAdapter, videoDownloadList,
                                cachedVideoList, mVideoFileSizeInfoHash, this);
                        mWebPageVideoSizeCalculateThread.start();
                    }
                    else {
                        mWebPageVideoSizeCalculateThread.addDownloadItem(videoDownloadList);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        catch (Exception ignored) {
            
        }
        return true;
    }

    /**
     * Creates a helper when none exists or the last one was closed in onPause.
     */
    public BrowserHistorySqliteHelper getHistoryHandler() {
        if (mBrowserHtrySqliteHelper == null || !mBrowserHtrySqliteHelper.isOpen()) {
            mBrowserHtrySqliteHelper = new BrowserHistorySqliteHelper(StatusViewerApplication.getContext());
        }
        return mBrowserHtrySqliteHelper;
    }

    /**
     * Clearing the reference lets the next request start a new worker; the merged list is
     * re-sorted unless the fetch was cancelled.
     */
    @Override
    public void onMetaDataDownloadFinished(boolean isDownloadCancelled) {
        mWebPageVideoSizeCalculateThread = null;
        try {
            ArrayList<IEmbededVideo> videoList = getCachedEmbeddedVideos(mCurrentPageUrl, true);
            if (videoList != null && !isDownloadCancelled) {
                Collections.sort(videoList, new WebPageVideoSorter());
            }
        }
        catch (Exception ignored) {
            
        }
    }



    /**
     * Attaches fetched size data to the entry if it is still in the current page's list, matched
     * by equality.
     */
    @Override
    public void onSizeData(IEmbededVideo videoDetail, WebpageVideoSizeData webVideoSizeData) {
        try {
            ArrayList<IEmbededVideo> videoList = getCachedEmbeddedVideos(mCurrentPageUrl, true);
            if (videoList != null && webVideoSizeData != null) {
                int videoListIndex = videoList.indexOf(videoDetail);
                if (videoListIndex > -1) {
                    videoDetail.setMediaInfo(webVideoSizeData);
                }
            }
        }
        catch (Exception ignored) {
            
        }
    }

    /**
     * Replaces the entry with its resolved download link at the same index.
     */
    @Override
    public void onSizeData(IEmbededVideo videoDetail, VideoDownloadLink selectedVideo) {
        try {
            ArrayList<IEmbededVideo> videoList = getCachedEmbeddedVideos(mCurrentPageUrl, true);
            if (videoList != null && videoDetail != null) {
                int index = videoList.indexOf(videoDetail);
                if (index > -1) {
                    videoList.set(index, selectedVideo);
                }
            }
        }
        catch (Exception ignored) {

        }
    }

    /**
     * Removes an entry the worker found not to be a video.
     */
    @Override
    public void onSizeData(IEmbededVideo videoDetail, NonVideoFile nonVideo) {
        try {
            ArrayList<IEmbededVideo> videoList = getCachedEmbeddedVideos(mCurrentPageUrl, true);
            if (videoList != null) {
                int index = videoList.indexOf(videoDetail);
                if (index > -1) {
                    videoList.remove(index);
                }
            }
        }
        catch (Exception ignored) {

        }
    }

    /**
     * A count of zero leaves the badge as it was.
     */
    private void showVideoNotificationText(int size) {
        if (DownloaderConfigInfo.isDownloadBtnEnabled() && size > 0) {
            if (mTextViewNoOfVideos.getVisibility() != View.VISIBLE) {
                mTextViewNoOfVideos.setVisibility(View.VISIBLE);
            }
            mTextViewNoOfVideos.setText(String.valueOf(size));
        }
    }

    /**
     * Configures the search field and attaches the suggestion adapter backed by history and
     * bookmarks.
     */
    private synchronized void initializeSearchSuggestions(final AutoCompleteTextView searchField) {

        // Suggestions appear after one character; a width of -1 means match parent.
        searchField.setThreshold(1);
        searchField.setDropDownWidth(-1);
        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String url = ((TextView) view.findViewById(R.id.url)).getText().toString();
                    String suggestionString = getString(R.string.suggestion);
                    // Rows whose URL text starts with the suggestion label are query suggestions,
                    // so the title text without the label becomes the input.
                    if (url.startsWith(suggestionString)) {
                        String suggestionUrl = ((TextView) view.findViewById(R.id.title)).getText().toString();
                        url = suggestionUrl.replaceAll(suggestionString, "");
                    }
                    else {
                        searchField.setText(url);
                    }
                    mUrlDisplayEditText.setText(url);
                    showUrl();
                    hideKeyBoard();
                }
                catch (Exception ignored) {

                }
            }
        });
        searchField.setSelectAllOnFocus(true);
        // The adapter needs mBookmarkHandler, set by initBookmark earlier in onCreate.
        mSearchSuggestionAdapter = new SearchSuggestionAdapter(this, false,
                DownloaderConfigInfo.getSearchSuggestionUrl());
        mSearchSuggestionAdapter.setDBHandlerAndBookmark(getHistoryHandler(), mBookmarkHandler);
        searchField.setAdapter(mSearchSuggestionAdapter);
    }

    /**
     * Builds the options menu; the last three items appear only when the config enables the full
     * browser menu.
     */
    private void initOptionsPopup() {
        mOptionMenuPopupWindow = new ListPopupWindow(this);
        final String refresh = getString(R.string.refresh);
        final String share = getString(R.string.share);
        final String bookmarks = getString(R.string.bookmarks);
        final String history = getString(R.string.history);
        final String downloads = getString(R.string.downloads);
        final String clearBrowsingData = getString(R.string.clear_history);
        final String settings = getString(R.string.settings);
        final String showVideosInPage = getString(R.string.show_videos_in_page);
        final String showHelp = getString(R.string.show_help);
        final String exit = getString(R.string.exit);

        List<String> strings = new ArrayList<String>();
        strings.add(refresh);
        strings.add(share);
        strings.add(bookmarks);
        strings.add(history);
        strings.add(downloads);
        strings.add(clearBrowsingData);
        strings.add(settings);
        if (DownloaderConfigInfo.isBrowserMenuEnabled()) {
            strings.add(showVideosInPage);
            strings.add(showHelp);
            strings.add(exit);
        }
        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, strings);
        mOptionMenuPopupWindow.setAdapter(menuAdapter);
        mOptionMenuPopupWindow.setAnchorView(findViewById(R.id.v_options_anchor));
        mOptionMenuPopupWindow.setWidth(getResources().getDimensionPixelSize(R.dimen.default_popup_menu_width));
        mOptionMenuPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Items are matched by their label; if the item is not a String, the position is
                // mapped instead.
                Object item = adapterView.getItemAtPosition(position);
                if (item instanceof String) {
                    String optionStr = (String) item;
                    if (optionStr.equalsIgnoreCase(refresh)) {
                        refreshPage();
                    }
                    else if (optionStr.equalsIgnoreCase(downloads)) {
                        showDownloads();
                    }
                    else if (optionStr.equalsIgnoreCase(showVideosInPage)) {
                        showVideosInPage();
                    }
                    else if (optionStr.equalsIgnoreCase(share)) {
                        shareLink(mWebView.getUrl());
                    }
                    else if (optionStr.equalsIgnoreCase(bookmarks)) {
                        showBookmarks();
                    }
                    else if (optionStr.equalsIgnoreCase(history)) {
                        showHistory();
                    }
                    else if (optionStr.equalsIgnoreCase(clearBrowsingData)) {
                        clearBrowsingData();
                    }
                    else if (optionStr.equalsIgnoreCase(settings)) {
                        showSettings();
                    }
                    else if (optionStr.equalsIgnoreCase(showHelp)) {
                        showHelp();
                    }
                    else if (optionStr.equalsIgnoreCase(exit)) {
                        exitBrowser();
                    }
                }
                else {
                    // Positions start at 1 because the header view added in onClick takes position
                    // 0, and follow the order the labels were added.
                    switch (position) {
                        case 1:
                            refreshPage();
                            break;
                        case 2:
                            shareLink(mWebView.getUrl());
                            break;
                        case 3:
                            showBookmarks();
                            break;

                        case 4:
                            showHistory();
                            break;

                        case 5:
                            showDownloads();
                            break;
                        case 6:
                            clearBrowsingData();
                            break;
                        case 7:
                            showSettings();
                            break;
                        case 8:
                            showVideosInPage();
                            break;
                        case 9:
                            showHelp();
                            break;
                        case 10:
                            exitBrowser();
                            break;
                        default:break;
                    }
                }
                // The menu closes after every selection.
                mOptionMenuPopupWindow.dismiss();
            }
        });
        mMoreOptionsView.setOnClickListener(this);
    }

    /**
     * Shows the step-by-step guide; hideHelp and back hide it.
     */
    private void showHelp() {
        try {
            if (mHelpGuideRelativeLayoutParent != null) {
                mHelpGuideRelativeLayoutParent.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ignored) {
            
        }
    }

    /**
     * A missing share target throws, which shows a toast.
     */
    private void shareLink(String url) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(share);
        }
        catch (Exception ignored) {
            Toast.makeText(this, R.string.sorry_no_external_app_found_to_share, Toast.LENGTH_SHORT).show();
        }
    }

    private void showBookmarks() {
        StartActivityUtility.showBookmarkActivity(this);
    }

    private void showHistory() {
        StartActivityUtility.showHistoryActivity(this);
    }

    /**
     * Shows an interstitial before the downloads screen only when one is loaded and the configured
     * delay has passed; a delay of zero or less never shows one.
     */
    private void showDownloads() {
        if (isInterstitialLoaded()) {
            long delayBetweenAds = DownloaderConfigInfo.getDelayBetweenAds();
            // E.g. a delay of 60000 ms and an ad 30 seconds ago gives false, so the downloads
            // screen opens without an ad.
            boolean isTimePassed = (delayBetweenAds > 0) && (mShownInterstitialAdTime + delayBetweenAds < System.currentTimeMillis());
            if (isTimePassed) {    //Display ad only if the configured delay has passed since the last one
                boolean hasDisplayed = showInterstitial();
                if (hasDisplayed) {
                    mIsDownloadsClicked = true;
                    mShownInterstitialAdTime = System.currentTimeMillis();
                    mDownloadProgressLayout.setVisibility(View.GONE);
                }
                else {
                    showDownloadListActivity();
                }
            }
            else {
                showDownloadListActivity();
            }
        }
        else {
            showDownloadListActivity();
        }
    }

    /**
     * Opens the main screen on its downloads tab.
     */
    private void showDownloadListActivity() {
        Intent mainActivityIntent = new Intent();
        mainActivityIntent.setClass(this, MainBottomBarActivity.class);
        mainActivityIntent.putExtra("INT_EXTRA_CUR_TAB", R.id.navigation_downloads);
        startActivity(mainActivityIntent);
    }

    /**
     * Asks for confirmation before clearing.
     */
    private void clearBrowsingData() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.clear_browsing_data);
        builder.setMessage(R.string.are_you_sure_want_to_delete_all_the_search);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearBrowserCache();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Deletes visited links and WebView form data and saved HTTP auth credentials.
     */
    private void clearBrowserCache() {
        getHistoryHandler().deleteAllUserVisitedLink();
        WebViewDatabase webViewDB = WebViewDatabase.getInstance(this);
        webViewDB.clearFormData();
        webViewDB.clearHttpAuthUsernamePassword();
        Toast.makeText(this, "Deleted all browsing data", Toast.LENGTH_SHORT).show();
    }

    private void showSettings() {
        StartActivityUtility.showSettings(this);
    }

    /**
     * When an ad is shown, finishing is left to the ad callback.
     */
    private void exitBrowser() {
        if (!showInterstitial()) {
            finish();
        }
        else {
            mIsActivityFinishing = true;
        }
    }

    /**
     * Returns whether navigation happened so the caller can disable the button.
     */
    private boolean goForword() {
        boolean isForwardPossible = false;
        try {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
                isForwardPossible = true;
            }
        }
        catch (Exception ignored) {
            
        }
        return isForwardPossible;
    }

    /**
     * Also hides the "videos found" bar, since it belongs to the page being left.
     */
    private boolean goBack() {
        boolean isBackPossible = false;
        try {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                hideSnackBar();
                isBackPossible = true;
            }
        }
        catch (Exception ignored) {
            
        }
        return isBackPossible;
    }

    @Override
    public void onWebParseLogicError(Exception e) {

    }


    /**
     * Methods exposed to page scripts as HTMLLINKPARSER; WebView calls them off the main thread,
     * so UI work is posted back.
     */
    class MyJavascriptInterface {

        /**
         * Called when the user asks for videos: the result is shown as a list, or an error if
         * empty, and the progress dialog is dismissed either way.
         */
        @JavascriptInterface
        public void processHTML(final String html, final String pageUrl)
        {
            final ArrayList<IEmbededVideo> videoUrlList = getEmbededVideos(html, pageUrl);
            // Any videos detected while playing are appended to the parsed result.
            if (mVideoDetectedWhilePlaying != null && mVideoDetectedWhilePlaying.size() > 0) {
                videoUrlList.addAll(mVideoDetectedWhilePlaying);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The raw HTML is passed on so an empty document gets the "wait until loaded"
                    // toast.
                    if (videoUrlList.size() == 0) {
                        showNoVideoPresentError(html);
                    }
                    else {
                        showVideoChoices(videoUrlList, pageUrl);
                        if (!videoUrlList.isEmpty()) {
                            cacheVideoList(pageUrl, videoUrlList);
                        }
                        loadInterstitialAdForFirstTime();
                    }
                    stopProgressDialog();
                }
            });
        }

        /**
         * Collects URLs from the HTML plus those seen in network requests, filters them, builds
         * entries or reuses resolved links, removes duplicates, sorts and queues size fetches.
         */
        private ArrayList<IEmbededVideo> getEmbededVideos(String html, String pageUrl) {
            ArrayList<IEmbededVideo> embededVideos = new ArrayList<>();
            ArrayList<String> filteredVideolist = WebBrowserUtility.getVideoUrlFromHtml(html, pageUrl);
            try {
                // The stack is shared with request interception, so a failed copy is ignored and
                // parsing continues.
                if (mStoredUrlPlayingInWeb != null) {
                    filteredVideolist.addAll(mStoredUrlPlayingInWeb);
                }
            }
            catch (Exception ignored) { }

            WebsiteInfo mWebsiteInfo = null;
            // Site rules are looked up for the page URL passed in, not from mWebParseLogicHash.
            if (mWebsiteInfoList != null) {
                mWebsiteInfo = WebParseLogic.hasParsingLogic(
                        mWebsiteInfoList, pageUrl);
            }
            for (int i = 0; i < filteredVideolist.size(); i++) {
                try {
                    String videoUrl = filteredVideolist.get(i);
                    // Skips data URLs, URLs with "preview" followed later by ".mp4", and image
                    // files named after videos such as "clip.mp4.jpg".
                    Pattern pattern = Pattern.compile("(preview).*(.mp4)");
                    Matcher matcher = pattern.matcher(videoUrl);
                    boolean isPreviewMp4 = matcher.find();
                    if (videoUrl.startsWith("http://data:") || isPreviewMp4
                            || videoUrl.contains(".mp4.jpg")
                            || videoUrl.contains(".mp4.jpeg")
                            || videoUrl.contains(".mp4.png")) {
                        continue;
                    }
                    if (!isUrlValidForShowing(pageUrl, videoUrl)) {
                        continue;
                    }
                    String desiredName = null;
                    // The title names files only when it belongs to this page and is not an error
                    // page title.
                    if (mPageTitle != null && !mPageTitle.toLowerCase().contains("application error")) {
                        if (mWebpageTitleUrl != null && mWebpageTitleUrl.equalsIgnoreCase(pageUrl)) {
                            desiredName = mPageTitle;
                        }
                    }

                    String fileName = NetworkUtility.getFileName(videoUrl, desiredName);
                    // The playlist extension is removed from the name.
                    if (fileName.contains(".m3u8")) {
                        fileName = fileName.replace(".m3u8", "");
                    }
                    // Known results decide the entry: a resolved link is reused, non-video and
                    // files of 1024 bytes or less are skipped, e.g. an 800-byte response is
                    // dropped.
                    IWebVideoSizeData webVideoSizeData = mVideoFileSizeInfoHash.get(videoUrl);
                    if (webVideoSizeData instanceof VideoDownloadLink) {
                        embededVideos.add((VideoDownloadLink) webVideoSizeData);
                    }
                    else if (webVideoSizeData instanceof NonVideoFile) {
                        // Not a video, skip it
                    } else if (webVideoSizeData != null && webVideoSizeData.getSize() <= 1024) {
                        // Too small to be a real video, skip it
                    }
                    else {
                        VideoInWebpageData videoInWebPage = new VideoInWebpageData(videoUrl, fileName,
                                pageUrl, mPageTitle, mWebsiteInfo != null &&
                                mWebsiteInfo.isValidM3u8Url(videoUrl));
                        embededVideos.add(videoInWebPage);
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Duplicates, as defined by the entries' equality, are removed; the set loses order,
            // hence the sort below.
            HashSet<IEmbededVideo> duplicateRemovalSet = new HashSet<>(embededVideos);
            embededVideos.clear();
            embededVideos.addAll(duplicateRemovalSet);
            // Config can remove the special URLs handled by WebBrowserUtility.removeAllSpecialUrl.
            if (DownloaderConfigInfo.isRemoveAllGoogleUrl()) {
                WebBrowserUtility.removeAllSpecialUrl(embededVideos, pageUrl);
            }
            Collections.sort(embededVideos, new WebPageVideoSorter());
            // When nothing needed fetching the list is sorted again after
            // startMediaMetaInfoDownloader has updated the entries.
            boolean isExtracionFinished = startMediaMetaInfoDownloader(embededVideos);
            if (isExtracionFinished) {
                Collections.sort(embededVideos, new WebPageVideoSorter());
            }
            return embededVideos;
        }

        /**
         * Called after each page load: caches the found videos silently and updates the bar and
         * badge without opening the list.
         */
        @JavascriptInterface
        public void storePageVideos(final String html, final String pageUrl)
        {
            final ArrayList<IEmbededVideo> videoUrlList = getEmbededVideos(html, pageUrl);
            if (!videoUrlList.isEmpty()) {
                cacheVideoList(pageUrl, videoUrlList);
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        showSnackBar(videoUrlList.size() + " Videos found in this page.", false);
                        showVideoNotificationText(videoUrlList.size());
                        if (videoUrlList.size() > 0) {
                            loadInterstitialAdForFirstTime();
                        }
                    }
                });
            }
            else {
                // An empty result is still cached so the page's old list is replaced, and the bar
                // is hidden.
                cacheVideoList(pageUrl, videoUrlList);
                runOnUiThread(() -> hideSnackBar());
            }

        }
    }

}
