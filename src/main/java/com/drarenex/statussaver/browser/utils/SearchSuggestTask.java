/*
 * Fetches up to five search suggestions for the typed text from the adapter's suggestion URL on a
 * background thread, then installs them in the adapter on the UI thread. The response is treated
 * as JSONP: the array between the first brackets is parsed, and each item's phrase becomes a row
 * titled with the adapter's subtitle. When nothing usable comes back and the text is not a URL, a
 * single row repeating the typed text is offered instead.
 */
package com.drarenex.statussaver.browser.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.browser.adapter.SearchSuggestionAdapter;
import com.drarenex.statussaver.browser.entity.WebHistoryLinkData;
import com.drarenex.statussaver.utils.NetworkUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSuggestTask extends AsyncTask<String, Void, List<WebHistoryLinkData>> {
    private final SearchSuggestionAdapter mSearchSuggestionAdapter;
    private static final String ENCODING = "UTF-8";

    public SearchSuggestTask(SearchSuggestionAdapter searchSuggestionAdapter) {
        this.mSearchSuggestionAdapter = searchSuggestionAdapter;
    }

    @Override
    protected List<WebHistoryLinkData> doInBackground(String... strings) {
        // When offline, an empty list is returned at once, so not even the fallback row for the
        // typed text is shown.
        if (!NetworkUtility.isOnline(StatusViewerApplication.getContext())) return new ArrayList<>();

        List<WebHistoryLinkData> list = new ArrayList<WebHistoryLinkData>();
        InputStream inputStream = null;
        String query = null, orignalQuery = null;
        try {
            orignalQuery = strings[0];
            // Spaces and symbols are escaped for the URL; for example, "cat videos" becomes
            // "cat+videos". UTF-8 is always available in Java, so this catch is not expected to
            // run.
            query = URLEncoder.encode(strings[0], ENCODING);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // The template's "%%query%%" placeholder is replaced with the encoded text.
            URL url = new URL(mSearchSuggestionAdapter.mSearchUrl.replace("%%query%%", query));
            inputStream = url.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();// A buffer for JSON
            String input = null;

            while ((input = reader.readLine()) != null) // Read the response
                builder.append(input);

            input = builder.toString();
            // Remove JSONP
            int start = input.indexOf("["); // Finds the first occurrence of [ in the text.
            int end = input.indexOf("]"); // Finds the first occurrence of ] in the text.
            // If the text has no "[", start is -1 and substring throws. The catch below then
            // leaves the list empty, and the fallback row applies.
            input = input.substring(start, end + 1);// Cut off the JSONP function call and keep the JSON array string
            JSONArray jsonSuggestGroup = new JSONArray(input); // Create a valid JSONArray containing JSONObjects
            int count = 0;
            for (int k = 0; k < jsonSuggestGroup.length(); k++) {
                JSONObject jsonItem = jsonSuggestGroup.getJSONObject(k);
                String phrase = null;
                if (jsonItem.has("phrase"))
                    phrase = jsonItem.getString("phrase");
                else {
                    // Without a "phrase" key, the first string value is cut out of the object's
                    // JSON text. For example, '{"k":"dog food"}' becomes '"dog food"}' after the
                    // colon, then 'dog food"}' after the quote, and finally 'dog food'.
                    phrase = jsonItem.toString();
                    phrase = phrase.substring(phrase.indexOf(":") + 1);
                    phrase = phrase.substring(phrase.indexOf("\"") + 1);
                    phrase = phrase.substring(0, phrase.indexOf("\""));
                }
                // Blank phrases are skipped and do not count toward the limit of five checked
                // below.
                if (phrase != null && !TextUtils.isEmpty(phrase.trim())) {
                    WebHistoryLinkData suggestItem = new WebHistoryLinkData((mSearchSuggestionAdapter.mSearchSubtitle + " \"" + phrase + "\""), phrase, R.drawable.ic_search);
                    list.add(suggestItem);
                    count++;
                }
                if (count >= 5) break;
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } catch (Error e) {
        } finally {
            // Every failure above is swallowed, so rows added before an error are kept, and an
            // opened stream is always closed.
            if (inputStream != null)
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
        }
        try {
            if (list.isEmpty() && !orignalQuery.trim().startsWith("http://") && !orignalQuery.trim().startsWith("https://"))
                list.add(new WebHistoryLinkData((mSearchSuggestionAdapter.mSearchSubtitle + " \"" + orignalQuery + "\""), orignalQuery, R.drawable.ic_search));
        } catch (Exception e) {
        }

        return list;
    }

    @Override
    protected void onPostExecute(List<WebHistoryLinkData> webHistoryLinkDataList) {
        try {
            // The new list is stored before getSearchSuggestions is called. The filtered list is
            // then cleared and refilled from that call's result before the adapter is told to
            // redraw.
            mSearchSuggestionAdapter.mSearchSuggestionsList = webHistoryLinkDataList;
            mSearchSuggestionAdapter.mFilteredList.clear();

            List<WebHistoryLinkData> searchSuggestions = mSearchSuggestionAdapter.getSearchSuggestions();
            if (searchSuggestions != null) mSearchSuggestionAdapter.mFilteredList.addAll(searchSuggestions);
            mSearchSuggestionAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }
}
