/*
 * Builds and shows the new-download dialog. The dialog is prefilled from the caller's link, file
 * name and embedded video, and from saved settings for download location and thread count. A text
 * watcher rewrites the name field from the URL field's last path segment. The Download button
 * sends m3u8 requests to onM3u8Download as an IEmbededVideo and all other requests to
 * onDownloadInitialized with the typed fields. A request counts as m3u8 if the embedded video is a
 * VideoDownloadLink, the URL contains ".m3u8", or the embedded video reports isM3u8Link. The
 * dialog is shown before it is returned.
 */
package com.drarenex.statussaver.downloader.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.downloader.entity.VideoInWebpageData;
import com.drarenex.statussaver.downloader.listeners.IDownloadDialogEventListener;
import com.drarenex.statussaver.downloader.m3u8.IEmbededVideo;
import com.drarenex.statussaver.downloader.m3u8.VideoDownloadLink;
import com.drarenex.statussaver.utils.Utility;

import java.net.URLDecoder;

public class DownloadDialogUtility {

    /**
     * When inEmbededVideo is given, the URL field shows its page URL and is locked, and the
     * Download button uses the video's own URL instead of the field text. Otherwise inLink, if
     * non-null, is what the field shows and what is downloaded.
     */
    public static AlertDialog showDownloadDialog(
            Activity inConext
            , final IDownloadDialogEventListener inDialogListner
            , String inLink
            , String fileName
            , final String inOriginalUrl
            , boolean download_immediate
            , final IEmbededVideo inEmbededVideo) {
        LayoutInflater li = (LayoutInflater) inConext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptsView = li.inflate(R.layout.dialog_layout_new_download, null);

        // Only the label text changes when the browser feature is off. The rest of the layout
        // stays the same.
        if (!DownloaderConfigInfo.isBrowserEnabled()) {
            TextView downloadUrl = (TextView) Utility.findViewById(promptsView, R.id.txt_download_url_label);
            Utility.setText(downloadUrl, "Download URL");
        }
        final EditText url = (EditText) Utility.findViewById(promptsView, R.id.url);
        final EditText name = (EditText) Utility.findViewById(promptsView, R.id.edit_text_file_name);
        final AppCompatSpinner spinner_speed_selector = (AppCompatSpinner) Utility.findViewById(promptsView, R.id.spinner_speed_selector);
        // Spinner position i stands for i + 1 download threads, both when preselecting and when
        // reading the choice back.
        String[] arraySpinner = inConext.getResources().getStringArray(R.array.download_speed_multiple);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(inConext,
                android.R.layout.simple_spinner_dropdown_item, arraySpinner);
        spinner_speed_selector.setAdapter(adapter);


        final Toolbar toolbar = (Toolbar) Utility.findViewById(promptsView, R.id.toolbar);
        final EditText downloadLocEditText = (EditText) Utility.findViewById(promptsView, R.id.edit_text_download_location);

        // On API 28 and below, the saved location path is shown and kept so that the click handler
        // can detect an edit. On newer APIs only a location name is shown, and the default stays
        // null, so the m3u8 branch never sets a custom location there.
        final String defaultDownloadLocationFinal;
        if (Utility.isApiLevel28AndBelow()) {
            defaultDownloadLocationFinal = UserPreferedSettingsInfo.getDownloadLocation();
            downloadLocEditText.setText(defaultDownloadLocationFinal);
        } else {
            defaultDownloadLocationFinal = null;
            downloadLocEditText.setText(UserPreferedSettingsInfo.getApi29AndHighDownloadLocName());
        }
        // Saved thread counts start at 1 and spinner positions at 0, so a saved count of 3 selects
        // position 2.
        spinner_speed_selector.setSelection(UserPreferedSettingsInfo.getThreadCount() - 1);

        // derive the file name from the last path segment of the typed url
        url.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String urlStr = url.getText().toString().trim();
                if (!urlStr.equals("")) {
                    // For "a/b/clip%20one.mp4?x=1" the segment runs from after the last '/' to the
                    // '?', giving "clip%20one.mp4", which decodes to "clip one.mp4". A URL with no
                    // '/' or only a leading one leaves the name alone.
                    int index = urlStr.lastIndexOf("/");
                    if (index > 0) {
                        int nameEnd = urlStr.lastIndexOf("?");
                        // A '?' that is missing (-1) or comes before the last '/' is not a query
                        // start, so the name runs to the end of the string.
                        if (nameEnd < index) {
                            nameEnd = urlStr.length();
                        }
                        String fileName = urlStr.substring(index + 1, nameEnd);

                        try {
                            // If decoding fails, the raw segment is kept. Note that URLDecoder
                            // also turns '+' into a space.
                            fileName = URLDecoder.decode(fileName, "UTF-8");
                        } catch (Exception e) {
                            //NO OP
                        }
                        name.setText(fileName);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editText) {
            }
        });

        // Setting the URL text fires the watcher above and overwrites the name field. That is why
        // the caller's fileName is applied only afterwards. For an embedded video, the name is
        // derived from the page URL unless fileName is given.
        if (inLink != null) {
            if (inEmbededVideo != null) {
                url.setEnabled(false);
                url.setText(inEmbededVideo.getWebPageUrl());
            } else {
                url.setText(inLink);
            }
        }

        if (fileName != null) {
            name.setText(fileName);
        }

        toolbar.setTitle(R.string.new_download);

        AlertDialog urlDialog = new AlertDialog.Builder(inConext)
                .setCancelable(true)
                .setView(promptsView)
                .setPositiveButton(R.string.DOWNLOAD,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String downloadLocEditTextStr = downloadLocEditText.getText().toString();
                                String name_str = name.getText().toString();
                                String inUrl = url.getText().toString().trim();
                                // The field shows the page URL for embedded videos, so the stream
                                // URL must come from the video object itself.
                                if (inEmbededVideo != null) {
                                    inUrl = inEmbededVideo.getUrl();
                                }
                                int threadNumberSelected = spinner_speed_selector.getSelectedItemPosition() + 1;

                                // An empty URL only shows a toast. The dialog still closes, as
                                // AlertDialog buttons dismiss it on click.
                                if (inUrl.isEmpty()) {
                                    //invalid url
                                    Toast.makeText(inConext, R.string.please_provide_a_valid_url, Toast.LENGTH_SHORT).show();
                                } else {
                                    // The VideoDownloadLink check comes first. A typed URL
                                    // containing ".m3u8" with no embedded video falls through to
                                    // the branch that builds a new VideoInWebpageData.
                                    if (inEmbededVideo instanceof VideoDownloadLink || inUrl.contains(".m3u8") ||
                                            (inEmbededVideo != null && inEmbededVideo.isM3u8Link())) {
                                        if (inEmbededVideo instanceof VideoDownloadLink) {
                                            VideoDownloadLink dataObj = (VideoDownloadLink) inEmbededVideo;
                                            // The location is overridden only when a default
                                            // exists and the typed text differs from it, ignoring
                                            // case. The same path typed in different case counts
                                            // as unchanged.
                                            if (defaultDownloadLocationFinal != null && !defaultDownloadLocationFinal.equalsIgnoreCase(downloadLocEditTextStr)) {
                                                dataObj.setDownloadLocation(downloadLocEditTextStr);
                                            }
                                            inDialogListner.onM3u8Download(dataObj);
                                        } else {
                                            // This cast assumes every other embedded type here is
                                            // a VideoInWebpageData. For a plain typed ".m3u8" URL
                                            // one is made from the URL and name in the dialog.
                                            VideoInWebpageData dataObj = (VideoInWebpageData) inEmbededVideo;
                                            // This happens for a typed m3u8 URL with no embedded
                                            // video. The dialog's name serves as both file name
                                            // and page title, inOriginalUrl as the page URL, and
                                            // the m3u8 flag is true.
                                            if (dataObj == null) {
                                                dataObj = new VideoInWebpageData(inUrl, name_str, inOriginalUrl, name_str, true);
                                            }
                                            if (dataObj != null) {
                                                if (defaultDownloadLocationFinal != null && !defaultDownloadLocationFinal.equalsIgnoreCase(downloadLocEditTextStr)) {
                                                    dataObj.setDownloadLocation(downloadLocEditTextStr);
                                                }
                                            }
                                            inDialogListner.onM3u8Download(dataObj);
                                        }
                                    } else {
                                        // The raw location text is passed even on API 29 and
                                        // above, where the field shows a location name instead of
                                        // a path. The thread count chosen in the spinner is used
                                        // only on this path.
                                        inDialogListner.onDownloadInitialized(downloadLocEditTextStr
                                                , name_str, inUrl, inOriginalUrl, threadNumberSelected, false);
                                    }
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }
                )
                .create();
        // Shown before being returned, so the caller receives a live dialog it can dismiss.
        urlDialog.show();
        return urlDialog;
    }
}
