/*
 * Lists downloads held by the host's bound download service and shows an empty-state panel with
 * add, search and help buttons. The host must implement OnListFragmentInteractionListener, or
 * onAttach throws. The first list comes from MainBottomBarActivity's service when the view is
 * built, and onResume asks that activity to push fresh data. onDownloadData updates the adapter
 * and handleProgress switches the empty state. The help and search clicks are handled here, and
 * every other click is passed to the activity.
 */
package com.drarenex.statussaver.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drarenex.statussaver.MainBottomBarActivity;
import com.drarenex.statussaver.R;
import com.drarenex.statussaver.VideoDownloadService;
import com.drarenex.statussaver.adapters.DownloadsRecyclerViewAdapter;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;
import com.drarenex.statussaver.utils.StartActivityUtility;

import java.util.ArrayList;
import java.util.List;

public class VideoDownloadListFragment extends Fragment implements View.OnClickListener {

    /**
     * Stays 1 unless a column-count argument is given, in which case values above 1 switch to a
     * grid.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private DownloadsRecyclerViewAdapter mDownloadItemRecycleAdapter;
    /**
     * The info progress bar stays visible until the first handleProgress call.
     */
    private View mProgressBarDownloadInfo, mNoDownloadsMsgLayout;
    private TextView mNoDownloadsTxtView;
    /**
     * Visibility follows DownloaderConfigInfo when the view is built, and updateNoDownloadsBtn can
     * show them again later.
     */
    private View mSerachVideos, mHelpView;
    private static final String ARG_COLUMN_COUNT = "column-count";
    private FloatingActionButton mFabView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_download_file_list, container, false);

        mNoDownloadsMsgLayout = view.findViewById(R.id.ll_downloads_list_empty_indicator);
        mNoDownloadsTxtView = view.findViewById(R.id.txt_no_downloads_found);
        mProgressBarDownloadInfo = view.findViewById(R.id.progress_download_info);
        View addNewDownloadButton = view.findViewById(R.id.tr_add_new_download_button);
        mSerachVideos = view.findViewById(R.id.tr_search_video_button);
        mSerachVideos.setOnClickListener(this);
        mHelpView = view.findViewById(R.id.tr_download_help_button);
        // A click listener is attached to the help button only when it is shown.
        if (DownloaderConfigInfo.isShowHelp()) {
            mHelpView.setOnClickListener(this);
        } else {
            mHelpView.setVisibility(View.GONE);
        }

        if (!DownloaderConfigInfo.isSearchEnabled()) {
            mSerachVideos.setVisibility(View.GONE);
        }

        // The add button has no case in onClick, so its clicks reach the activity through the
        // default branch.
        addNewDownloadButton.setEnabled(true);
        addNewDownloadButton.setClickable(true);
        addNewDownloadButton.setOnClickListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.recycle_view_downloads_list);

        // Set the adapter
        if (recyclerView != null) {
            Context context = view.getContext();
            // Used only to take the (vertical) orientation for the divider; the list gets its own
            // layout manager below.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // Null when the host is not MainBottomBarActivity or its service is not bound yet, and
            // the adapter is then built with null.
            List<IDownloadFileData> contentList = getBoundServiceData(getActivity());
            // mListener is non-null here because onAttach, which runs first, throws for hosts
            // without the interface.
            recyclerView.setAdapter(mDownloadItemRecycleAdapter = new DownloadsRecyclerViewAdapter(contentList, mListener, this));
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation()));
        }

        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    try {
                        if (mFabView != null) {
                            if (dy > 0 && mFabView.isShown()) {
                                mFabView.hide();
                            } else if (dy < 0 && !mFabView.isShown()) {
                                mFabView.show();
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // Each time the fragment resumes, the activity is asked to push the current download list
        // back in.
        if (activity != null && activity instanceof MainBottomBarActivity) {
            ((MainBottomBarActivity) activity).setDownloadListData();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
            try {
                if (context instanceof Activity) {
                    // The button id is resolved by name at run time; getIdentifier returns 0 when
                    // no such id exists, hence the check for a value above 0.
                    int uiFloatingButtonId = getResources().getIdentifier("fab", "id", context.getPackageName());
                    if (uiFloatingButtonId > 0) {
                        mFabView = ((Activity) context).findViewById(uiFloatingButtonId);
                        // Sets the add icon on the host's shared button; any failure here is
                        // ignored and leaves the button as it was.
                        mFabView.setImageDrawable(getResources().getDrawable(R.drawable.ic_add, null));
                    }
                }
            } catch (Exception ignore) {
            }
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns the service's list as the service provides it, or null in any case where the
     * activity or service is unavailable.
     */
    private List<IDownloadFileData> getBoundServiceData(FragmentActivity fragmentActivity) {
        if (fragmentActivity != null && (fragmentActivity instanceof MainBottomBarActivity)) {
            MainBottomBarActivity mainActivity = (MainBottomBarActivity) fragmentActivity;
            VideoDownloadService downloadService = mainActivity.getDownloadService();
            if (downloadService != null) {
                return downloadService.getmAllDownloadInfoList();
            }
        }
        return null;
    }

    /**
     * Does nothing before onCreateView has created the adapter.
     */
    public void onDownloadData(ArrayList<IDownloadFileData> downloadFileInfoList) {
        if (mDownloadItemRecycleAdapter != null) {
            mDownloadItemRecycleAdapter.setData(downloadFileInfoList);
        }
    }

    /**
     * Reads view fields without null checks, so it must only be called after onCreateView. A null
     * or empty list shows the empty panel.
     */
    public void handleProgress(List<IDownloadFileData> downloadsDataList) {
        mProgressBarDownloadInfo.setVisibility(View.GONE);
        if (downloadsDataList == null || downloadsDataList.isEmpty()) {
            showNoDownloadsLayout();
        } else {
            hideNoDownloadsLayout();
        }
    }

    private void showNoDownloadsLayout() {
        mNoDownloadsTxtView.setText(R.string.downloads_list_empty);
        mNoDownloadsMsgLayout.setVisibility(View.VISIBLE);
    }

    private void hideNoDownloadsLayout() {
        // Skips the call when the panel is already gone.
        if (mNoDownloadsMsgLayout.getVisibility() != View.GONE) {
            mNoDownloadsMsgLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the help and search ids are handled here; every other clicked view, including the
        // add button, goes to the activity's onClick.
        switch (v.getId()) {
            case R.id.tr_download_help_button:
                StartActivityUtility.startBrowserActivity(getActivity(), null, true); // Show help
                break;
            case R.id.tr_search_video_button:
                startBrowserActivity(null); // Start search
                break;
            default:
                FragmentActivity activity = getActivity();
                if (activity != null && (activity instanceof MainBottomBarActivity)) {
                    MainBottomBarActivity mainActivity = (MainBottomBarActivity) activity;
                    mainActivity.onClick(v);
                }
                break;
        }
    }

    /**
     * Called with null, so the activity opens the browser without a starting address.
     */
    private void startBrowserActivity(String url) {
        FragmentActivity activity = getActivity();
        if (activity != null && (activity instanceof MainBottomBarActivity)) {
            MainBottomBarActivity mainActivity = (MainBottomBarActivity) activity;
            mainActivity.showWebBrowserActity(url);
        }
    }

    /**
     * Can only make the buttons visible, never hide them, and attaches the help listener again in
     * case it was skipped in onCreateView.
     */
    public void updateNoDownloadsBtn() {
        if (DownloaderConfigInfo.isShowHelp()) {
            mHelpView.setVisibility(View.VISIBLE);
            mHelpView.setOnClickListener(this);
        }

        if (DownloaderConfigInfo.isSearchEnabled()) {
            mSerachVideos.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Contract the host activity must meet; the adapter is given it for play, delete and posting
     * work.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(IDownloadFileData downloadFileData, boolean play);

        void postRunnable(Runnable runnable);

        void onItemDeleted(IDownloadFileData downloadFileData);

        /**
         * Gets the adapter along with the item, and may throw IntentSender.SendIntentException,
         * which callers must handle.
         */
        void deleteMediaInSharedStorage(IDownloadFileData downloadFileData, DownloadsRecyclerViewAdapter adapter) throws IntentSender.SendIntentException;
    }
}
