/*
 * Feeds the browser's search box through an Android Filter. performFiltering runs off the main
 * thread: it matches the typed text against a cached bookmark list (at most five hits) and, unless
 * browsing is private, against visited pages in the database. publishResults runs on the main
 * thread. It stores both match lists, cancels the previous remote task, shows the local rows at
 * once and starts a new SearchSuggestTask for the query. mAllBookmarks is read on the filter
 * thread and replaced on the caller's thread, so both sides go through the adapter's lock.
 */
package com.drarenex.statussaver.browser.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.browser.db.BookmarkSqliteUtlity;
import com.drarenex.statussaver.browser.db.BrowserHistorySqliteHelper;
import com.drarenex.statussaver.browser.entity.WebHistoryLinkData;
import com.drarenex.statussaver.browser.utils.SearchSuggestTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Suggestions for the browser's search box: bookmarks and visited pages matching the typed text,
 * followed by the remote search suggestions that SearchSuggestTask fetches from mSearchUrl.
 */
public class SearchSuggestionAdapter extends BaseAdapter implements Filterable {

    /**
     * Example: if 8 bookmarks match, only the first 5 in list order are offered.
     */
    private static final int MAX_BOOKMARK_SUGGESTIONS = 5;

    /**
     * Suggestion URL with "%%query%%" in place of the typed text; may be null.
     */
    public String mSearchUrl;
    /**
     * Prefix of a remote suggestion's url text; the browser tells suggestion rows by it.
     */
    public String mSearchSubtitle;
    /**
     * Remote suggestions for the current query; publishResults resets it to empty before the new
     * task fills it.
     */
    public List<WebHistoryLinkData> mSearchSuggestionsList = new ArrayList<>();
    /**
     * The rows shown.
     */
    public List<WebHistoryLinkData> mFilteredList = new ArrayList<>();

    private final Context mContext;
    /**
     * When true, visited pages are not offered.
     */
    private final boolean mIsPrivateBrowsing;
    /**
     * May be replaced by getHistoryHandler when the helper it holds is closed.
     */
    private BrowserHistorySqliteHelper mHistoryHandler;
    private BookmarkSqliteUtlity mBookmarkHandler;
    /**
     * Replaced as a whole under the lock and never changed in place, so findBookmarks can iterate
     * its snapshot outside the lock.
     */
    private List<WebHistoryLinkData> mAllBookmarks = new ArrayList<>();
    /**
     * Together with mBookmarkMatches, written only in publishResults from the filter's results.
     */
    private List<WebHistoryLinkData> mHistoryMatches = new ArrayList<>();
    private List<WebHistoryLinkData> mBookmarkMatches = new ArrayList<>();
    /**
     * The one remote fetch in flight, if any; the next publishResults cancels it.
     */
    private SearchSuggestTask mSearchSuggestTask;
    private Filter mFilter;

    public SearchSuggestionAdapter(Context context, boolean isPrivateBrowsing, String searchUrl) {
        mContext = context;
        mIsPrivateBrowsing = isPrivateBrowsing;
        mSearchUrl = searchUrl;
        mSearchSubtitle = context.getString(R.string.suggestion);
    }

    /**
     * Until this is called, mAllBookmarks is empty and typed text matches no bookmarks.
     */
    public void setDBHandlerAndBookmark(BrowserHistorySqliteHelper historyHandler, BookmarkSqliteUtlity bookmarkHandler) {
        mHistoryHandler = historyHandler;
        mBookmarkHandler = bookmarkHandler;
        refreshBookmarks();
    }

    /**
     * Reloads the bookmarks that typed text is matched against.
     */
    public void refreshBookmarks() {
        // Any failure leaves an empty bookmark list instead of the old one.
        List<WebHistoryLinkData> bookmarks = null;
        try {
            if (mBookmarkHandler != null) {
                bookmarks = mBookmarkHandler.getAllBookmarks(true, getHistoryHandler());
            }
        }
        catch (Exception ignored) {

        }
        synchronized (this) {
            mAllBookmarks = bookmarks != null ? bookmarks : new ArrayList<WebHistoryLinkData>();
        }
    }

    /**
     * The browser closes the helper it handed over whenever it pauses, so a closed one is replaced
     * here by a new one on the same database.
     */
    private synchronized BrowserHistorySqliteHelper getHistoryHandler() {
        // Both null and closed helpers are replaced; getHistoryHandler is synchronized so the
        // filter thread and the caller cannot both create one.
        if (mHistoryHandler == null || !mHistoryHandler.isOpen()) {
            mHistoryHandler = new BrowserHistorySqliteHelper(mContext);
        }
        return mHistoryHandler;
    }

    /**
     * Bookmark matches, then visited pages not already among them, then the remote suggestions.
     */
    public List<WebHistoryLinkData> getSearchSuggestions() {
        List<WebHistoryLinkData> suggestions = new ArrayList<>();
        Set<String> urls = new HashSet<>();
        for (WebHistoryLinkData bookmark : mBookmarkMatches) {
            suggestions.add(bookmark);
            urls.add(bookmark.getUrl());
        }
        for (WebHistoryLinkData history : mHistoryMatches) {
            if (!urls.contains(history.getUrl())) {
                suggestions.add(history);
            }
        }
        // Remote suggestions are appended without de-duplication.
        if (mSearchSuggestionsList != null) {
            suggestions.addAll(mSearchSuggestionsList);
        }
        return suggestions;
    }

    @Override
    public int getCount() {
        return mFilteredList != null ? mFilteredList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mFilteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since rows have no stable key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.browser_search_suggestion_item, parent, false);
        }
        WebHistoryLinkData item = mFilteredList.get(position);
        TextView title = convertView.findViewById(R.id.title);
        TextView url = convertView.findViewById(R.id.url);
        ImageView icon = convertView.findViewById(R.id.suggestion_icon);
        title.setText(item.getTitle());
        url.setText(item.getUrl());
        // An image id of 0 means no icon; the drawable is cleared because a recycled view may
        // still show the previous row's icon.
        if (item.getImageId() != 0) {
            icon.setImageResource(item.getImageId());
        }
        else {
            icon.setImageDrawable(null);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SuggestionFilter();
        }
        return mFilter;
    }

    private List<WebHistoryLinkData> findBookmarks(String query) {
        List<WebHistoryLinkData> matches = new ArrayList<>();
        List<WebHistoryLinkData> bookmarks;
        // A snapshot read under the lock, so a concurrent refreshBookmarks does not affect this
        // loop.
        synchronized (this) {
            bookmarks = mAllBookmarks;
        }
        // Case-insensitive substring match on title or URL; for example, "Tube" matches the URL
        // "youtube.com".
        String lowerQuery = query.toLowerCase(Locale.getDefault());
        for (WebHistoryLinkData bookmark : bookmarks) {
            String title = bookmark.getTitle() != null ? bookmark.getTitle().toLowerCase(Locale.getDefault()) : "";
            String url = bookmark.getUrl() != null ? bookmark.getUrl().toLowerCase(Locale.getDefault()) : "";
            if (title.contains(lowerQuery) || url.contains(lowerQuery)) {
                matches.add(bookmark);
                if (matches.size() >= MAX_BOOKMARK_SUGGESTIONS) {
                    break;
                }
            }
        }
        return matches;
    }

    private class SuggestionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<List<WebHistoryLinkData>> matches = new ArrayList<>();
            List<WebHistoryLinkData> bookmarkMatches = new ArrayList<>();
            List<WebHistoryLinkData> historyMatches = new ArrayList<>();
            // An empty or whitespace-only query yields two empty lists and a count of 0.
            String query = constraint != null ? constraint.toString().trim() : "";
            if (!query.isEmpty()) {
                bookmarkMatches = findBookmarks(query);
                if (!mIsPrivateBrowsing) {
                    try {
                        // A database failure leaves the history matches empty; bookmark matches
                        // are still returned.
                        historyMatches = getHistoryHandler().findUrlContaining(query);
                    }
                    catch (Exception ignored) {

                    }
                }
            }
            // Both lists travel in one value in a fixed order, bookmarks at 0 and history at 1,
            // which is how publishResults unpacks them.
            matches.add(bookmarkMatches);
            matches.add(historyMatches);
            results.values = matches;
            results.count = bookmarkMatches.size() + historyMatches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<List<WebHistoryLinkData>> matches = (List<List<WebHistoryLinkData>>) results.values;
            mBookmarkMatches = matches.get(0);
            mHistoryMatches = matches.get(1);
            if (mSearchSuggestTask != null) {
                // Cancelled so a slow reply to an older query cannot add its suggestions after the
                // newer results.
                mSearchSuggestTask.cancel(true);
                mSearchSuggestTask = null;
            }
            String query = constraint != null ? constraint.toString().trim() : "";
            // Cleared so that remote suggestions for the previous query are not shown with the new
            // local matches.
            mSearchSuggestionsList = new ArrayList<>();
            mFilteredList = getSearchSuggestions();
            notifyDataSetChanged();
            if (!query.isEmpty()) {
                // The remote suggestions arrive later and are merged in by the task itself. The
                // pool keeps a slow suggestion server from holding up the app's serial tasks.
                mSearchSuggestTask = new SearchSuggestTask(SearchSuggestionAdapter.this);
                mSearchSuggestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            if (resultValue instanceof WebHistoryLinkData) {
                WebHistoryLinkData item = (WebHistoryLinkData) resultValue;
                String url = item.getUrl();
                // A remote suggestion, whose URL text starts with mSearchSubtitle, puts its title
                // into the box; any other row puts its URL.
                if (url != null && mSearchSubtitle != null && url.startsWith(mSearchSubtitle)) {
                    return item.getTitle();
                }
                return url;
            }
            return super.convertResultToString(resultValue);
        }
    }
}
