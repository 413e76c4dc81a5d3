/*
 * Shows a list of statuses from an activity-scoped StatusViewModelData in a RecyclerView, as a
 * single column or a grid, with long-key multi-selection through a SelectionTracker. onCreateView
 * builds the layout manager, adapter and tracker, and onViewCreated then observes the shared
 * model, so the adapter and tracker must exist before the observers fire. Each list update refills
 * the adapter and switches the empty view, progress bar and the host activity's floating button
 * found by resource name. A selection observer opens an action mode on the first selected item,
 * keeps its title at the selected count and finishes it when the selection empties.
 * ActionModeController runs download, share and select-all on the current selection.
 */
package com.drarenex.statussaver.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drarenex.statussaver.R;
import com.drarenex.statussaver.adapters.StatusViewedRecyclerViewAdapter;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.player.entity.StatusInfo;
import com.drarenex.statussaver.utils.PermissionUtility;
import com.drarenex.statussaver.utils.StartActivityUtility;
import com.drarenex.statussaver.utils.StatusViewModelData;
import com.drarenex.statussaver.utils.UiUtils;

import java.util.ArrayList;

/**
 * A fragment representing a list of Status.
 */
public class StatusViewedFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key that newInstance writes and onCreate reads back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Default of 2 gives a grid when no arguments are set; values of 1 or less give a vertical
     * list, e.g. newInstance(1) gives a list and newInstance(3) a three-column grid.
     */
    private int mColumnCount = 2;
    /**
     * When true, each non-empty list update selects every item; set from outside through
     * setOnSelectMode.
     */
    private boolean mSelectMode;

    private RecyclerView mRecyclerView;
    /**
     * Non-null only while the selection action mode is open; the selection observer checks it so
     * the mode is started once and finished once.
     */
    private ActionMode mActionModeForSelection;
    /**
     * Keys are longs taken from each ViewHolder's mPosition in SettingsDetailsLookup; the adapter
     * also holds this tracker.
     */
    private SelectionTracker<Long> mUserSelectedStatusTracker;
    private StatusViewedRecyclerViewAdapter mStatusAdapter;
    private View mSearchDownloadNet;
    private View mStatusNoData;
    private View mProgressBar;
    /**
     * Obtained in onViewCreated, so it is null before then and is shared with the host activity.
     */
    private StatusViewModelData mActivityFragmentBridge;
    /**
     * The host activity's button, looked up by the resource name "fab"; it stays null when the
     * host has no such id, which the show and hide helpers allow for.
     */
    private FloatingActionButton mFabView;
    private View mOpenWhatsAppBtn;

    /**
     * Mandatory empty public constructor
     */
    public StatusViewedFragment() {
    }

    @SuppressWarnings("unused")
    public static StatusViewedFragment newInstance(int columnCount) {
        // The column count goes into the arguments so it is restored when the framework recreates
        // the fragment.
        StatusViewedFragment fragment = new StatusViewedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the default of 2 columns stays.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status_viewed_list, container, false);
        mStatusNoData = view.findViewById(R.id.llSavedStatusNoData);

        mSearchDownloadNet = view.findViewById(R.id.ll_search_download_net);
        // The download-from-net section and its button listener are set up only when this config
        // flag is on.
        if (DownloaderConfigInfo.isShowDownloadFromNet()) {
            mSearchDownloadNet.setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_status).setOnClickListener(this);;
        }

        mOpenWhatsAppBtn = view.findViewById(R.id.btn_open_whatsapp);
        mOpenWhatsAppBtn.setOnClickListener(this);

        mRecyclerView = view.findViewById(R.id.recycleView);
        mProgressBar = view.findViewById(R.id.progressBar);

        Context context = view.getContext();
        // e.g. 0 or 1 gives a LinearLayoutManager, 2 or more a GridLayoutManager with that many
        // spans.
        if (mColumnCount <= 1) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            mRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // Create objects
        mStatusAdapter = new StatusViewedRecyclerViewAdapter(getActivity());
        mStatusAdapter.setStatusViewedState(StatusInfo.TYPE_VIEWED_STATUS);
        // The adapter is set before the tracker is built because SelectionTracker.Builder reads
        // the adapter from the RecyclerView.
        mRecyclerView.setAdapter(mStatusAdapter);
        // Create a tracker
        mUserSelectedStatusTracker = new SelectionTracker.Builder<>(
                "selectedSettingTrackerId",
                mRecyclerView,
                new StableIdProvide(mRecyclerView),
                new SettingsDetailsLookup(),
                StorageStrategy.createLongStorage()).build();
        mStatusAdapter.setSelectionTracker(mUserSelectedStatusTracker);
        mUserSelectedStatusTracker.addObserver(new SelectionTracker.SelectionObserver() {
            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // Starts the action mode only on the first selection; the null check stops a
                // second mode stacking on the first.
                if (mUserSelectedStatusTracker.hasSelection() && mActionModeForSelection == null) {
                    // Toolbar has a appcompat actionbar
                    mActionModeForSelection = (activity != null) ? activity.startSupportActionMode(new ActionModeController(activity, mUserSelectedStatusTracker)) : null;

                } else if (!mUserSelectedStatusTracker.hasSelection() && mActionModeForSelection != null) {
                    // Finishing calls ActionModeController.onDestroyActionMode, which clears the
                    // selection and redraws the adapter.
                    mActionModeForSelection.finish();
                    mActionModeForSelection = null;
                }
                if (mActionModeForSelection != null && mUserSelectedStatusTracker != null) {
                    // The title is the selected count as text, e.g. three selected items give "3",
                    // refreshed on every change.
                    mActionModeForSelection.setTitle(mUserSelectedStatusTracker.getSelection().size()+"");
                }
            }
        });

        if (savedInstanceState != null) {
            // Restore state for Selection
            mUserSelectedStatusTracker.onRestoreInstanceState(savedInstanceState);
        }
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    try {
                        if (mFabView != null) {
                            // A positive dy hides the button and a negative one shows it; dy of 0
                            // changes nothing, and the isShown checks skip calls that would not
                            // change it.
                            if (dy > 0 && mFabView.isShown()) {
                                mFabView.hide();
                            } else if (dy < 0 && !mFabView.isShown()) {
                                mFabView.show();
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        // Scoped to the activity, so the status list outlives this fragment's view.
        mActivityFragmentBridge = new ViewModelProvider(requireActivity()).get(StatusViewModelData.class);
        // Bound to the view lifecycle, so this observer is removed when the view is destroyed.
        mActivityFragmentBridge.getStatusViewList().observe(viewLifecycleOwner, statusViewedList -> {
            // Reads the LiveData's current value rather than the callback argument.
            ArrayList<StatusInfo> statusList = mActivityFragmentBridge.getStatusViewList().getValue();
            boolean hideProgressBar = false;
            if (statusList != null && statusList.size() > 0) {
                mStatusAdapter.setData(statusList);
                mStatusAdapter.notifyDataSetChanged();
                if (mSelectMode) {
                    // Selecting again after each update makes select mode cover items that arrived
                    // in the new list.
                    UiUtils.selectAllItem(mStatusAdapter, mUserSelectedStatusTracker);
                }
                mStatusNoData.setVisibility(View.GONE);
                hideProgressBar = true;
                showFAB();
            } else {
                hideProgressBar = PermissionUtility.hasPermission(getActivity()); // Do not hide progress bar till user says 'allow'
                            mStatusAdapter.setData(statusList);
                            // Even it is empty. Because we need to show 'no results' instead of previous status
                            mStatusAdapter.notifyDataSetChanged();
                            mStatusNoData.setVisibility(View.VISIBLE);
                hideFAB();
            }
            // On an empty list without permission the bar stays visible; with permission it is
            // hidden and the empty view shows.
            if (hideProgressBar) {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        // This observer only shows the bar; hiding it is left to the list observer above.
        mActivityFragmentBridge.isStatusDataRefreshStarted().observe(viewLifecycleOwner, refreshStarted -> {
            if (refreshStarted) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
        try {
            Context context = getActivity();
            if (context != null) {
                // Resolves the id named "fab" in the app package at runtime; a result of 0 means
                // the host defines none and the button setup is skipped.
                int fabId = getResources().getIdentifier("fab", "id", context.getPackageName());
                if (fabId > 0) {
                    hideFAB();
                    // Marks the status tab as current in the shared model, only when the host has
                    // the button.
                    mActivityFragmentBridge.setCurTab(R.id.navigation_status);
                    mFabView = ((Activity)context).findViewById(fabId);
                    // Swaps the host button's icon to the done-all drawable, loaded with no theme.
                    mFabView.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_all, null));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Both this and hideFAB do nothing while mFabView is null and discard any exception the button
     * throws.
     */
    private void showFAB() {
        try {
            if (mFabView != null) {
                mFabView.show();
            }
        } catch (Exception ex) {
        }
    }

    private void hideFAB() {
        try {
            if (mFabView != null) {
                mFabView.hide();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // This pairs with onRestoreInstanceState in onCreateView; both use long keys from
        // StorageStrategy.createLongStorage. A fragment restored without a view has no tracker.
        if (mUserSelectedStatusTracker != null) {
            mUserSelectedStatusTracker.onSaveInstanceState(outState);
        }
    }

    /**
     * Only stores the flag; it takes effect on the next list update, while selectAll acts at once.
     */
    public void setOnSelectMode(boolean selectModeDataOnly) {
        mSelectMode = selectModeDataOnly;
    }

    public void selectAll() {
        // Selects every adapter item right away through the shared tracker.
        UiUtils.selectAllItem(mStatusAdapter, mUserSelectedStatusTracker);
    }

    @Override
    public void onClick(View v) {
        //view_status
        if (v.getId() == R.id.btn_status) {
            StartActivityUtility.startBrowserActivity(getActivity(), null, false);
        } else if (v.getId() == R.id.btn_open_whatsapp) {
            // Fall back to WhatsApp Business when WhatsApp cannot be opened
            if (!StartActivityUtility.openApp(getActivity(), "com.whatsapp", false)) {
                StartActivityUtility.openApp(getActivity(), "com.whatsapp.w4b", true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the selection notifies the observer, which finishes any open action mode before
        // the list view is gone.
        if (mUserSelectedStatusTracker != null) {
            mUserSelectedStatusTracker.clearSelection();
        }
        super.onDestroyView();
    }

    /**
     * Used to detail selected item info
     */
    private class SettingsDetailsLookup extends ItemDetailsLookup<Long> {

        @Override
        public ItemDetails<Long> getItemDetails(@NonNull MotionEvent e) {
            // Touches on gaps between children find no view and return null, so the tracker
            // ignores them.
            View view = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(view);
                // Only the adapter's own ViewHolder type gives item details, so other holders
                // cannot be selected.
                if (viewHolder instanceof StatusViewedRecyclerViewAdapter.ViewHolder) {
                    StatusViewedRecyclerViewAdapter.ViewHolder statusViewHolder = (StatusViewedRecyclerViewAdapter.ViewHolder) viewHolder;
                    return new ItemDetails<Long>() {
                        @Override
                        public int getPosition() {
                            return viewHolder.getAdapterPosition();
                        }

                        @Override
                        public Long getSelectionKey() {
                            // The key is the holder's mPosition widened to long, matching the long
                            // storage strategy the tracker was built with.
                            return (long) statusViewHolder.mPosition;
                        }
                    };
                }
            }
            return null;
        }
    }

    /**
     * Callback for the action mode started by the selection observer; it keeps the tracker so
     * leaving the mode clears the selection.
     */
    public class ActionModeController implements ActionMode.Callback {
        private final SelectionTracker selectionTracker;
        private final Context context;

        public ActionModeController(Context context, SelectionTracker selectionTracker) {
            this.context = context;
            this.selectionTracker = selectionTracker;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // Inflates the download, share and select-all items that onActionItemClicked handles.
            inflater.inflate(R.menu.status_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Download gets the full status list plus the selected keys, and the selection is
                // then cleared, so the observer finishes the action mode.
                case R.id.status_download: {
                    UiUtils.downloadItem(
                            getActivity()
                            , mStatusAdapter.getAllStatus()
                            , mUserSelectedStatusTracker.getSelection()
                            , mActivityFragmentBridge
                    );

                    mUserSelectedStatusTracker.clearSelection();
                }
                return true;
                case R.id.status_share:
                    // Share leaves the selection and action mode open.
                    UiUtils.shareStatusFile(getActivity()
                            , mStatusAdapter.getAllStatus()
                            , mUserSelectedStatusTracker
                    );
                    return true;
                case R.id.status_select_all:
                    // The observer then updates the title to the new count.
                    UiUtils.selectAllItem(mStatusAdapter, mUserSelectedStatusTracker);
                    return true;
                default:
            }
            // Unhandled item ids return false.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Covers leaving the mode by back or close; the full redraw removes selection marks
            // from visible items.
            selectionTracker.clearSelection();
            mStatusAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // On the first attach the adapter does not exist yet; on a later attach this gives the
        // existing adapter the new activity.
        if (mStatusAdapter != null) {
            mStatusAdapter.setActivity(getActivity());
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu,@NonNull MenuInflater inflater) {
        // Adds the menu whose item is handled in onOptionsItemSelected below.
        inflater.inflate(R.menu.status_add_more, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_view_status_in_whatsapp) {
            // Fall back to WhatsApp Business when WhatsApp cannot be opened
            if (!StartActivityUtility.openApp(getActivity(), "com.whatsapp", false)) {
                StartActivityUtility.openApp(getActivity(), "com.whatsapp.w4b", true);
            }
        }
        // The base Fragment implementation returns false, so the selection is not reported as
        // consumed even after opening the app.
        return super.onOptionsItemSelected(item);
    }

}
