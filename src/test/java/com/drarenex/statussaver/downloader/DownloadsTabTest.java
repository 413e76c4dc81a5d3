/*
 * Drives the downloads tab end to end under Robolectric. Before each test, MainBottomBarActivity
 * opens on that tab, bound to a real VideoDownloadService. Tests start downloads through the tab's
 * dialogs, row menus, notification actions or the activity's HLS entry point. They then check the
 * service's lists, the rows' texts and the bytes saved in MediaStore. Files come from two local
 * HTTP servers: LocalServer for plain answers and the inner SlowServer, whose rate, range support,
 * late last byte and dropped connection shape timing and failures. startApp can run again after
 * the activity and service are destroyed, to act as a restart against the same stored downloads.
 */
package com.drarenex.statussaver.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.MainBottomBarActivity;
import com.drarenex.statussaver.PlayerActivity;
import com.drarenex.statussaver.R;
import com.drarenex.statussaver.StatusViewerApplication;
import com.drarenex.statussaver.VideoDownloadService;
import com.drarenex.statussaver.WebBrowserActivity;
import com.drarenex.statussaver.adapters.DownloadsRecyclerViewAdapter;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.downloader.entity.VideoInWebpageData;
import com.drarenex.statussaver.downloader.helper.DownloadDialogUtility;
import com.drarenex.statussaver.downloader.listeners.IDownloadFileData;
import com.drarenex.statussaver.downloader.m3u8.PlaylistObj;
import com.drarenex.statussaver.downloader.m3u8.VideoDownloadLink;
import com.drarenex.statussaver.downloader.sqlite.DownloadDataSqliteHelper;
import com.drarenex.statussaver.testutil.LocalServer;
import com.drarenex.statussaver.testutil.Waits;
import com.drarenex.statussaver.utils.StartActivityUtility;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The downloads jobs as a user runs them: the main screen's downloads tab with the real
 * VideoDownloadService bound, files and HLS streams served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {

    /**
     * 1300000 bytes split as two full 524288-byte blocks plus a last block of 1300000 - 1048576 =
     * 251424 bytes.
     */
    private static final int SIZE = 1300000; // three 512 KiB blocks
    /**
     * Range headers expected for those blocks, with inclusive offsets; they are compared as exact
     * strings, so block size or header format changes must be made here too.
     */
    private static final String[] BLOCKS = {"bytes=0-524287", "bytes=524288-1048575", "bytes=1048576-1299999"};

    /**
     * Plain file and playlist server; it records each request's path and headers for the
     * assertions.
     */
    private LocalServer mServer;
    /**
     * Throttled server whose knobs tests flip while a download runs; tearDown restores its rate.
     */
    private SlowServer mSlow;
    /**
     * Kept so a test can destroy the service and call startApp again to act as a restart.
     */
    private ServiceController<VideoDownloadService> mServiceController;
    private ActivityController<MainBottomBarActivity> mActivityController;
    private VideoDownloadService mService;
    private MainBottomBarActivity mActivity;
    /**
     * The random video every plain download must reproduce byte for byte; its fixed seed makes it
     * the same in every run.
     */
    private byte[] mVideo;

    @Before
    public void setUp() throws Exception {
        // Nulls these static fields so the database helper and config are built afresh for this
        // test instead of being carried over from an earlier test in the same JVM.
        setStatic(DownloadDataSqliteHelper.class, "smInstance", null);
        setStatic(DownloaderConfigInfo.class, "mConfigData", null);
        StatusViewerApplication.storeInDefaultPref("players_supported", "{\"showhelp\":1,\"sarchenable\":1}");
        // Filled from a seeded Random, so a wrong offset or a skipped block shows up as a byte
        // mismatch rather than passing on repeated data.
        mVideo = new byte[SIZE];
        new Random(7).nextBytes(mVideo);
        mServer = new LocalServer().add("/v/clip.mp4", mVideo, "video/mp4");
        mSlow = new SlowServer(mVideo);
        // Sets the network online before the sticky broadcast and startApp, so a receiver
        // registered during start sees a connected state.
        setOnline(true);
        // As the system does, the connectivity state is a sticky broadcast that a new receiver gets
        // at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        startApp();
    }

    @After
    public void tearDown() {
        // At this rate a whole body goes out in two writes, so a handler still sending at a slow
        // test rate finishes quickly instead of holding the server past the test.
        mSlow.rate = 1 << 20;
        mServer.close();
        mSlow.close();
    }

    /**
     * Builds the service first and registers its binder for its component name before the activity
     * starts, so any bindService for VideoDownloadService made by the activity connects to this
     * same mService instance.
     */
    private void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        mServiceController = Robolectric.buildService(VideoDownloadService.class).create();
        mService = mServiceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VideoDownloadService.class), mService.onBind(null));
        Intent intent = new Intent(app, MainBottomBarActivity.class)
                .putExtra(MainBottomBarActivity.INT_EXTRA_CUR_TAB, R.id.navigation_downloads);
        mActivityController = Robolectric.buildActivity(MainBottomBarActivity.class, intent).setup();
        mActivity = mActivityController.get();
        // Waits up to 20 s until the activity holds this service and the service has loaded stored
        // downloads; tests read the service's lists right after, so skipping this wait would give
        // racy empty lists.
        assertTrue(Waits.until(() -> mActivity.getDownloadService() == mService && mService.isFetchedFromDB(), 20000));
    }

    /**
     * Writes a static field by reflection, passing a null receiver; a renamed field makes
     * getDeclaredField throw and fails setUp.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Offline is an active network of null; online is a connected Wi-Fi network. Nothing is
     * broadcast here, so receivers only learn of the change through reconnect.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Opens the new-download dialog from the given button and fills it in without confirming, so
     * callers can check or change the other fields first.
     */
    private AlertDialog openNewDownloadDialog(View button, String url, int threads) {
        button.performClick();
        // The click only posts the dialog; idling the main looper shows it, so getLatestDialog
        // returns it.
        shadowOf(mActivity.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url)).setText(url);
        ((Spinner) dialog.findViewById(R.id.spinner_speed_selector)).setSelection(threads - 1);
        return dialog;
    }

    /**
     * Confirms a new download and returns its item once the service's list has grown by one,
     * waiting up to 20 s.
     */
    private IDownloadFileData download(String url, int threads) {
        int before = mService.getmAllDownloadInfoList().size();
        click(openNewDownloadDialog(mActivity.findViewById(R.id.fab), url, threads), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Waits.until(() -> mService.getmAllDownloadInfoList().size() == before + 1, 20000));
        // New items go to the head of the list, so index 0 is the one just added; row positions in
        // the tests follow the same newest-first order.
        return mService.getmAllDownloadInfoList().get(0);
    }

    /**
     * The share dialog is a framework AlertDialog while the others are androidx ones, so both
     * kinds are handled. The looper is idled so the click's posted work runs before the caller
     * asserts.
     */
    private void click(android.app.Dialog dialog, int button) {
        Button view = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                : ((android.app.AlertDialog) dialog).getButton(button);
        view.performClick();
        shadowOf(mActivity.getMainLooper()).idle();
    }

    private static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits up to 30 s for the finished flag, a MediaStore URI and membership in the finished
     * list, then compares the saved bytes. Only use it for items whose content is mVideo.
     */
    private void awaitComplete(IDownloadFileData item) throws Exception {
        assertTrue(Waits.until(() -> item.isIsFinished() && item.getMediaStoreUri() != null
                && mService.getmFinishedDownloadInfoList().contains(item), 30000));
        assertArrayEquals(mVideo, read(Uri.parse(item.getMediaStoreUri())));
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = mActivity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Lays the list out at a fixed 1080x1920 size on each call, because nothing lays it out here;
     * without it no view holders are bound and findViewHolderForAdapterPosition returns null.
     */
    private DownloadsRecyclerViewAdapter.ViewHolder row(int position) {
        RecyclerView list = mActivity.findViewById(R.id.recycle_view_downloads_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return (DownloadsRecyclerViewAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Returns null for a hidden view, so assertNull on this means the field is not shown rather
     * than empty.
     */
    private static String text(DownloadsRecyclerViewAdapter.ViewHolder row, int id) {
        TextView view = row.itemView.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Feeds a fake menu item with the action id to the row's handler and returns whether the row
     * handled it.
     */
    private boolean menu(int position, int actionId) {
        return row(position).onMenuItemClick(new RoboMenuItem(actionId));
    }

    // Job 1

    @Test
    public void newDownloadFromTabIsFetchedInRangedBlocksIntoMediaStore() throws Exception {
        AlertDialog dialog = openNewDownloadDialog(mActivity.findViewById(R.id.fab), mServer.url("/v/clip.mp4"), 2);
        // The default location is a relative MediaStore path, and the file name defaults to the
        // last segment of the URL's path.
        assertEquals("Movies/UltraHDVideos", ((EditText) dialog.findViewById(R.id.edit_text_download_location)).getText().toString());
        EditText name = dialog.findViewById(R.id.edit_text_file_name);
        assertEquals("clip.mp4", name.getText().toString());
        name.setText("holiday.mp4");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Waits.until(() -> mService.getmAllDownloadInfoList().size() == 1, 20000));
        IDownloadFileData item = mService.getmAllDownloadInfoList().get(0);

        awaitComplete(item);
        assertEquals("holiday.mp4", item.getFileName());
        List<String> ranges = new ArrayList<>();
        mServer.requestHeaders.forEach(headers -> ranges.add(headers.getFirst("Range")));
        // Even with two threads, the 1300000 bytes are asked for as the three fixed blocks;
        // containsAll allows the extra probe and range-test requests.
        assertTrue(ranges.containsAll(java.util.Arrays.asList(BLOCKS)));
        assertTrue(Waits.until(() -> "Complete".equals(text(row(0), R.id.txt_download_status)), 5000));
        assertEquals("100%", text(row(0), R.id.txt_download_percent));
        // Null here means the time-left view is hidden once the download completes.
        assertNull(text(row(0), R.id.txt_time_left_to_complete));
    }

    @Test
    public void serverWithoutRangesIsDownloadedInOneStream() throws Exception {
        // LocalServer now answers every request with 200 and the whole body, so the four threads
        // chosen below cannot split the file.
        mServer.allowRanges = false;
        // From the empty list's "add new download" button
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ll_downloads_list_empty_indicator).getVisibility());
        AlertDialog dialog = openNewDownloadDialog(mActivity.findViewById(R.id.tr_add_new_download_button),
                mServer.url("/v/clip.mp4"), 4);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Waits.until(() -> mService.getmAllDownloadInfoList().size() == 1, 20000));

        IDownloadFileData item = mService.getmAllDownloadInfoList().get(0);
        awaitComplete(item);
        // written in a real folder first (the dialog's location here is MediaStore's relative path)
        assertTrue(new java.io.File(item.getLocation()).isAbsolute());
        // the probe, its range test (answered 200) and one plain GET
        assertEquals(3, mServer.requestedPaths.size());
        // Index 2 is the plain GET, sent without a Range header.
        assertNull(mServer.requestHeaders.get(2).getFirst("Range"));
    }

    @Test
    public void blockWhoseLastByteArrivesLateIsSavedWhole() throws Exception {
        // Every response from SlowServer now waits 300 ms before its last byte, so a block can
        // look finished one byte short.
        mSlow.holdLastByte = true;
        awaitComplete(download(mSlow.url(), 2));
    }

    @Test
    public void blockOrStreamThatBreaksOffIsFetchedAgain() throws Exception {
        // 64 KiB per 20 ms write means the cut block sends only its first 65536 bytes before it
        // breaks off.
        mSlow.rate = 64 * 1024;
        mSlow.cut = 2; // after the probe and the range test: the first block
        awaitComplete(download(mSlow.url(), 1));

        mSlow.ranged = false;
        // The new download's probe is request ranges.size(), its range test the next one, and its
        // single stream the one after that, hence + 2.
        mSlow.cut = mSlow.ranges.size() + 2; // the one stream
        IDownloadFileData stream = download(mSlow.url(), 1);
        // A broken single stream stops and waits for the user, so the test resumes it from the row
        // menu.
        assertTrue(Waits.until(() -> !stream.isDownloading(), 20000));
        assertTrue(menu(0, R.id.action_resume_download));
        awaitComplete(stream);
    }

    @Test
    public void fileBehindTwoRedirectsIsDownloaded() throws Exception {
        // Both redirects and the file share SlowServer's port, so the chain is /r/1, then /r/2,
        // then /v/clip.mp4.
        String host = "http://127.0.0.1:" + mSlow.server.getAddress().getPort();
        // 308, which the connection does not follow by itself
        mSlow.server.createContext("/r/", exchange -> {
            exchange.getResponseHeaders().set("Location",
                    exchange.getRequestURI().getPath().equals("/r/1") ? host + "/r/2" : mSlow.url());
            // A length of -1 sends the 308 with no body.
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
        });
        awaitComplete(download(host + "/r/1", 2));
    }

    @Test
    public void emptyOrBadUrlIsRefused() {
        click(openNewDownloadDialog(mActivity.findViewById(R.id.fab), "  ", 1), DialogInterface.BUTTON_POSITIVE);
        // A blank URL is refused with a toast before anything is queued.
        assertEquals(mActivity.getString(R.string.please_provide_a_valid_url), ShadowToast.getTextOfLatestToast());

        click(openNewDownloadDialog(mActivity.findViewById(R.id.fab), "not a link", 1), DialogInterface.BUTTON_POSITIVE);
        // Text that is not a link reaches a check that reports through a snackbar; either way the
        // service's list stays empty.
        assertTrue(Waits.until(() -> mActivity.findViewById(com.google.android.material.R.id.snackbar_text) != null, 20000));
        assertTrue(mService.getmAllDownloadInfoList().isEmpty());
    }

    // Job 2

    /** A master playlist whose 360p variant is AES-128 encrypted; returns the plain video. */
    private byte[] serveHls() throws Exception {
        byte[] key = new byte[16];
        new Random(3).nextBytes(key);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        StringBuilder low = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:5\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"keys/k.bin\"\n");
        StringBuilder high = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        for (int i = 0; i < 3; i++) {
            // Segments are 40000, 40001 and 40002 bytes; with PKCS5 padding each ciphertext is
            // 40016 bytes, since 40000 is a multiple of 16 and gets a full extra padding block.
            byte[] segment = new byte[40000 + i];
            new Random(i).nextBytes(segment);
            expected.write(segment);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            // The IV is the 128-bit big-endian sequence number, 5 plus the segment index, so
            // segments 0, 1 and 2 use 5, 6 and 7 in the last byte.
            iv[15] = (byte) (5 + i); // no IV attribute: the media sequence number
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // Only the 360p copy is encrypted; the 720p copy is served plain, so a download of the
            // wrong variant would differ from expected.
            mServer.add("/hls/low/s" + i + ".ts", cipher.doFinal(segment), "video/mp2t");
            mServer.add("/hls/high/s" + i + ".ts", segment, "video/mp2t");
            low.append("#EXTINF:4.0,\ns").append(i).append(".ts\n");
            high.append("#EXTINF:4.0,\n/hls/high/s").append(i).append(".ts\n");
        }
        // keys/k.bin in the 360p playlist resolves against /hls/low/, the folder of that playlist.
        mServer.add("/hls/low/keys/k.bin", key, "application/octet-stream")
                .add("/hls/low/index.m3u8", low + "#EXT-X-ENDLIST\n", "application/x-mpegURL")
                .add("/hls/high/index.m3u8", high + "#EXT-X-ENDLIST\n", "application/x-mpegURL")
                .add("/hls/master.m3u8", "#EXTM3U\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360\nlow/index.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=1280x720\n/hls/high/index.m3u8\n",
                        "application/x-mpegURL");

        return expected.toByteArray();
    }

    @Test
    public void hlsQualityFromMasterIsDecryptedAndJoined() throws Exception {
        byte[] expected = serveHls();
        // What the browser's video list holds for the master playlist, with 360p chosen in its
        // quality spinner, then its download dialog
        VideoDownloadLink link = PlaylistObj.allLinks(new java.net.URL(mServer.url("/hls/master.m3u8")), null,
                new ArrayList<>(), "show.m3u8", "http://127.0.0.1/page");
        // Index 1 of the parsed link list is the 640x360 variant, the first one in the master.
        assertEquals("360p", link.getM3u8LinkList().get(1).getQualityName());
        link.setSelection(1);
        click(DownloadDialogUtility.showDownloadDialog(mActivity, mActivity, link.getUrl(), link.getName(),
                "http://127.0.0.1/page", false, link), DialogInterface.BUTTON_POSITIVE);

        assertTrue(Waits.until(() -> mService.getmAllDownloadInfoList().size() == 1, 20000));
        IDownloadFileData item = mService.getmAllDownloadInfoList().get(0);
        assertTrue(Waits.until(() -> mService.getmFinishedDownloadInfoList().contains(item), 30000));
        assertEquals("Complete", item.getStrStatus());
        assertArrayEquals(expected, read(Uri.parse(item.getMediaStoreUri())));
        // The name combines the page name without its .m3u8 extension and the chosen height.
        assertEquals("show_360", item.getFileName());
        // No 720p segment is ever asked for, so only the selected variant was fetched.
        assertFalse(mServer.requestedPaths.contains("/hls/high/s0.ts"));
    }

    @Test
    public void hlsSegmentSavedBeforeResumeIsNotFetchedAgain() throws Exception {
        byte[] first = new byte[3000];
        new Random(5).nextBytes(first);
        // Only s1.ts is served; s0.ts would not be found, so the expected output can only match if
        // segment 0 is taken from the file saved below.
        mServer.add("/hls/s1.ts", mVideo, "video/mp2t")
                .add("/hls/two.m3u8", "#EXTM3U\n#EXTINF:4.0,\ns0.ts\n#EXTINF:4.0,\ns1.ts\n#EXT-X-ENDLIST\n", "application/x-mpegURL");
        VideoDownloadLink link = PlaylistObj.allLinks(new java.net.URL(mServer.url("/hls/two.m3u8")), null,
                new ArrayList<>(), "two.m3u8", "http://127.0.0.1/page");
        // As a resumed download holds it: segment 0 was saved before and is still queued
        java.io.File saved = new java.io.File(mActivity.getCacheDir(), "two_SEG_0");
        java.nio.file.Files.write(saved.toPath(), first);
        // Marks segment 0 as already saved, as a resumed download holds it.
        link.getSelectedLink().mSegmentInfo.get(0).mSegmentFilePath = saved.getPath();
        mActivity.onM3u8Download(link);
        IDownloadFileData item = mService.getmAllDownloadInfoList().get(0);

        assertTrue(Waits.until(() -> mService.getmFinishedDownloadInfoList().contains(item), 30000));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(first);
        expected.write(mVideo);
        assertArrayEquals(expected.toByteArray(), read(Uri.parse(item.getMediaStoreUri())));
    }

    @Test
    public void singleSegmentHlsWhoseOutputCannotOpenIsNotComplete() throws Exception {
        mServer.add("/hls/s0.ts", mVideo, "video/mp2t")
                .add("/hls/one.m3u8", "#EXTM3U\n#EXTINF:4.0,\ns0.ts\n#EXT-X-ENDLIST\n", "application/x-mpegURL");
        // The video's MediaStore entry, this run's first, cannot be opened for writing
        shadowOf(mActivity.getContentResolver()).registerOutputStreamSupplier(Uri.parse(android.provider.MediaStore.Video.Media
                .getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1"), () -> {
            throw new IllegalStateException("no access");
        });
        mActivity.onM3u8Download(PlaylistObj.allLinks(new java.net.URL(mServer.url("/hls/one.m3u8")), null,
                new ArrayList<>(), "one.m3u8", "http://127.0.0.1/page"));
        IDownloadFileData item = mService.getmAllDownloadInfoList().get(0);

        assertTrue(Waits.until(() -> !item.isDownloading(), 30000));
        assertFalse(item.isIsFinished());
        // The entry was still created and recorded, even though writing to it failed.
        assertTrue(item.getMediaStoreUri().endsWith("/1"));
    }

    // Job 3

    @Test
    public void progressShowsInRowAndNotificationWhichOpensDownloadsTab() {
        // 4 KiB every 20 ms is about 200 KiB/s, so the 1300000 bytes take roughly 318 writes,
        // about 6.4 s, which leaves time to see progress.
        mSlow.rate = 4 * 1024;
        IDownloadFileData item = download(mSlow.url(), 1);
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] progress = new Notification[1];
        // Waits for a notification whose progress is strictly between 0 and 100, and keeps it in
        // the one-slot array so the lambda can hand it out.
        assertTrue(Waits.until(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                int percent = n.extras.getInt(Notification.EXTRA_PROGRESS);
                if (percent > 0 && percent < 100) {
                    progress[0] = n;
                    return true;
                }
            }
            return false;
        }, 20000));
        assertEquals("clip.mp4", progress[0].extras.getString(Notification.EXTRA_TITLE));
        assertTrue(progress[0].tickerText.toString().matches(".* left\\.\\s+Downloaded - \\d+%"));

        DownloadsRecyclerViewAdapter.ViewHolder row = row(0);
        assertTrue(text(row, R.id.txt_download_percent).matches("\\d+%"));
        // 1300000 / 1048576 is about 1.2398, shown as 1.24 MB.
        assertTrue(text(row, R.id.txt_video_file_size).matches(".+/1\\.24 MB \\(.+/s\\)"));
        assertTrue(text(row, R.id.txt_time_left_to_complete).matches("\\d+ (sec|min) left"));
        assertEquals("Downloading", text(row, R.id.txt_download_status));

        // The notification opens the downloads tab
        ((com.google.android.material.bottomnavigation.BottomNavigationView) mActivity.findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.navigation_more);
        shadowOf(mActivity.getMainLooper()).idle();
        assertNull(mActivity.findViewById(R.id.recycle_view_downloads_list));
        // Robolectric stores a PendingIntent's intent instead of sending it, so the test delivers
        // it to the running activity itself.
        Intent open = shadowOf(progress[0].contentIntent).getSavedIntent();
        assertEquals(MainBottomBarActivity.class.getName(), open.getComponent().getClassName());
        mActivityController.newIntent(open);
        shadowOf(mActivity.getMainLooper()).idle();
        assertNotNull(mActivity.findViewById(R.id.recycle_view_downloads_list));
        mSlow.rate = 1 << 20;
        // Speeds the server up and waits, so the download is not left running into tearDown.
        assertTrue(Waits.until(item::isIsFinished, 30000));
    }

    // Job 4

    @Test
    public void pauseAndResumeFromNotificationAndRowMenu() throws Exception {
        mSlow.rate = 4 * 1024;
        IDownloadFileData first = download(mSlow.url(), 1);
        IDownloadFileData second = download(mSlow.url(), 1);
        // Waits until both downloads have their own notification, keyed by tag and item id.
        assertTrue(Waits.until(() -> notificationOf(first) != null && notificationOf(second) != null, 20000));

        // A notification's pause button goes to the service, for its own download
        mService.onStartCommand(shadowOf(notificationOf(first).actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertEquals("Paused", first.getStrStatus());
        assertEquals("Downloading", second.getStrStatus());
        // Row 0 is the newer download, the second one, paused here from its menu.
        assertTrue(menu(0, R.id.action_pause_download));
        assertEquals("Paused", text(row(0), R.id.txt_download_status));
        mSlow.rate = 1 << 20;
        // Raising the rate lets the in-flight responses end fast, so both downloads stop soon
        // after their pause.
        assertTrue(Waits.until(() -> !first.isDownloading() && !second.isDownloading(), 20000));
        assertFalse(first.isIsFinished() || second.isIsFinished());

        // Row 1 is the first download and row 0 the second; both resume from their menus.
        assertTrue(menu(1, R.id.action_resume_download));
        assertTrue(menu(0, R.id.action_resume_download));
        awaitComplete(first);
        awaitComplete(second);
    }

    @Test
    public void oneStreamDownloadRunsOnceFreesItsSlotWhenPausedAndWaitsForNetwork() throws Exception {
        // The setting is stored as a string, as a list preference keeps its value.
        prefs().edit().putString("list_pref_max_simultaneous_downloads", "1").commit();
        mSlow.ranged = false;
        mSlow.rate = 4 * 1024;
        IDownloadFileData first = download(mSlow.url(), 1);
        // With the limit at 1 this one is queued, and it only runs once the first is paused.
        IDownloadFileData second = download(mServer.url("/v/clip.mp4"), 2);
        assertEquals("Waiting...", second.getStrStatus());
        assertTrue(Waits.until(() -> first.getMiProgress() > 0, 20000));

        // A network change while the stream runs must not start it again; the request count at the
        // end checks this.
        reconnect(); // a network change while it runs
        // Row 1 is the older, single-stream download.
        assertTrue(menu(1, R.id.action_pause_download));
        awaitComplete(second);

        setOnline(false);
        assertTrue(menu(1, R.id.action_resume_download));
        // Resuming offline does not fetch; the item waits under this status until the network
        // returns.
        assertEquals("Auto Pause - NO NETWORK", first.getStrStatus());
        mSlow.rate = 1 << 20;
        setOnline(true);
        reconnect();
        awaitComplete(first);
        // the probe, its range test, the stream that was paused and the one after the network returned
        assertEquals(4, mSlow.ranges.size());
    }

    @Test
    public void rangedDownloadResumedOfflineWaitsForNetwork() throws Exception {
        mSlow.rate = 4 * 1024;
        IDownloadFileData item = download(mSlow.url(), 1);
        // Paused at once, before any progress, so it resumes later from its saved state.
        assertTrue(menu(0, R.id.action_pause_download));
        mSlow.rate = 1 << 20;
        assertTrue(Waits.until(() -> !item.isDownloading(), 20000));

        setOnline(false);
        assertTrue(menu(0, R.id.action_resume_download));
        assertEquals("Auto Pause - NO NETWORK", text(row(0), R.id.txt_download_status));
        assertFalse(item.isDownloading());
        setOnline(true);
        reconnect();
        awaitComplete(item);
    }

    /**
     * Notifications are posted with the tag NewDownload and the item id cast to int; null means
     * none is showing.
     */
    private Notification notificationOf(IDownloadFileData item) {
        NotificationManager nm = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("NewDownload", (int) item.getId());
    }

    @Test
    public void downloadResumesWhenNetworkReturnsIfSettingAllows() throws Exception {
        mSlow.rate = 4 * 1024;
        IDownloadFileData item = download(mSlow.url(), 1);
        assertTrue(Waits.until(() -> item.getMiProgress() > 0, 20000));
        setOnline(false);
        // Raising the rate makes the stopped transfer end at once, so isDownloading turns false
        // soon.
        mSlow.rate = 1 << 20;
        assertTrue(Waits.until(() -> !item.isDownloading(), 20000));
        assertEquals("Auto Pause - NO NETWORK", item.getStrStatus());

        // Setting off: the network comes back and nothing resumes
        prefs().edit().putBoolean("switch_pref_auto_resume", false).commit();
        setOnline(true);
        reconnect();
        // Checked right after reconnect, which has already passed every started-service intent to
        // the service.
        assertFalse(item.isDownloading());

        prefs().edit().putBoolean("switch_pref_auto_resume", true).commit();
        reconnect();
        awaitComplete(item);
    }

    /** The network receiver that the main screen registers asks the service to resume. */
    private void reconnect() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(mActivity.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            mService.onStartCommand(intent, 0, 3);
        }
        shadowOf(mActivity.getMainLooper()).idle();
    }

    @Test
    public void downloadsOverTheLimitWaitInQueue() throws Exception {
        prefs().edit().putString("list_pref_max_simultaneous_downloads", "1").commit();
        mSlow.rate = 4 * 1024;
        IDownloadFileData first = download(mSlow.url(), 1);
        IDownloadFileData second = download(mServer.url("/v/clip.mp4"), 2);

        // The second item is held back by the limit of 1 while the slow first one runs.
        assertEquals("Waiting...", second.getStrStatus());
        assertTrue(first.isDownloading());
        assertFalse(second.isDownloading());
        // Only the probe and range test reached LocalServer; no block is fetched while the item
        // waits.
        assertEquals(2, mServer.requestHeaders.size()); // its probe and range test only

        mSlow.rate = 1 << 20;
        awaitComplete(first);
        awaitComplete(second);
    }

    @Test
    public void queueGoesPastAnItemThatNoLongerWaits() throws Exception {
        prefs().edit().putString("list_pref_max_simultaneous_downloads", "1").commit();
        mSlow.rate = 4 * 1024;
        IDownloadFileData first = download(mSlow.url(), 1);
        IDownloadFileData resumed = download(mServer.url("/v/clip.mp4"), 1);
        IDownloadFileData last = download(mServer.url("/v/clip.mp4"), 1);
        // Row 1 is the middle item; starting it by hand takes it off the queue while first still
        // holds the one slot.
        assertTrue(menu(1, R.id.action_resume_download)); // started by hand while still queued
        awaitComplete(resumed);
        // With first still running, the queue must skip the hand-started item and keep last
        // waiting instead of starting a second download.
        assertEquals("Waiting...", last.getStrStatus());

        mSlow.rate = 1 << 20;
        awaitComplete(first);
        awaitComplete(last);
    }

    @Test
    public void queueDoesNotRestartAnItemPausedByHand() throws Exception {
        prefs().edit().putString("list_pref_max_simultaneous_downloads", "1").commit();
        mSlow.rate = 4 * 1024;
        IDownloadFileData first = download(mSlow.url("a.mp4"), 1);
        IDownloadFileData paused = download(mSlow.url("b.mp4"), 1);
        // Row 0 is the newer item b, resumed by hand and then paused by hand.
        assertTrue(menu(0, R.id.action_resume_download));
        assertTrue(menu(0, R.id.action_pause_download));
        assertTrue(Waits.until(() -> !paused.isDownloading(), 20000));

        mSlow.rate = 1 << 20;
        awaitComplete(first);
        // A false result means isDownloading stayed false for the whole second after first
        // finished.
        assertFalse(Waits.until(paused::isDownloading, 1000));
        assertEquals("Paused", paused.getStrStatus());
    }

    @Test
    public void deletingAFinishedDownloadStartsNoWaitingOneOverTheLimit() throws Exception {
        prefs().edit().putString("list_pref_max_simultaneous_downloads", "1").commit();
        IDownloadFileData done = download(mServer.url("/v/clip.mp4"), 2);
        awaitComplete(done);
        mSlow.rate = 4 * 1024;
        IDownloadFileData running = download(mSlow.url(), 1);
        IDownloadFileData waiting = download(mServer.url("/v/clip.mp4"), 2);

        // Row 2 is the oldest item, the finished one; the confirm dialog's checkbox is left
        // unchecked.
        menu(2, R.id.action_delete_download);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Freeing a finished item gives no slot, since running still counts against the limit of
        // 1.
        assertEquals("Waiting...", waiting.getStrStatus());
        assertFalse(waiting.isDownloading());

        mSlow.rate = 1 << 20;
        awaitComplete(running);
        awaitComplete(waiting);
    }

    // Job 5

    @Test
    public void restartRestoresListResumesInterruptedAndKeepsPausedOnes() throws Exception {
        mSlow.rate = 4 * 1024;
        IDownloadFileData paused = download(mSlow.url("a.mp4"), 1);
        // Pauses only after some progress, so there are saved blocks to go on from.
        assertTrue(Waits.until(() -> paused.getMiProgress() > 0, 20000));
        assertTrue(menu(0, R.id.action_pause_download));
        mSlow.rate = 1 << 20;
        assertTrue(Waits.until(() -> !paused.isDownloading(), 20000));
        mSlow.rate = 4 * 1024;
        IDownloadFileData cut = download(mSlow.url("b.mp4"), 1);
        assertTrue(Waits.until(() -> cut.getMiProgress() > 0, 20000));
        // Cutting the network makes this one an interrupted download, unlike the one paused by
        // hand.
        setOnline(false);
        mSlow.rate = 1 << 20;
        assertTrue(Waits.until(() -> !cut.isDownloading(), 20000));

        // Destroys the activity in lifecycle order and then the service; the static database
        // helper is not reset here, so startApp rebuilds both from what was stored.
        mActivityController.pause().stop().destroy();
        mServiceController.destroy();
        setOnline(true);
        startApp();

        assertEquals(2, mService.getmAllDownloadInfoList().size());
        // The restored list keeps newest-first order: b before a.
        assertEquals("b.mp4", text(row(0), R.id.txt_video_file_name));
        assertEquals("a.mp4", text(row(1), R.id.txt_video_file_name));
        // b, cut by the network, restarts by itself after the restart, while a stays paused.
        awaitComplete(mService.getmAllDownloadInfoList().get(0));
        IDownloadFileData restoredPaused = mService.getmAllDownloadInfoList().get(1);
        assertEquals("Paused", restoredPaused.getStrStatus());
        assertFalse(restoredPaused.isDownloading());

        assertTrue(menu(1, R.id.action_resume_download));
        awaitComplete(restoredPaused);
        // each block was fetched once: both went on from their saved blocks
        for (String name : new String[]{"/v/a.mp4 ", "/v/b.mp4 "}) {
            for (String block : BLOCKS) {
                assertEquals(1, java.util.Collections.frequency(mSlow.ranges, name + block));
            }
        }
    }

    @Test
    public void hlsDownloadPausedGoesOnAfterRestart() throws Exception {
        byte[] expected = serveHls();
        VideoDownloadLink link = PlaylistObj.allLinks(new java.net.URL(mServer.url("/hls/master.m3u8")), null,
                new ArrayList<>(), "show.m3u8", "http://127.0.0.1/page");
        link.setSelection(1);
        mActivity.onM3u8Download(link);
        assertTrue(Waits.until(() -> mService.getmAllDownloadInfoList().size() == 1 && row(0) != null, 20000));
        IDownloadFileData item = mService.getmAllDownloadInfoList().get(0);
        // Paused right after the row appears, before the item can finish.
        assertTrue(menu(0, R.id.action_pause_download));
        assertTrue(Waits.until(() -> !item.isDownloading(), 20000));
        assertFalse(item.isIsFinished());

        mActivityController.pause().stop().destroy();
        mServiceController.destroy();
        startApp();
        IDownloadFileData restored = mService.getmAllDownloadInfoList().get(0);
        assertEquals("Paused", restored.getStrStatus());
        assertTrue(menu(0, R.id.action_resume_download));
        assertTrue(Waits.until(() -> mService.getmFinishedDownloadInfoList().contains(restored), 30000));
        assertArrayEquals(expected, read(Uri.parse(restored.getMediaStoreUri())));
    }

    // Job 6

    @Test
    public void rowMenuSharesShowsInformationPlaysAndRedownloads() throws Exception {
        IDownloadFileData item = download(mServer.url("/v/clip.mp4"), 4);
        awaitComplete(item);
        Uri media = Uri.parse(item.getMediaStoreUri());

        // Share: the share dialog lists the apps, a pick sends the saved video
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.share";
        app.activityInfo.name = "com.example.share.Send";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(send, app);
        menu(0, R.id.action_share_download);
        // ProgressDialog extends the framework AlertDialog, so it is ruled out to wait for the app
        // list and not a loading dialog.
        assertTrue(Waits.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 20000));
        RecyclerView apps = ShadowDialog.getLatestDialog().findViewById(R.id.recycle_view_share_supported_app_list);
        // Zero is an unspecified measure spec, letting the list size itself before the fixed
        // layout binds its holders.
        apps.measure(0, 0);
        apps.layout(0, 0, 1000, 1000);
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent shared = shadowOf(mActivity).getNextStartedActivity();
        // The share goes to the picked app's package, and its first stream reads back as the saved
        // video.
        assertEquals("com.example.share", shared.getPackage());
        ArrayList<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(mVideo, read(streams.get(0)));

        // Information, then play from it; a tap on the row plays too
        menu(0, R.id.action_information);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The information dialog's positive button plays the file.
        click(info, DialogInterface.BUTTON_POSITIVE);
        Intent play = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(media.toString(), play.getStringExtra(StartActivityUtility.DEFAULT_VIDEO_URL_EXTRA));
        // The start of the row tap is checked through getNextStartedActivity; the one from the
        // information dialog has already been taken.
        row(0).itemView.performClick();
        assertEquals(media.toString(), shadowOf(mActivity).getNextStartedActivity()
                .getStringExtra(StartActivityUtility.DEFAULT_VIDEO_URL_EXTRA));

        // Re-download opens the dialog again with the link
        menu(0, R.id.action_redownload);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mServer.url("/v/clip.mp4"), ((EditText) again.findViewById(R.id.url)).getText().toString());
        assertEquals("clip.mp4", ((EditText) again.findViewById(R.id.edit_text_file_name)).getText().toString());
    }

    @Test
    public void deleteKeepsOrRemovesTheFile() throws Exception {
        IDownloadFileData kept = download(mServer.url("/v/clip.mp4"), 2);
        awaitComplete(kept);
        IDownloadFileData removed = download(mServer.url("/v/clip.mp4"), 2);
        awaitComplete(removed);
        // The newer download is row 0, so it is the one deleted with its file.
        assertEquals(removed, mService.getmAllDownloadInfoList().get(0));

        menu(0, R.id.action_delete_download);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.check_box_confirm_delete)).setChecked(true);
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(mActivity.getContentResolver()).getDeletedUris().contains(Uri.parse(removed.getMediaStoreUri())));

        menu(0, R.id.action_delete_download);
        click(((AlertDialog) ShadowDialog.getLatestDialog()), DialogInterface.BUTTON_POSITIVE);
        // The second delete, unchecked, removed no file: the deleted count stays 1 and the kept
        // video still reads back whole.
        assertEquals(1, shadowOf(mActivity.getContentResolver()).getDeletedUris().size());
        assertArrayEquals(mVideo, read(Uri.parse(kept.getMediaStoreUri())));

        assertTrue(mService.getmAllDownloadInfoList().isEmpty());
        assertTrue(mService.getmFinishedDownloadInfoList().isEmpty());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ll_downloads_list_empty_indicator).getVisibility());
        // and they stay gone after a restart
        mActivityController.pause().stop().destroy();
        mServiceController.destroy();
        // A restart shows the list still empty, so the deletes also removed the stored entries.
        startApp();
        assertTrue(mService.getmAllDownloadInfoList().isEmpty());
    }

    @Test
    public void emptyListOffersSearchAndHelp() {
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ll_downloads_list_empty_indicator).getVisibility());
        mActivity.findViewById(R.id.tr_search_video_button).performClick();
        Intent search = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), search.getComponent().getClassName());
        // The default passed is the opposite of the expected value, so a missing extra fails the
        // check; search opens the browser without help.
        assertFalse(search.getBooleanExtra("IS_SHOW_HELP", true));

        mActivity.findViewById(R.id.tr_download_help_button).performClick();
        Intent help = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), help.getComponent().getClassName());
        // Likewise, help opens the same browser with the extra set to true.
        assertTrue(help.getBooleanExtra("IS_SHOW_HELP", false));
    }

    @Test
    public void unresolvedHlsItemCanBeDownloadedAgain() {
        // A playlist that cannot be read leaves the item without a resolved link
        mActivity.onM3u8Download(new VideoInWebpageData(mServer.url("/gone/index.m3u8"), "gone",
                "http://127.0.0.1/page", "Page", true));
        assertTrue(Waits.until(() -> mService.getmAllDownloadInfoList().size() == 1
                && "This link cannot be downloaded".equals(mService.getmAllDownloadInfoList().get(0).getStrStatus()), 20000));

        menu(0, R.id.action_redownload);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no resolved link, re-download falls back to the page URL.
        assertEquals("http://127.0.0.1/page", ((EditText) again.findViewById(R.id.url)).getText().toString());
    }

    /**
     * Serves the video with byte ranges at a rate the test sets (bytes per 20 ms), several
     * requests at once, and keeps each request's Range header.
     */
    private static class SlowServer implements AutoCloseable {
        final HttpServer server;
        /**
         * Each entry is the request path, a space and the Range header, or "null" without one.
         * Handler threads append while the test thread reads, hence a copy-on-write list.
         */
        final List<String> ranges = new CopyOnWriteArrayList<>();
        /**
         * Volatile, as are the other knobs, because handler threads read them while the test
         * thread changes them mid-download.
         */
        volatile int rate = 1 << 20;
        /**
         * When false, Range headers are ignored and each request gets 200 with the whole body.
         */
        volatile boolean ranged = true;
        volatile boolean holdLastByte; // sends a response's last byte 300 ms after the rest
        volatile int cut = -1; // the answer to this request (0 = the first) breaks off after one write

        SlowServer(byte[] body) throws IOException {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", exchange -> {
                String range = exchange.getRequestHeaders().getFirst("Range");
                ranges.add(exchange.getRequestURI().getPath() + " " + range);
                // The request's index is its position in ranges, so cut counts every request to
                // this server across downloads, probes included.
                boolean cutThis = ranges.size() - 1 == cut;
                int start = 0;
                int end = body.length - 1;
                if (range != null && ranged) {
                    // Drops the six-character "bytes=" prefix; for example,
                    // "bytes=1048576-1299999" gives start 1048576, end 1299999 and a length of
                    // 251424.
                    String[] parts = range.substring(6).split("-");
                    start = Integer.parseInt(parts[0]);
                    // The end is clipped to the last byte of the body, so a range past it returns
                    // only what exists.
                    end = Math.min(end, Integer.parseInt(parts[1]));
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                }
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                // The length is announced up front, so a response cut short ends with fewer bytes
                // than promised.
                exchange.sendResponseHeaders(range != null && ranged ? 206 : 200, end - start + 1);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int at = start; at <= end; ) {
                        if (cutThis && at > start) {
                            // This is thrown after the first write only, and it is not one of the
                            // caught types, so it leaves the handler with the body unfinished.
                            throw new IllegalStateException("connection dropped");
                        }
                        // With holdLastByte, writes stop one short of the end, and then the last
                        // single byte follows. For example, with end 9 and a large rate: 9 bytes
                        // are sent, a 300 ms wait follows, then 1 byte.
                        int n = Math.min(rate, (holdLastByte && at < end ? end : end + 1) - at);
                        out.write(body, at, n);
                        out.flush();
                        at += n;
                        // Every write is followed by a wait; this sets the pace at rate bytes per
                        // 20 ms.
                        Thread.sleep(holdLastByte && at == end ? 300 : 20);
                    }
                } catch (IOException | InterruptedException ignored) {
                    // the client stopped reading
                }
                exchange.close();
            });
            server.start();
        }

        String url() {
            return url("clip.mp4");
        }

        String url(String name) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/v/" + name;
        }

        @Override
        public void close() {
            // A delay of 0 stops at once, without waiting for exchanges still sending.
            server.stop(0);
        }
    }
}
