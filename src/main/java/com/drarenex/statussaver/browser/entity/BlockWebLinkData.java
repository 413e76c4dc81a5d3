/*
 * Turns newline-separated text into a case-insensitive key map, one key per line with the value 1.
 * When storage permission is granted, it also writes the raw text to a file under the configured
 * store path. The constructor always starts from a new empty map, whatever map is passed in. parse
 * returns false on every path.
 */
package com.drarenex.statussaver.browser.entity;

import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.utils.PermissionUtility;
import com.drarenex.statussaver.utils.Utility;
import com.drarenex.statussaver.volley.IVideoMeta;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.SortedMap;
import java.util.TreeMap;

public class BlockWebLinkData implements IVideoMeta {

    public static final String ADB_FOLDER_LOCATION = UserPreferedSettingsInfo.getConfigStorePath()+"/config";
    public static final String ADB_FILENAME = "adblcontent.adbl";
    public SortedMap<String, Integer> mAdblList ;


    public BlockWebLinkData(SortedMap<String, Integer> pAdblList) {
        mAdblList = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public boolean parse(String pResult) {
        try {
            // getBytes and InputStreamReader both use the platform default charset, so the round
            // trip decodes lines consistently.
            byte[] pAdblContent = pResult.getBytes();
            InputStream pInputStream = new ByteArrayInputStream(pAdblContent);
            BufferedReader pBufferedReader = new BufferedReader(new InputStreamReader(pInputStream));
            String pAdblItem = pBufferedReader.readLine();
            while (pAdblItem != null) {
                // Repeated lines, including ones that differ only in letter case, collapse into
                // one key.
                mAdblList.put(pAdblItem,1);
                pAdblItem = pBufferedReader.readLine();
            }/*Store Latest Information Locally*/
            if (PermissionUtility.hasPermission(StatusViewerApplication.getContext())) {
                File pDirectory = new File(ADB_FOLDER_LOCATION);
                pDirectory.mkdirs();
                String pStoreFileLoacl = ADB_FOLDER_LOCATION + "/" + ADB_FILENAME;
                // Writes the same bytes that were just parsed, so the file mirrors the input
                // exactly.
                Utility.writeToFile(pStoreFileLoacl, pAdblContent);
            }
            return false;
        }catch (Exception | Error ignored) {
        }
        return false;
    }
}
