/*
 * Shows the phone's video folders as a list and keeps that list filled from a background scan.
 * Loading runs through setVideoDirectoryData: any cached folder data is shown at once, then a
 * PhoneVideoMineThread is started with this fragment as its IVideoDirectoryListener. Its results
 * come back through setDirectoryData, which moves them onto the UI thread. Only one scan runs at a
 * time, and the first load, pull-to-refresh and each sort choice all start it the same way. The
 * sort order is kept in Settings, and the options menu is rebuilt from that value.
 */
package com.drarenex.statussaver.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drarenex.statussaver.R;
import com.drarenex.statussaver.adapters.VideoCollectionAdapter;
import com.drarenex.statussaver.listeners.IVideoDirectoryListener;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.VideoCollectionData;
import com.drarenex.statussaver.threads.PhoneVideoMineThread;
import com.drarenex.statussaver.utils.MediaUtility;
import com.drarenex.statussaver.utils.PermissionUtility;
import com.drarenex.statussaver.utils.Settings;
import com.drarenex.statussaver.utils.Utility;

import java.util.ArrayList;

public class VideoCollectionListFragment extends Fragment implements
        IVideoDirectoryListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * newInstance never puts this key, so onCreate's getInt returns 0 and the list falls into the
     * single-column linear branch.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Argument key for the hidden-videos flag, which is read in onCreateView and passed to every
     * scan.
     */
    public static final String IS_HIDDEN = "ishidden";

    /**
     * A value of 1 or less gives a linear list with dividers, and any larger value gives a grid
     * with that many columns.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mOnListFragmentInteractionListener;
    /**
     * Kept so that a new scan is refused while the previous thread is still alive.
     */
    private PhoneVideoMineThread mPhoneVideoMineThread;
    private VideoCollectionAdapter mVideoCollectionAdapter;
    private View mProgressView;
    private FloatingActionButton mFabView;
    public boolean mIsHiddenVideos;
    private TextView mNoVideosMsgTxt;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set in onAttach, which runs before onCreateView, so it decides whether the first load starts
     * when the view is built.
     */
    private boolean mPermissionPresent;


    public static VideoCollectionListFragment newInstance(
            boolean ishidden) {
        VideoCollectionListFragment fragment = new VideoCollectionListFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_HIDDEN, ishidden);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener and the floating button are taken only from a host that implements the
        // interface; otherwise both stay null, and the adapter and scroll handler must cope with
        // that.
        if (context instanceof OnListFragmentInteractionListener) {
            mOnListFragmentInteractionListener = (OnListFragmentInteractionListener) context;
            try {
                if (context instanceof Activity) {
                    mFabView = ((Activity) context).findViewById(R.id.fab);
                }
            } catch (Exception ignore) {
            }
        }

        // On API 29 and above, read permission is requested when missing, and the first load is
        // skipped; a later pull-to-refresh still starts a scan because onRefresh does not check
        // this flag.
        if (Utility.isApiLevel29AndAbove()) {
            Activity activity = (Activity) context;
            if (!PermissionUtility.hasReadSDCardPermission(activity)) {
                PermissionUtility.requestReadSDCardPermission(activity, true);
            } else {
                mPermissionPresent = true;
            }
        } else {
            mPermissionPresent = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_collection_list,
                container, false);
        mProgressView = view.findViewById(R.id.progress_indicator);
        mNoVideosMsgTxt = view.findViewById(R.id.txt_no_videos_found_msg);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Set the adapter
        Context context = view.getContext();
        RecyclerView recyclerView = view
                .findViewById(R.id.rv_video_collection_list);
        if (mColumnCount <= 1) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(context, linearLayoutManager.getOrientation()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context,
                    mColumnCount));
        }

        // A positive dy (content moving up) hides the button and a negative dy shows it; the
        // isShown checks avoid repeating an animation that is already in that state.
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

        mVideoCollectionAdapter = new VideoCollectionAdapter(
                mOnListFragmentInteractionListener);
        recyclerView.setAdapter(mVideoCollectionAdapter);

        Bundle bundle = getArguments();
        // Missing arguments count as not hidden.
        mIsHiddenVideos = bundle != null
                && bundle.getBoolean(VideoCollectionListFragment.IS_HIDDEN, false);
        // Default empty-state text; setDirectoryData swaps it for the permission message when read
        // access is missing.
        mNoVideosMsgTxt.setText(R.string.no_video_found_in_your_phone);

        if (mPermissionPresent) {
            refreshData(mIsHiddenVideos);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the references to the host and its button so a detached fragment does not keep the
        // activity alive.
        mOnListFragmentInteractionListener = null;
        mFabView = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Order 99 places the sort submenu after items with lower order values.
        SubMenu subMenu = menu.addSubMenu(Menu.NONE, R.id.action_arrange_by, 99, R.string.sort_by);
        int sortType = Settings.getSortType();

        // Each branch adds three entries, and only the entry for the current key offers the
        // opposite direction. For example, with SORT_BY_LEN the length entry becomes "length
        // desc", so picking it toggles the order. Any descending type shows all three ascending
        // entries, and the final branch (name ascending or any other value) offers "name desc".
        if (sortType == Settings.SORT_BY_NAME_DESC || sortType == Settings.SORT_BY_LEN_DESC || sortType == Settings.SORT_BY_DATE_DESC) {
            subMenu.add(Menu.NONE, R.id.action_arrange_name, Menu.NONE, R.string.name);
            subMenu.add(Menu.NONE, R.id.action_arrange_len, Menu.NONE, R.string.length);
            subMenu.add(Menu.NONE, R.id.action_arrange_date, Menu.NONE, R.string.date);
        } else if (sortType == Settings.SORT_BY_LEN) {
            subMenu.add(Menu.NONE, R.id.action_arrange_name, Menu.NONE, R.string.name);
            subMenu.add(Menu.NONE, R.id.action_arrange_len_desc, Menu.NONE, R.string.length_desc);
            subMenu.add(Menu.NONE, R.id.action_arrange_date, Menu.NONE, R.string.date);
        } else if (sortType == Settings.SORT_BY_DATE) {
            subMenu.add(Menu.NONE, R.id.action_arrange_name, Menu.NONE, R.string.name);
            subMenu.add(Menu.NONE, R.id.action_arrange_len, Menu.NONE, R.string.length);
            subMenu.add(Menu.NONE, R.id.action_arrange_date_desc, Menu.NONE, R.string.date_desc);
        } else {
            subMenu.add(Menu.NONE, R.id.action_arrange_name_desc, Menu.NONE, R.string.name_desc);
            subMenu.add(Menu.NONE, R.id.action_arrange_len, Menu.NONE, R.string.length);
            subMenu.add(Menu.NONE, R.id.action_arrange_date, Menu.NONE, R.string.date);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each branch first saves the choice, then rebuilds the menu so the toggled entry appears,
        // then reloads the list.
        if (id == R.id.action_arrange_name) {
            Settings.setSortBy(Settings.SORT_BY_NAME);
            invalidateOptionsMenu();
            sortListData();
        } else if (id == R.id.action_arrange_name_desc) {
            Settings.setSortBy(Settings.SORT_BY_NAME_DESC);
            invalidateOptionsMenu();
            sortListData();
        } else if (id == R.id.action_arrange_len) {
            Settings.setSortBy(Settings.SORT_BY_LEN);
            invalidateOptionsMenu();
            sortListData();
        } else if (id == R.id.action_arrange_len_desc) {
            Settings.setSortBy(Settings.SORT_BY_LEN_DESC);
            invalidateOptionsMenu();
            sortListData();
        } else if (id == R.id.action_arrange_date) {
            Settings.setSortBy(Settings.SORT_BY_DATE);
            invalidateOptionsMenu();
            sortListData();
        } else if (id == R.id.action_arrange_date_desc) {
            Settings.setSortBy(Settings.SORT_BY_DATE_DESC);
            invalidateOptionsMenu();
            sortListData();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Exceptions are swallowed, so a menu refresh while the host is going away does nothing.
     */
    private void invalidateOptionsMenu() {
        try {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Nothing is reordered in place; the whole load is restarted after the new value has been
     * saved in Settings.
     */
    private void sortListData() {
        refreshData(mIsHiddenVideos);
    }

    /**
     * The pull spinner is turned on only when a new scan actually started.
     */
    public void refreshData(boolean ishidden) {
        FragmentActivity activity = getActivity();
        if (activity != null && setVideoDirectoryData(activity, ishidden)) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    private boolean setVideoDirectoryData(FragmentActivity activity, boolean ishidden) {
        // Returns false without doing anything when detached or when the last scan thread is still
        // running, so repeated taps never start parallel scans.
        if (activity != null && (mPhoneVideoMineThread == null || !mPhoneVideoMineThread.isAlive())) {
            boolean showCacheData = false;
            // A non-empty cache is delivered with isCached set to true, which leaves the progress
            // view and spinner running until the scan result arrives.
            ArrayList<VideoCollectionData> cacheVideoData = MediaUtility.getCachedVideoDirectoryData();
            if (cacheVideoData != null && !cacheVideoData.isEmpty()) {
                setDirectoryData(cacheVideoData, true);
                showCacheData = true;
            }
            showProgress(showCacheData);
            // The thread is told whether cached data is already on screen.
            mPhoneVideoMineThread = new PhoneVideoMineThread(ishidden, this, showCacheData);
            mPhoneVideoMineThread.start();
            return true;
        }
        return false;
    }

    @Override
    public void setDirectoryData(
            final ArrayList<VideoCollectionData> allVideoCollectionDataList,
            final boolean isCached) {
        // May be called from the scan thread, so all view work is posted to the UI thread; results
        // that arrive after detach are dropped.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mVideoCollectionAdapter.setMediaFolderData(allVideoCollectionDataList);
                    mVideoCollectionAdapter.notifyDataSetChanged();
                    try {
                        // A non-empty list always hides the progress view. An empty list hides it
                        // only for a final, non-cached result, so an empty cached delivery keeps
                        // it visible.
                        if (mProgressView != null && allVideoCollectionDataList != null && allVideoCollectionDataList.size() > 0) {
                            mProgressView.setVisibility(View.GONE);
                        } else if (mProgressView != null && !isCached) {
                            mProgressView.setVisibility(View.GONE);
                        }

                        if (allVideoCollectionDataList == null ||
                                allVideoCollectionDataList.size() == 0) {
                            if (mNoVideosMsgTxt != null) {
                                FragmentActivity activity = getActivity();
                                // An empty result without read permission explains the missing
                                // permission rather than claiming there are no videos.
                                if (activity != null && !PermissionUtility.hasReadSDCardPermission(activity)) {
                                    mNoVideosMsgTxt.setText(R.string.please_give_read_permission);
                                } else {
                                    mNoVideosMsgTxt.setText(R.string.no_video_found_in_your_phone);
                                }
                                mNoVideosMsgTxt.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (mNoVideosMsgTxt != null) {
                                mNoVideosMsgTxt.setVisibility(View.GONE);
                            }
                        }

                        // Only the final result stops the spinner, which covers both the initial
                        // load and pull-to-refresh.
                        if (mSwipeRefreshLayout != null && !isCached) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    /**
     * Passes folder changes such as removals and renames straight to the adapter; it does nothing
     * before onCreateView has created the adapter.
     */
    public void updateVideoDirectoryInfo(VideoCollectionData videoCollectionData,
                                         ArrayList<PhoneVideoFileData> removedVideos,
                                         ArrayList<PhoneVideoFileData> renamedVideos) {
        if (mVideoCollectionAdapter != null) {
            mVideoCollectionAdapter.updateMediaFolder(videoCollectionData, removedVideos, renamedVideos);
        }
    }

    private void showProgress(boolean show) {
    }

    /**
     * When no new scan starts, because the fragment is detached or a scan is still running, the
     * spinner is reset at once; otherwise the final setDirectoryData call stops it.
     */
    @Override
    public void onRefresh() {
        if (!setVideoDirectoryData(getActivity(), mIsHiddenVideos)) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Implemented by the host activity and handed to the adapter, which reports the chosen folder
     * through it.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(VideoCollectionData videoCollectionData);
    }
}
