/*
 * Shows either the browser history or the bookmarks, read through one BrowserHistorySqliteHelper
 * that the adapter also uses and that onDestroy closes. onCreate picks the mode and wires the
 * list, then starts WebHistoryInsertAsyncTask, which delivers the rows to onDataFromDB. The
 * empty-state text is recomputed after each full load and after each removal the adapter reports.
 * Clearing all deletes the rows in the database, then empties the list by passing null to
 * onDataFromDB.
 */
package com.drarenex.statussaver;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.adapters.WebHistoryAdapter;
import com.drarenex.statussaver.browser.db.BrowserHistorySqliteHelper;
import com.drarenex.statussaver.browser.entity.WebHistoryLinkData;
import com.drarenex.statussaver.listeners.IUserVisitedSitesFromDBListener;
import com.drarenex.statussaver.task.WebHistoryInsertAsyncTask;
import com.drarenex.statussaver.utils.Constants;
import com.drarenex.statussaver.utils.StartActivityUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the browser's history, or its bookmarks when started with IS_DISPLAY_BOOKMARK, newest
 * first. A tapped row hands its URL back to the browser as the "url" result extra.
 */
public class VisitedWebsiteListActivity extends BaseActivity implements IUserVisitedSitesFromDBListener, View.OnClickListener {

    /**
     * Read once in onCreate. It selects the title, the empty text, the adapter and task mode, and
     * which table clear-all empties.
     */
    private boolean mIsBookmark;
    /**
     * Shared with the adapter and the load task; closed in onDestroy.
     */
    private BrowserHistorySqliteHelper mHistoryHandler;
    private WebHistoryAdapter mWebHistoryAdapter;
    private TextView mTxtNoVisitedWebsite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visited_website_list);
        mIsBookmark = getIntent().getBooleanExtra(StartActivityUtility.IS_DISPLAY_BOOKMARK, false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(mIsBookmark ? R.string.bookmarks : R.string.history);
        }

        mTxtNoVisitedWebsite = findViewById(R.id.txt_no_visited_website);
        mTxtNoVisitedWebsite.setText(mIsBookmark ? R.string.browser_no_bookmarks : R.string.browser_no_history);

        mHistoryHandler = new BrowserHistorySqliteHelper(this);
        RecyclerView recyclerView = findViewById(R.id.recycle_view_visited_website);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        mWebHistoryAdapter = new WebHistoryAdapter(mIsBookmark, this);
        mWebHistoryAdapter.setHistoryHandler(mHistoryHandler);
        // Single-row removals made by the adapter only fire onItemRangeRemoved, so the empty text
        // is refreshed here; full reloads refresh it in onDataFromDB.
        mWebHistoryAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        });
        recyclerView.setAdapter(mWebHistoryAdapter);

        // Loads the rows off the main thread; the list stays empty until onDataFromDB is called.
        new WebHistoryInsertAsyncTask(mHistoryHandler, mIsBookmark, this).execute();
    }

    @Override
    protected void onDestroy() {
        if (mHistoryHandler != null) {
            mHistoryHandler.close();
        }
        super.onDestroy();
    }

    @Override
    public void onDataFromDB(List<WebHistoryLinkData> historyList) {
        // Null becomes an empty list, which is how clear-all empties the screen without querying
        // again.
        mWebHistoryAdapter.setData(historyList != null ? historyList : new ArrayList<WebHistoryLinkData>());
        mWebHistoryAdapter.notifyDataSetChanged();
        updateEmptyView();
    }

    private void updateEmptyView() {
        // The empty text is visible only when the adapter has zero rows, and hidden otherwise.
        mTxtNoVisitedWebsite.setVisibility(mWebHistoryAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Rows carry their WebHistoryLinkData as the view tag; clicks on anything else are
        // ignored.
        Object item = view.getTag();
        if (item instanceof WebHistoryLinkData) {
            Intent result = new Intent();
            result.putExtra(Constants.EXTRA_URL, ((WebHistoryLinkData) item).getUrl());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.visited_website_list_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_clear_all_visited_website) {
            confirmClearAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void confirmClearAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same dialog serves both modes; only the strings and the delete call differ.
        builder.setTitle(mIsBookmark ? R.string.bookmarks : R.string.clear_browsing_data);
        builder.setMessage(mIsBookmark ? R.string.browser_delete_all_bookmarks : R.string.are_you_sure_want_to_delete_all_the_search);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mIsBookmark) {
                    mHistoryHandler.deleteAllBookmark();
                }
                else {
                    mHistoryHandler.deleteAllUserVisitedLink();
                }
                // The database is already cleared, so the list is emptied directly rather than
                // reloaded.
                onDataFromDB(null);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
}
