/*
 * Reads the cached block list from the ad block folder on a background thread, taking one host
 * name per line. It then hands the resulting map to the listener on the UI thread.
 */
package com.drarenex.statussaver.browser.utils;

import android.os.AsyncTask;

import com.drarenex.statussaver.browser.entity.BlockWebLinkData;
import com.drarenex.statussaver.downloader.listeners.IHostFromPhoneListener;
import com.drarenex.statussaver.utils.Utility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.SortedMap;
import java.util.TreeMap;

public class HostFromAssetsTask extends AsyncTask<Void, Void, Void> {

    private final IHostFromPhoneListener mListener;
    private final SortedMap<String, Integer> mAdBlockMap;

    public HostFromAssetsTask(IHostFromPhoneListener listener) {
        this.mListener = listener;
        // Keys compare ignoring case, so lines that differ only in case collapse into one entry.
        this.mAdBlockMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            String content = Utility.readFromFile(BlockWebLinkData.ADB_FOLDER_LOCATION+"/adblcontent.adbl");
            if (content != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(content.getBytes());
                InputStreamReader inputStreamReader = new InputStreamReader(bais);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = reader.readLine();
                while (line != null) {
                    // Each line is stored untrimmed with 1 as a marker value, and repeated lines
                    // keep a single entry.
                    mAdBlockMap.put(line, 1);
                    line = reader.readLine();
                }
            }
        } catch (IOException e) {
            // A failed read stops the loop, but lines already read stay in the map and are still
            // delivered.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (mListener != null) {
            // When the file could not be read, the map is empty here, and
            // BlockWebLinkUtility.onHostsFromPhone ignores an empty map.
            mListener.onHostsFromPhone(mAdBlockMap);
        }
    }
}
