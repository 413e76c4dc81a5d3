package com.drarenex.statussaver.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.drarenex.statussaver.R;
import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.config.entity.WebParseLogic;
import com.drarenex.statussaver.config.listener.IOnWebParseLogicListener;
import com.drarenex.statussaver.downloader.entity.WebpageVideoSizeData;
import com.drarenex.statussaver.downloader.m3u8.M3u8DownloadFileData;
import com.drarenex.statussaver.downloader.m3u8.M3u8Utility;
import com.drarenex.statussaver.downloader.sqlite.DownloadDataSqliteHelper;
import com.drarenex.statussaver.downloader.sqlite.DownloadSQLiteUtility;
import com.drarenex.statussaver.media.Media;
import com.drarenex.statussaver.player.utils.LiveVideoPlayerUrlUtility;
import com.drarenex.statussaver.volley.IVideoMeta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by every part of the app.
 */
public class Utility {

    /**
     * Codes returned by getFileType and turned into icons by getIconForFileType.
     */
    public static final int FILE_TYPE_OTHER = 0;
    public static final int FILE_TYPE_VIDEO = 1;
    public static final int FILE_TYPE_AUDIO = 2;
    public static final int FILE_TYPE_IMAGE = 3;

    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".mp3", ".m4a", ".aac", ".wav", ".ogg", ".oga", ".opus", ".flac", ".amr"));
    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"));

    // Phrases of the notices that ISPs show in place of a page blocked by a government order.
    private static final String[] BLOCK_NOTICE_PHRASES = {"has been blocked as per", "blocked under the orders",
            "blocked as per the directions", "department of telecommunications", "blocked by order of"};

    /**
     * Takes the name up to a quote or semicolon: attachment; filename="clip.mp4" gives clip.mp4.
     */
    private static final Pattern CONTENT_DISPOSITION_FILE_NAME = Pattern.compile("filename=\"?([^\";]+)\"?");

    /**
     * Created lazily and only inside the synchronized getRequestQueue, so all threads share one
     * queue.
     */
    private static RequestQueue smRequestQueue;

    public static boolean isApiLevel28AndBelow() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
    }

    public static boolean isApiLevel29AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isApiLevel30AndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    //------------------------------------------------------------------------------------------
    // Parse logic: the site rules of the browser, kept like the app config (AppConfig). The raw text
    // is stored under its URL and the meta text under the meta URL, in the default preferences.

    /**
     * Called on a background thread at start-up: brings the stored parse logic up to date.
     */
    public static void prefetchParsingLogic() {
        // checkMeta makes a stored copy be compared with the server's meta and downloaded again
        // when the meta differs.
        getParseLogicText(true);
    }

    /**
     * Hands the stored parse logic, or a freshly downloaded one when none is stored, to the
     * listener on the main thread; reading and parsing run on a new thread.
     */
    public static void downloadLinkParseLogic(final IOnWebParseLogicListener listener) {
        // The handler is built on the main looper, so both callbacks reach the main thread
        // whatever thread the caller is on.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String text = getParseLogicText(false);
                if (text == null) {
                    // Sent to onWebParseLogicError like a parse failure.
                    throw new IOException("No parse logic available");
                }
                final WebParseLogic webParseLogic = WebParseLogic.parseData(text);
                handler.post(() -> listener.onWebParseLogicObtained(webParseLogic));
            } catch (final Exception e) {
                handler.post(() -> listener.onWebParseLogicError(e));
            }
        }).start();
    }

    /**
     * Returns the current parse-logic text, or null when none is stored and none can be
     * downloaded. With checkMeta, a stored copy is downloaded again when the server's meta text
     * differs (case ignored) from the stored meta; without it, a stored copy is used as is. A new
     * copy replaces the stored one only when it parses, and the meta is stored only then.
     */
    private static String getParseLogicText(boolean checkMeta) {
        String stored = StatusViewerApplication.getStringPref(Constants.APP_PARSE_LOGIC_URL);
        // An empty string means nothing is stored. Without checkMeta, a stored copy needs no
        // network.
        if (!stored.isEmpty() && !checkMeta) {
            return stored;
        }
        // The meta is fetched first. When it cannot be fetched (null), a stored copy is kept as
        // is.
        byte[] metaData = NetworkUtility.getDataFromServer(Constants.APP_PARSE_LOGIC_URL_META);
        String meta = metaData != null ? new String(metaData) : null;
        // Download again only when nothing is stored or the meta changed. Otherwise the stored
        // copy stands.
        if (!stored.isEmpty()
                && (meta == null || meta.equalsIgnoreCase(StatusViewerApplication.getStringPref(Constants.APP_PARSE_LOGIC_URL_META)))) {
            return stored;
        }
        byte[] data = NetworkUtility.getDataFromServer(Constants.APP_PARSE_LOGIC_URL);
        if (data != null) {
            String text = new String(data);
            try {
                // Parsed only to validate. Text that throws is neither stored nor returned.
                WebParseLogic.parseData(text);
                StatusViewerApplication.storeInDefaultPref(Constants.APP_PARSE_LOGIC_URL, text);
                // The meta is stored only with a new copy that parsed. After a failed download the
                // old meta stays, and the next check tries again.
                if (meta != null) {
                    StatusViewerApplication.storeInDefaultPref(Constants.APP_PARSE_LOGIC_URL_META, meta);
                }
                return text;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A failed or unparsable download falls back to the stored copy, or null when there is
        // none.
        return stored.isEmpty() ? null : stored;
    }

    //------------------------------------------------------------------------------------------
    // Network

    private static synchronized RequestQueue getRequestQueue() {
        if (smRequestQueue == null) {
            // The application context keeps the queue from holding on to an activity.
            smRequestQueue = Volley.newRequestQueue(StatusViewerApplication.getContext());
        }
        return smRequestQueue;
    }

    /**
     * GETs url with the given headers (may be null) and gives the body to meta.parse on Volley's
     * network thread; then meta goes to listener on the main thread. A failed request, or a parse
     * that throws, goes to errorListener. Responses are not cached, since pages and tokens change.
     */
    public static void sendGetRequest(String url, final IVideoMeta meta, final Response.Listener<IVideoMeta> listener,
                                      final Response.ErrorListener errorListener, final Map<String, String> headers) {
        // The listener gets the already-parsed meta, not the raw string.
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> listener.onResponse(meta), errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                // The base class decodes the body with the charset of the response headers.
                Response<String> response = super.parseNetworkResponse(networkResponse);
                if (response.isSuccess()) {
                    try {
                        meta.parse(response.result);
                    } catch (Exception e) {
                        // An exception thrown by parse becomes a ParseError and reaches
                        // errorListener instead of the listener.
                        return Response.error(new ParseError(e));
                    }
                }
                return response;
            }

            @Override
            public Map<String, String> getHeaders() {
                // An empty map when no headers were given.
                return headers != null ? headers : new HashMap<>();
            }
        };
        // Never served from Volley's cache, so every call reaches the server.
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }

    /**
     * Probes a video URL with a GET whose body is not read. Content-Length gives the size (-1 when
     * unknown) and Content-Disposition the server's file name. A status other than 2xx gives no
     * type and size -1, which the caller takes as "not a video".
     */
    public static WebpageVideoSizeData getMediaMetaInfo(String url, String pageUrl) throws IOException {
        // Only the status and headers are read. The finally block disconnects without reading the
        // body.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (pageUrl != null) {
                connection.setRequestProperty("Referer", pageUrl);
            }
            connection.setConnectTimeout(NetworkUtility.CONN_TIMEOUT);
            connection.setReadTimeout(NetworkUtility.CONN_TIMEOUT);
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 gives an empty result with size -1.
            if (responseCode < 200 || responseCode > 299) {
                return new WebpageVideoSizeData(null, null, -1, null);
            }
            // -1 is the fallback for a missing or unreadable Content-Length.
            long size = LiveVideoPlayerUrlUtility.parseLong(connection.getHeaderField("content-length"), -1);
            String fileName = null;
            String disposition = connection.getHeaderField("Content-Disposition");
            if (disposition != null) {
                Matcher matcher = CONTENT_DISPOSITION_FILE_NAME.matcher(disposition);
                if (matcher.find()) {
                    fileName = matcher.group(1).trim();
                }
            }
            // A size of 0 or below gives no formatted size text. The raw size is passed as is.
            return new WebpageVideoSizeData(connection.getContentType(), size > 0 ? M3u8Utility.formatBytes(size) : null,
                    size, fileName);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * True when a page is an ISP or government block notice rather than the page asked for.
     */
    public static boolean isGovBlockedUrl(String html) {
        if (html == null) {
            return false;
        }
        // Locale.ENGLISH lower-casing matches the lower-case phrases on any device language.
        String text = html.toLowerCase(Locale.ENGLISH);
        for (String phrase : BLOCK_NOTICE_PHRASES) {
            if (text.contains(phrase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The "useokhttp" value of a live link: "1" or "true" turns the OkHttp source on.
     */
    public static boolean isUseOkHttp(String value) {
        // Only "1" or "true" in any case, after trimming, turns OkHttp on. "yes" or "on" do not.
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }

    /**
     * Resolves a URI line of a playlist against the playlist's folder (lastSegment, without a
     * trailing slash) as RFC 3986 does: "/x" from the host (baseUrl, scheme://host), "//host/x"
     * from the scheme, "../x" one folder up.
     */
    public static String getProperUrl(String relativeUrl, String baseUrl, String lastSegment) {
        try {
            return new URL(new URL(lastSegment + "/"), relativeUrl).toString();
        } catch (MalformedURLException e) {
            // When lastSegment is no valid URL, the two parts are just joined with a slash.
            return lastSegment + "/" + relativeUrl;
        }
    }

    //------------------------------------------------------------------------------------------
    // Files, names and the media store

    /**
     * The name without its last extension: "a.b.m3u8" gives "a.b". Null stays null.
     */
    public static String trimExtension(String name) {
        return NetworkUtility.getFileNameAndExstions(name)[0];
    }

    /**
     * ext is the extension without its dot, e.g. "mp4".
     */
    public static boolean isProperVideoExtenstion(String ext) {
        // The dot is added and the text lower-cased because VIDEO_EXTENSIONS holds entries like
        // ".mp4".
        return ext != null && Media.VIDEO_EXTENSIONS.contains("." + ext.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Keeps a name that ends in a video extension; otherwise ".mp4" is appended.
     */
    public static String getProperVideoFileName(String name) {
        // "clip.MKV" stays as is, while "clip.php" becomes "clip.php.mp4".
        if (isProperVideoExtenstion(NetworkUtility.getFileNameAndExstions(name)[1])) {
            return name;
        }
        return name + ".mp4";
    }

    /**
     * The MediaStore display name of a finished download.
     */
    public static String getContentProviderVideoName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "Video_" + System.currentTimeMillis() + ".mp4";
        }
        return fileName;
    }

    /**
     * The MediaStore display name for a stream saved as ext (with its dot): the name's own
     * extension is replaced.
     */
    public static String getContentProviderVideoName(String name, String ext) {
        // The old extension is replaced: ("live.m3u8", ".mp4") gives "live.mp4".
        String baseName = trimExtension(name);
        if (TextUtils.isEmpty(baseName)) {
            baseName = "Video_" + System.currentTimeMillis();
        }
        return baseName + ext;
    }

    /**
     * The absolute path of a new, empty file in folder named baseName + ext, numbered when that
     * name is taken, through NetworkUtility.createNewRandomAccessFile.
     */
    public static String getNewFileFor(String folder, String baseName, String ext) throws IOException {
        // createNewRandomAccessFile yields only the file name, so the folder is joined here.
        return folder + "/" + NetworkUtility.createNewRandomAccessFile(folder, baseName + ext, -1, true, null, null, true);
    }

    /**
     * The folder a ranged download of that content type is saved in (below API 29): the chosen
     * download folder.
     */
    public static String getLocationForContentType(String contentType, String location) {
        return location;
    }

    /**
     * True for an existing folder that can be written to.
     */
    public static boolean isAValidPath(String path) {
        if (path == null) {
            return false;
        }
        File folder = new File(path);
        // An existing folder that is read-only, or a plain file, counts as invalid.
        return folder.isDirectory() && folder.canWrite();
    }

    /**
     * At most maxLength characters of the name, then "...".
     */
    public static String shorternFileName(String name, int maxLength) {
        if (name == null || name.length() <= maxLength) {
            return name;
        }
        // The result can be up to maxLength + 3 characters long.
        return name.substring(0, maxLength) + "...";
    }

    public static String getMimeType(String path) {
        int index = path != null ? path.lastIndexOf('.') : -1;
        if (index == -1) {
            return null;
        }
        // MimeTypeMap looks up lower-case extensions, so ".MP4" is lowered first.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(index + 1).toLowerCase(Locale.ENGLISH));
    }

    /**
     * One of the FILE_TYPE_ codes, from the extension of a file name (or an extension like ".mp4").
     */
    public static int getFileType(String nameOrExt) {
        int index = nameOrExt != null ? nameOrExt.lastIndexOf('.') : -1;
        if (index == -1) {
            return FILE_TYPE_OTHER;
        }
        // The extension keeps its dot, matching the sets.
        String ext = nameOrExt.substring(index).toLowerCase(Locale.ENGLISH);
        if (Media.VIDEO_EXTENSIONS.contains(ext)) {
            return FILE_TYPE_VIDEO;
        } else if (AUDIO_EXTENSIONS.contains(ext)) {
            return FILE_TYPE_AUDIO;
        } else if (IMAGE_EXTENSIONS.contains(ext)) {
            return FILE_TYPE_IMAGE;
        }
        return FILE_TYPE_OTHER;
    }

    /**
     * The logo of a download (a bitmap, since the notification decodes it as its large icon).
     */
    public static int getIconForFileType(int fileType) {
        switch (fileType) {
            case FILE_TYPE_VIDEO:
                return R.drawable.ic_file_video;
            case FILE_TYPE_AUDIO:
                return R.drawable.ic_file_audio;
            case FILE_TYPE_IMAGE:
                return R.drawable.ic_file_image;
            default:
                return R.drawable.ic_file_other;
        }
    }

    /**
     * The storage roots to walk for media: the primary external storage and every other mounted
     * volume (an SD card), taken from the app's external files folders.
     */
    public static String[] getMediaDirectories(Context context) {
        Set<String> roots = new LinkedHashSet<>();
        // The primary root comes first. The LinkedHashSet keeps that order and drops the same root
        // when an app folder yields it again.
        roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        File[] appFolders = context.getExternalFilesDirs(null);
        if (appFolders != null) {
            for (File folder : appFolders) {
                // getExternalFilesDirs gives null entries for volumes that are not mounted.
                if (folder != null) {
                    String path = folder.getAbsolutePath();
                    int index = path.indexOf("/Android/data/");
                    // The part before "/Android/data/" is the volume root:
                    // "/storage/XXXX-XXXX/Android/data/pkg/files" gives "/storage/XXXX-XXXX".
                    if (index > 0) {
                        roots.add(path.substring(0, index));
                    }
                }
            }
        }
        return roots.toArray(new String[0]);
    }

    /**
     * Asks the media scanner to look at the paths again; null entries are skipped.
     */
    public static void refreshGallery(String[] paths) {
        if (paths == null) {
            return;
        }
        List<String> list = new ArrayList<>();
        for (String path : paths) {
            if (path != null) {
                list.add(path);
            }
        }
        if (!list.isEmpty()) {
            MediaScannerConnection.scanFile(StatusViewerApplication.getContext(), list.toArray(new String[0]), null, null);
        }
    }

    /**
     * Copies source to target, replacing target.
     */
    public static void copyFileToLocation(File source, File target) throws IOException {
        // false truncates the target, so no bytes of an older, longer file remain.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * False when nothing was deleted, the resolver is null or the delete threw (on API 30 a file of
     * another app needs the user's consent).
     */
    public static boolean deleteUri(ContentResolver resolver, Uri uri) {
        if (resolver == null || uri == null) {
            return false;
        }
        try {
            // Counts as deleted only when at least one row went away.
            return resolver.delete(uri, null, null) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the folder with everything in it; true when it is gone.
     */
    public static boolean deleteDirectory(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Children are removed first because File.delete fails on a folder that is not
                    // empty.
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        folder.delete();
        // The result comes from exists, so a child that could not be deleted shows as false.
        return !folder.exists();
    }

    /**
     * Saves the state of an HLS download, as NetworkUtility.storeObjectInDB does for a plain one.
     */
    public static void storeObjectInDB(M3u8DownloadFileData downloadFileData) {
        try {
            DownloadSQLiteUtility.insertObjectToDB(downloadFileData,
                    DownloadDataSqliteHelper.getInstance().getWritableDatabase(), false);
        } catch (Exception e) {
        }
    }

    /**
     * The whole file as text, or null when it is missing or empty.
     */
    public static String readFromFile(String path) throws IOException {
        byte[] data = NetworkUtility.readDataFrom(new File(path));
        // Bytes are decoded with the platform's default charset.
        return data != null ? new String(data) : null;
    }

    public static void writeToFile(String path, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(path, false)) {
            out.write(data);
        }
    }

    //------------------------------------------------------------------------------------------
    // Numbers and text

    public static int compareInt(int lhs, int rhs) {
        return Integer.compare(lhs, rhs);
    }

    public static int compareLong(long lhs, long rhs) {
        return Long.compare(lhs, rhs);
    }

    public static float getDPValue(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * e.g. "1.50 MB/s".
     */
    public static String formatSpeed(float bytesPerSecond) {
        // The cast drops the fractional bytes per second.
        return M3u8Utility.formatBytes((long) bytesPerSecond) + "/s";
    }

    /**
     * e.g. "45 sec left", "3 min left", "1 hr 5 min left".
     */
    public static String getTimeLeftToDownload(int seconds) {
        if (seconds < 60) {
            // A negative value shows as "0 sec left". 3900 seconds gives "1 hr 5 min left".
            return Math.max(seconds, 0) + " sec left";
        } else if (seconds < 3600) {
            return (seconds / 60) + " min left";
        }
        return (seconds / 3600) + " hr " + (seconds % 3600 / 60) + " min left";
    }

    /**
     * The comma-separated items of a parse-logic value, trimmed, empty ones dropped; null for null.
     */
    public static List<String> getList(String value) {
        if (value == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        // " a, ,b " gives ["a", "b"].
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    public static boolean checkPackageInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws when the package is not found, which reads as not installed.
            StatusViewerApplication.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //------------------------------------------------------------------------------------------
    // Views

    public static View findViewById(View root, int id) {
        return root.findViewById(id);
    }

    public static View findViewById(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static void setText(TextView textView, String text) {
        if (textView != null) {
            // Null text clears the view instead of leaving the old text.
            textView.setText(text != null ? text : "");
        }
    }

    /**
     * Shows the text, or hides the view when the text is null or empty.
     */
    public static void setTextWithVisibility(TextView textView, String text) {
        if (textView == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            // GONE frees the view's space in the layout.
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
