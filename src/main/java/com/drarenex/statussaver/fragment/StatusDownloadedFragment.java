/*
 * Shows the user's saved statuses in a two-column grid with multi-select for delete, share and
 * select-all. Data comes from an activity-scoped StatusViewModelData: a refresh-started flag shows
 * the progress bar, and each saved-list update refills StatusViewedRecyclerViewAdapter, toggles
 * the empty view and shows or hides the host's floating action button. A SelectionTracker built
 * from StableIdProvide and the inner lookup holds Long keys; its observer opens and closes an
 * ActionModeController whose menu acts on the selection through UiUtils. onCreateView builds the
 * adapter and tracker, so it must run before selectAll, onDestroyView or the action mode use them.
 */
package com.drarenex.statussaver.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drarenex.statussaver.MainBottomBarActivity;
import com.drarenex.statussaver.R;
import com.drarenex.statussaver.adapters.StatusViewedRecyclerViewAdapter;
import com.drarenex.statussaver.player.entity.StatusInfo;
import com.drarenex.statussaver.utils.StatusViewModelData;
import com.drarenex.statussaver.utils.UiUtils;

import java.util.ArrayList;

public class StatusDownloadedFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private final int mColumnCount = 2;
    private StatusViewedRecyclerViewAdapter mStatusAdapter;
    private SelectionTracker<Long> mStatusDownloadedSelectionTracker;
    private ActionMode mActionMode;
    private View mProgressBar;
    private View mSavedStatusEmptyView;
    /**
     * Set in onViewCreated; shared with the host activity, it supplies the saved list and refresh
     * flag and is also handed to the delete helper.
     */
    private StatusViewModelData mActivityFragmentBridge;
    /**
     * Host's floating action button found by resource name; stays null when the host has none, and
     * every use checks for that.
     */
    private FloatingActionButton mFabView;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public StatusDownloadedFragment() {
    }

    @SuppressWarnings("unused")
    public static StatusDownloadedFragment newInstance(String param1, String param2) {
        return new StatusDownloadedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saved_status, container, false);
        mRecyclerView = view.findViewById(R.id.recycleView);
        mProgressBar = view.findViewById(R.id.progressBar);

        View statusButton = view.findViewById(R.id.btn_status);
        // Switches the host to the status viewer tab only when the host is MainBottomBarActivity;
        // under any other activity the button does nothing.
        statusButton.setOnClickListener(v -> {
            Activity activity = getActivity();
            if(activity instanceof MainBottomBarActivity) {
                ((MainBottomBarActivity)activity).showStatusViewerTab();
            }
        });

        mSavedStatusEmptyView = view.findViewById(R.id.llSavedStatusNoData);
        // Set the adapter
        Context context = view.getContext();

        mRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        mStatusAdapter = new StatusViewedRecyclerViewAdapter(getActivity());
        mStatusAdapter.setStatusViewedState(StatusInfo.TYPE_DOWNLOAD_STATUS);
        mRecyclerView.setAdapter(mStatusAdapter);
        // Setup selection
        mStatusDownloadedSelectionTracker = new SelectionTracker.Builder<>(
                "savedStatusTracker",
                mRecyclerView,
                new StableIdProvide(mRecyclerView),
                new SavedStatusItemDetailsLookup(),
                StorageStrategy.createLongStorage()).build();
        // Keeps the contextual action mode in step with the selection: the first selected item
        // starts it, clearing the last finishes it, and each change retitles it with the count,
        // e.g. "3" for three items.
        mStatusDownloadedSelectionTracker.addObserver(new SelectionTracker.SelectionObserver() {
            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();
                AppCompatActivity activity = (AppCompatActivity) getActivity();

                if (mStatusDownloadedSelectionTracker.hasSelection() && mActionMode == null) {
                    // With no activity the mode stays null, so the next selection change tries to
                    // start it again.
                    mActionMode = (activity != null) ? activity.startSupportActionMode(new ActionModeController(activity, mStatusDownloadedSelectionTracker)) : null;
                } else if (!mStatusDownloadedSelectionTracker.hasSelection() && mActionMode != null) {
                    mActionMode.finish();
                    mActionMode = null;
                }
                if (mActionMode != null && mStatusDownloadedSelectionTracker != null) {
                    mActionMode.setTitle("" + mStatusDownloadedSelectionTracker.getSelection().size());
                }
            }
        });

        // Brings back the selection written by onSaveInstanceState after recreation; the tracker
        // id "savedStatusTracker" above ties saved and restored state together.
        if (savedInstanceState != null) {
            mStatusDownloadedSelectionTracker.onRestoreInstanceState(savedInstanceState);
        }

        mStatusAdapter.setSelectionTracker(mStatusDownloadedSelectionTracker);
        if (mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    try {
                        if (mFabView != null) {
                            // Positive dy means the list moved toward later items, so the button
                            // hides, and scrolling back shows it; the isShown checks make each
                            // call happen once per change of direction.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selection so onCreateView can restore it after recreation; a fragment
        // restored without a view has no tracker.
        if (mStatusDownloadedSelectionTracker != null) {
            mStatusDownloadedSelectionTracker.onSaveInstanceState(outState);
        }
    }
    /**
     * Lets the host select every item, using the same helper as the action menu's select-all
     * entry.
     */
    public void selectAll(){
        UiUtils.selectAllItem(mStatusAdapter, mStatusDownloadedSelectionTracker);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so the activity and its other fragments see this same instance.
        mActivityFragmentBridge = new ViewModelProvider(requireActivity()).get(StatusViewModelData.class);
        LifecycleOwner fragmentLifecycle = getViewLifecycleOwner();
        // Observers use the view lifecycle owner, so they stop when the view is destroyed and are
        // not stacked on recreation; only true acts here, and the bar stays until a list update
        // hides it.
        mActivityFragmentBridge.isStatusDataRefreshStarted().observe(fragmentLifecycle, isStatusDataRefreshStart -> {
            if(isStatusDataRefreshStart) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
        try {
            Context context = getActivity();
            if (context != null) {
                // An id of 0 means the host has no "fab" view and the block is skipped; the cast
                // holds because getActivity returns a FragmentActivity.
                int fabId = getResources().getIdentifier("fab", "id", context.getPackageName());
                if (fabId > 0) {
                    hideFAB();
                    // Records this saved-statuses tab as current in the shared model.
                    mActivityFragmentBridge.setCurTab(R.id.navigation_saved);
                    mFabView = ((Activity) context).findViewById(fabId);
                    if(mFabView != null) {
                        // Gives the button the done-all icon while this tab is showing.
                        mFabView.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_all, null));
                    }
                }
            }
        } catch (Exception ex) {
        }

        // Every update replaces the adapter data, even with a null or empty list, so stale items
        // vanish; the empty view and button follow whether items remain, e.g. going from 2 items
        // to 0 shows the empty view and hides the button.
        mActivityFragmentBridge.getSavedStatusList()
                            .observe(fragmentLifecycle, savedStatusInfoList -> {
            ArrayList<StatusInfo> savedStatusList =
                    mActivityFragmentBridge.getSavedStatusList().getValue();

            // Any list update ends the loading state shown by the refresh flag.
            mProgressBar.setVisibility(View.GONE);
            if (savedStatusList != null && savedStatusList.size() > 0) {
                mStatusAdapter.setData(savedStatusList);
                mStatusAdapter.notifyDataSetChanged();
                mSavedStatusEmptyView.setVisibility(View.GONE);
                showFAB();
            } else {
                mStatusAdapter.setData(savedStatusList);
                mStatusAdapter.notifyDataSetChanged();
                mSavedStatusEmptyView.setVisibility(View.VISIBLE);
                hideFAB();
            }
        });
    }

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
    public void onDestroyView() {
        // Clearing the selection before the view goes also makes the observer finish an open
        // action mode.
        mStatusDownloadedSelectionTracker.clearSelection();
        super.onDestroyView();
    }

    /**
     * Callback for the contextual bar: inflates status_selection_menu and runs the chosen action
     * on this fragment's tracker and adapter.
     */
    public class ActionModeController implements ActionMode.Callback {

        private final Context context;
        private final SelectionTracker selectionTracker;

        public ActionModeController(Context context, SelectionTracker selectionTracker) {
            this.context = context;
            this.selectionTracker = selectionTracker;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.status_selection_menu, menu);
            // The shared menu is adjusted for this tab: download is hidden and delete is shown.
            menu.findItem(R.id.status_download).setVisible(false);
            menu.findItem(R.id.status_delete).setVisible(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false tells the action mode the menu needed no update after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.status_delete:
                    // The dialog text depends on the count: one item uses delete_status_msg, more
                    // build part1, the count and part2, e.g. part1 + " 3 " + part2 for three
                    // items.
                    int selectedItems = mStatusDownloadedSelectionTracker.getSelection().size();
                    if (selectedItems > 0) {
                        String message;
                        if (selectedItems == 1)
                            message = getString(R.string.delete_status_msg);
                        else
                            message = getString(R.string.delete_status_part1) + " " + selectedItems + " " + getString(R.string.delete_status_part2);
                        final Activity mainActivity = getActivity();
                        if (mainActivity != null) {
                            new AlertDialog.Builder(mainActivity)
                                    .setTitle("Confirm")
                                    .setMessage(message)
                                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Deletion runs only after the positive button,
                                            // passing the adapter, tracker and shared model to the
                                            // helper; the negative button just dismisses.
                                            UiUtils.deleteStatusFiles(getActivity(), mStatusAdapter
                                                    , mStatusDownloadedSelectionTracker
                                                    , mActivityFragmentBridge);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    }
                    return true;
                case R.id.status_share:
                    // Shares the files picked by the tracker's keys out of the adapter's full
                    // status list.
                    UiUtils.shareStatusFile(getActivity(), mStatusAdapter.getAllStatus(), mStatusDownloadedSelectionTracker);
                    return true;

                case R.id.status_select_all:
                    UiUtils.selectAllItem(mStatusAdapter, mStatusDownloadedSelectionTracker);
                    return true;
            }
            // Items not handled above return false so other handlers may take them.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Runs whenever the bar closes, also when the user dismisses it; clearing the
            // selection lets the observer reset mActionMode, and the refresh redraws items without
            // selection marks.
            selectionTracker.clearSelection();
            mStatusAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps a touch point to the item beneath it so the tracker knows which key a gesture hits.
     */
    private class SavedStatusItemDetailsLookup extends ItemDetailsLookup<Long> {
        @Override
        public ItemDetails<Long> getItemDetails(MotionEvent motionEvent) {

            View view = mRecyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if (view != null) {
                RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(view);
                if (viewHolder instanceof StatusViewedRecyclerViewAdapter.ViewHolder) {
                    final StatusViewedRecyclerViewAdapter.ViewHolder statusViewHolder = (StatusViewedRecyclerViewAdapter.ViewHolder) viewHolder;
                    return new ItemDetails<Long>() {

                        @Override
                        public int getPosition() {
                            return viewHolder.getAdapterPosition();
                        }

                        @Override
                        public Long getSelectionKey() {
                            // The key is the holder's mPosition field cast to long.
                            return (long) statusViewHolder.mPosition;
                        }
                    };
                }
            }
            // Touches on empty space or on holders of another type return null, so they select
            // nothing.
            return null;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // On a re-attach after the view was built, the adapter gets the new activity; on the first
        // attach the adapter does not exist yet.
        if(mStatusAdapter != null) {
            mStatusAdapter.setActivity(getActivity());
        }
    }
}
