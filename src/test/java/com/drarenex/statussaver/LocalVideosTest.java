/*
 * Robolectric tests that walk the app's local video screens, from the main screen's More tab
 * through the folder list, a folder's popup, the folder screen and the details screen, over small
 * MP4 files written to the shadowed external storage. setUp clears the static scan and settings
 * caches, so every test scans the disk afresh. Each test writes its files first, then sets folder
 * dates, then opens screens. Screens are built from parcelled copies of the intents the previous
 * screen started. The helpers tap rows and popup items, run the main looper, and poll the swipe
 * spinner until a background scan ends.
 */
package com.drarenex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.VideoCollectionData;
import com.drarenex.statussaver.player.utils.PhoneVideoResumeUtility;
import com.drarenex.statussaver.testutil.Waits;
import com.drarenex.statussaver.utils.MediaUtility;
import com.drarenex.statussaver.utils.PermissionUtility;
import com.drarenex.statussaver.utils.Settings;
import com.drarenex.statussaver.utils.StartActivityUtility;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The phone's videos from the More tab: the folder list, a folder's popup, the folder screen and
 * the details screen, over MP4 files made on the test's external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {

    private Application mApp;
    private File mExt;
    /**
     * Rounded down to a whole second, e.g. 1700000000123 becomes 1700000000000, so a date set from
     * it reads back unchanged even where the file system keeps only seconds, and the details
     * screen's date can be compared exactly.
     */
    private final long mNow = System.currentTimeMillis() / 1000 * 1000;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mExt = Environment.getExternalStorageDirectory();
        // Clears the static mConfigData of DownloaderConfigInfo, so no value loaded by an earlier
        // test leaks into this one.
        ReflectionHelpers.setStaticField(DownloaderConfigInfo.class, "mConfigData", null);
        // the last scan and the settings are kept in memory for the whole process
        ReflectionHelpers.setStaticField(MediaUtility.class, "smVideoCollectionDataList", null);
        // Empties the in-memory settings cache, so values are read again from preferences; the
        // sort test relies on this to prove the choice was written.
        Settings.clear();
    }

    @Test
    public void moreTabListsVideoFoldersWithCountsAndThumbnailsAndNoMediaFoldersAsSet() throws Exception {
        // Granted before the screen opens, so the list scans at once instead of asking, unlike the
        // permission test below.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Set to false explicitly, so the Private folder, which holds a .nomedia file, stays out
        // of the first listing.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(Settings.KEY_SWITCH_INCUDE_NO_MEDIA_FOLDERS, false).commit();
        File movies = new File(mExt, "Movies");
        File camera = new File(mExt, "DCIM/Camera");
        File hidden = new File(mExt, "Private");
        File newest = video(movies, "b.mp4", mNow - 20000);
        video(movies, "a.mp4", mNow - 30000);
        video(camera, "c.mp4", mNow - 40000);
        // Ringtones and the other app's Android/data folder are absent from the expected rows, so
        // the scan must skip both although they hold MP4 files.
        video(new File(mExt, "Ringtones"), "r.mp4", mNow);
        video(new File(mExt, "Android/data/com.other.app/files"), "d.mp4", mNow);
        video(hidden, "p.mp4", mNow);
        new File(hidden, ".nomedia").createNewFile();
        // Run after all writes, because writing a file into a folder changes the folder's date;
        // Movies (-20000) is newer than Camera (-40000), so under the default newest-first order
        // Movies comes first.
        setDates(mNow - 20000, movies, mNow - 40000, camera, mNow - 1000, hidden);
        Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.MAGENTA);
        // Only b.mp4 gets metadata and a frame; it is Movies' newest video (-20000 against a.mp4's
        // -30000), so the magenta check proves the thumbnail comes from the folder's first video
        // in sort order.
        ShadowMediaMetadataRetriever.addMetadata(newest.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(newest.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(newest.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame is keyed by path and by 1,000,000 microseconds, which is one second into the
        // 2000 ms video.
        ShadowMediaMetadataRetriever.addFrame(newest.getPath(), 1000000, frame);

        LocalVideoListActivity list = openAllVideos();
        RecyclerView rv = list.findViewById(R.id.rv_video_collection_list);
        assertEquals("[Movies: 2 Videos, Camera: 1 Video]", rows(rv).toString());
        // a folder's thumbnail is its first video's frame
        ImageView thumb = row(rv, 0).findViewById(R.id.iv_preview_video);
        // The thumbnail loads off the main thread, so this polls for up to 20 s; pixel (1,1) being
        // magenta tells the real frame apart from a placeholder.
        assertTrue(Waits.until(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(1, 1) == Color.MAGENTA, 20000));

        // the settings screen lets .nomedia folders in; a new video arrives; the user swipes
        Settings.setNoMediaFoldersPref(true);
        video(camera, "e.mp4", mNow - 40000);
        // Writing e.mp4 moved Camera's date, so it is set back; Private (-1000) is now the newest
        // folder and heads the list.
        setDates(mNow - 40000, camera);
        swipeToRefresh(list);
        assertEquals("[Private: 1 Video, Movies: 2 Videos, Camera: 2 Videos]", rows(rv).toString());
    }

    @Test
    public void listAsksForTheReadPermissionAndLoadsOnceItIsGranted() throws Exception {
        video(new File(mExt, "Movies"), "a.mp4", mNow);

        LocalVideoListActivity list = openAllVideos();
        RecyclerView rv = list.findViewById(R.id.rv_video_collection_list);
        assertEquals(PermissionUtility.READ_EXTERNALSTORAGE_PERMISSION_REQUEST_CODE,
                shadowOf(list).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, rv.getAdapter().getItemCount());

        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric shows no system permission dialog, so the user's answer is delivered by
        // calling the callback directly.
        list.onRequestPermissionsResult(PermissionUtility.READ_EXTERNALSTORAGE_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForScan(list);
        assertEquals("[Movies: 1 Video]", rows(rv).toString());
    }

    @Test
    public void sortMenuOrdersFoldersAndTheirVideosAndTheChoiceIsKept() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File a = new File(mExt, "Alpha");
        File b = new File(mExt, "beta");
        File c = new File(mExt, "Gamma");
        // The last argument is the video length in seconds; Alpha's three videos last 1, 3 and 2
        // seconds, while beta's and Gamma's each last 1 second.
        video(a, "x.mp4", mNow - 9000, 1);
        video(a, "y.mp4", mNow - 7000, 3);
        video(a, "Z.mp4", mNow - 8000, 2);
        video(b, "b.mp4", mNow - 1000, 1);
        video(c, "g1.mp4", mNow - 4000, 1);
        video(c, "g2.mp4", mNow - 5000, 1);
        setDates(mNow - 9000, a, mNow - 1000, b, mNow - 4000, c);

        LocalVideoListActivity list = openAllVideos();
        RecyclerView rv = list.findViewById(R.id.rv_video_collection_list);
        // nothing chosen yet: newest first
        assertEquals("[beta, Gamma, Alpha]", names(rv).toString());
        // Index 2 is Alpha, last under newest-first; its videos are y (-7000), Z (-8000), x
        // (-9000).
        assertEquals("[y.mp4, Z.mp4, x.mp4]", videos(rv, 2).toString());

        sortBy(list, R.id.action_arrange_name_desc);
        // Folder names compare without case (Gamma, beta, Alpha), but file names compare by
        // character code: 'y' (121) > 'x' (120) > 'Z' (90).
        assertEquals("[Gamma, beta, Alpha]", names(rv).toString());
        assertEquals("[y.mp4, x.mp4, Z.mp4]", videos(rv, 2).toString());
        sortBy(list, R.id.action_arrange_name);
        assertEquals("[Alpha, beta, Gamma]", names(rv).toString());
        assertEquals("[Z.mp4, x.mp4, y.mp4]", videos(rv, 0).toString());
        // beta has one 1-second video, Gamma two, and Alpha three totalling 6 seconds, so counting
        // videos and adding seconds give the same order.
        sortBy(list, R.id.action_arrange_len);
        assertEquals("[beta, Gamma, Alpha]", names(rv).toString());
        assertEquals("[x.mp4, Z.mp4, y.mp4]", videos(rv, 2).toString());
        sortBy(list, R.id.action_arrange_len_desc);
        assertEquals("[Alpha, Gamma, beta]", names(rv).toString());
        assertEquals("[y.mp4, Z.mp4, x.mp4]", videos(rv, 0).toString());
        // Oldest first: folders run Alpha (-9000), Gamma (-4000), beta (-1000), and Alpha's videos
        // run x (-9000), Z (-8000), y (-7000).
        sortBy(list, R.id.action_arrange_date);
        assertEquals("[Alpha, Gamma, beta]", names(rv).toString());
        assertEquals("[x.mp4, Z.mp4, y.mp4]", videos(rv, 0).toString());
        sortBy(list, R.id.action_arrange_date_desc);
        assertEquals("[beta, Gamma, Alpha]", names(rv).toString());

        // the choice outlives the process: a fresh settings cache reads it back
        Settings.clear();
        assertEquals(Settings.SORT_BY_DATE_DESC, Settings.getSortType());
        // The choice is stored under the key "Settings.SORT_TYPE" in the default preferences; -1
        // would mean nothing was stored.
        assertEquals(Settings.SORT_BY_DATE_DESC, StatusViewerApplication.getDefaultPref().getInt("Settings.SORT_TYPE", -1));
    }

    @Test
    public void folderPopupOpensPlaysAllAndDeletesAllAfterConfirming() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File movies = new File(mExt, "Movies");
        File first = video(movies, "b.mp4", mNow - 1000);
        File second = video(movies, "a.mp4", mNow - 2000);
        File other = video(new File(mExt, "Camera"), "c.mp4", mNow - 3000);
        // Movies is dated -1000 and Camera -3000, so Movies is row 0 for every popup call below.
        setDates(mNow - 1000, movies, mNow - 3000, other.getParentFile());

        LocalVideoListActivity list = openAllVideos();
        RecyclerView rv = list.findViewById(R.id.rv_video_collection_list);

        popup(row(rv, 0), R.id.action_open_directory);
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(LocalVideoFolderActivity.class.getName(), open.getComponent().getClassName());
        // The folder travels as a Serializable extra; reading it from a parcelled copy checks that
        // it survives the trip between screens.
        VideoCollectionData folder = (VideoCollectionData) parcelled(open).getSerializableExtra(StartActivityUtility.MEDIAL_FOLDER_EXTRA);
        assertEquals("Movies", folder.getVideoFolderName());
        assertEquals(2, folder.getVideoList().size());

        popup(row(rv, 0), R.id.action_play_all_videos);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Play-all starts at the folder's first video in the current order, b.mp4 (-1000), at
        // position 0, and records the folder as the current media item.
        assertEquals(first.getPath(), play.getStringExtra(StartActivityUtility.MEDIA_FOLDER_VIDEO_PATH));
        assertEquals(0, play.getIntExtra(StartActivityUtility.MEDIA_FOLDER_POSITION, -1));
        assertEquals("Movies", PhoneVideoResumeUtility.smCurMediaItem.getVideoFolderName());

        popup(row(rv, 0), R.id.action_delete_download);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.delete_all_videos_warning),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Only the confirm button deletes, and only the chosen folder's files; Camera's video
        // stays, and the list rescans down to one row.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertTrue(other.exists());
        assertEquals("[Camera: 1 Video]", rows(rv).toString());
    }

    @Test
    public void folderScreenPlaysShowsDetailsRenamesAndDeletesAndTheListFollows() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File movies = new File(mExt, "Movies");
        File a = video(movies, "a.mp4", mNow - 1000);
        File b = video(movies, "b.mp4", mNow - 2000);
        // No folder dates are set; with a single folder, only the file dates matter, and they give
        // the order a, b, c.
        File c = video(movies, "c.mp4", mNow - 3000);
        ShadowMediaMetadataRetriever.addMetadata(a.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(a.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(a.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");

        LocalVideoListActivity list = openAllVideos();
        RecyclerView folders = list.findViewById(R.id.rv_video_collection_list);
        LocalVideoFolderActivity folder = openFolder(list, folders);
        RecyclerView rv = folder.findViewById(R.id.rv_videos_in_folder);
        assertEquals("[a.mp4, b.mp4, c.mp4]", names(rv).toString());

        // play, and play from start, which forgets where the video stopped
        row(rv, 1).performClick();
        Intent play = shadowOf(folder).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(b.getPath(), play.getStringExtra(StartActivityUtility.MEDIA_FOLDER_VIDEO_PATH));
        assertEquals(1, play.getIntExtra(StartActivityUtility.MEDIA_FOLDER_POSITION, -1));
        // A resume point of 1500 ms is stored for position 1, so the play-from-start step has
        // something to forget.
        PhoneVideoResumeUtility.setMediaPosition(PhoneVideoResumeUtility.smCurMediaItem, 1, 1500);
        assertEquals(1500, PhoneVideoResumeUtility.getResumePos(PhoneVideoResumeUtility.smCurMediaItem.getVideoList(), 1));
        popup(row(rv, 1), R.id.action_play_from_start);
        play = shadowOf(folder).getNextStartedActivity();
        assertEquals(b.getPath(), play.getStringExtra(StartActivityUtility.MEDIA_FOLDER_VIDEO_PATH));
        // The stored 1500 is replaced by this marker, Long.MIN_VALUE + 1, and not by 0.
        assertEquals(-9223372036854775807L, PhoneVideoResumeUtility.getResumePos(PhoneVideoResumeUtility.smCurMediaItem.getVideoList(), 1));

        // information
        popup(row(rv, 0), R.id.action_information);
        Intent info = shadowOf(folder).getNextStartedActivity();
        LocalVideoDetailsActivity details = Robolectric.buildActivity(LocalVideoDetailsActivity.class, parcelled(info)).setup().get();
        assertEquals("a.mp4", text(details, R.id.txt_video_name));
        assertEquals(a.getPath(), text(details, R.id.txt_video_path));
        assertEquals(Formatter.formatFileSize(details, a.length()), text(details, R.id.txt_video_size));
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(mNow - 1000)), text(details, R.id.txt_video_date));
        // The 2000 ms duration shows as minutes:seconds, "0:02"; the resolution joins the width
        // and height metadata with an x.
        assertEquals("0:02", text(details, R.id.txt_video_duration));
        assertEquals("320x240", text(details, R.id.txt_video_resolution));
        // The video has no subtitle, so the subtitle row is hidden, not shown empty.
        assertEquals(View.GONE, details.findViewById(R.id.tr_video_subtitle).getVisibility());

        // rename: an empty name, a name in use, a name that cannot be made, then a good one
        rename(rv, 0, "");
        assertEquals(folder.getString(R.string.not_able_to_rename_file), ShadowToast.getTextOfLatestToast());
        // "b" clashes with b.mp4, since the extension is kept; "holiday" below becomes
        // holiday.mp4.
        rename(rv, 0, "b");
        assertEquals(folder.getString(R.string.this_filename_already_present), ShadowToast.getTextOfLatestToast());
        // The slashes point into folders that do not exist, so the rename fails and a.mp4 stays in
        // place.
        rename(rv, 0, "no/such/folder");
        assertEquals(folder.getString(R.string.error_in_renaming_file), ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists());
        rename(rv, 0, "holiday");
        assertEquals("File renamed to holiday", ShadowToast.getTextOfLatestToast());
        assertFalse(a.exists());
        assertTrue(new File(movies, "holiday.mp4").exists());
        // The renamed video keeps its row position rather than being sorted again.
        assertEquals("[holiday.mp4, b.mp4, c.mp4]", names(rv).toString());

        // delete, after the confirm dialog
        popup(row(rv, 2), R.id.action_delete_download);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(c.exists());
        assertEquals("[holiday.mp4, b.mp4]", names(rv).toString());

        // back in the folder list, which then opens the folder as it now is
        folder.finish();
        // The folder screen reports RESULT_OK on finishing; that result is handed back to the list
        // exactly as the list would receive it.
        Intent result = shadowOf(folder).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(folder).getResultCode());
        shadowOf(list).receiveResult(folder.getIntent(), Activity.RESULT_OK, parcelled(result));
        idle();
        assertEquals("[Movies: 2 Videos]", rows(folders).toString());
        // Reopening shows the files as they now are, not the folder data the list first passed.
        RecyclerView reopened = openFolder(list, folders).findViewById(R.id.rv_videos_in_folder);
        assertEquals("[holiday.mp4, b.mp4]", names(reopened).toString());
    }

    @Test
    public void scanGroupsVideosByTheirFolderAndSkipsBlacklistedFoldersOfTheCurrentStorage() throws Exception {
        video(new File(mExt, "Movies"), "a.mp4", mNow);
        video(new File(mExt, "Movies/Trips"), "t.mp4", mNow);
        video(new File(mExt, "Movies/Trips"), "notes.txt", mNow);
        video(new File(mExt, "Alarms"), "al.mp4", mNow);
        // Movies/Trips forms its own group named by its last path part; notes.txt is not counted,
        // and Alarms is skipped.
        assertEquals("[Movies: 1 Video, Trips: 1 Video]", scan().toString());

        // the storage root moves (another user, a remounted card): its folders are blacklisted too
        File root = Files.createTempDirectory("storage").toFile();
        // The scan then reads its blacklist against this new root: Notifications and Podcasts
        // under it are skipped, while Clips is listed.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        video(new File(root, "Notifications"), "n.mp4", mNow);
        video(new File(root, "Podcasts"), "p.mp4", mNow);
        video(new File(root, "Clips"), "c.mp4", mNow);
        assertTrue(scan().contains("Clips: 1 Video"));
        assertFalse(scan().toString().contains("Notifications"));
        assertFalse(scan().toString().contains("Podcasts"));
    }

    @Test
    public void scannedVideoSizeTextIsItsByteCount() throws Exception {
        File a = video(new File(mExt, "Movies"), "a.mp4", mNow);
        PhoneVideoFileData scanned = MediaUtility.getMediaFolders(mApp, null).get(0).getVideoList().get(0);
        // The text is the raw byte count plus " B", e.g. 700 bytes give "700 B", with no scaling
        // to kB.
        assertEquals(a.length() + " B", scanned.getSizeInStr());
    }

    private List<String> scan() {
        // Name order makes the rows predictable, so tests can compare whole lists.
        Settings.setSortBy(Settings.SORT_BY_NAME);
        List<String> rows = new ArrayList<>();
        for (VideoCollectionData folder : MediaUtility.getMediaFolders(mApp, null)) {
            // The count text is singular for one video ("1 Video") and plural otherwise ("2
            // Videos").
            rows.add(folder.getVideoFolderName() + ": " + folder.getNoOfVideosTxt(false));
        }
        return rows;
    }

    /** The More tab of the main screen, its "all local videos" row, and the screen it opens. */
    private LocalVideoListActivity openAllVideos() {
        MainBottomBarActivity main = Robolectric.buildActivity(MainBottomBarActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_more);
        // Runs the looper so the More tab's fragment is attached before its row is tapped.
        idle();
        main.findViewById(R.id.tr_all_local_videos).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalVideoListActivity.class.getName(), intent.getComponent().getClassName());
        // Built from a parcelled copy, so the screen gets its extras as a separately started
        // activity would.
        LocalVideoListActivity list = Robolectric.buildActivity(LocalVideoListActivity.class, parcelled(intent)).setup().get();
        waitForScan(list);
        return list;
    }

    private static void waitForScan(LocalVideoListActivity list) {
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeRefreshLayout);
        // The spinner stays on while a scan runs; polls up to 20 s for it to turn off, and the
        // test fails otherwise.
        assertTrue(Waits.until(() -> !swipe.isRefreshing(), 20000));
    }

    private static void swipeToRefresh(LocalVideoListActivity list) {
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout offers no public way to fire a refresh, so its private listener is
        // read and called.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        // The spinner is turned on first, as the gesture does, so waitForScan waits for the scan
        // to clear it.
        swipe.setRefreshing(true);
        listener.onRefresh();
        waitForScan(list);
    }

    private static void sortBy(LocalVideoListActivity list, int itemId) {
        MenuItem item = shadowOf(list).getOptionsMenu().findItem(itemId);
        assertNotNull("the sort menu offers " + list.getResources().getResourceEntryName(itemId), item);
        // A true result means the screen handled the item; a sort choice triggers a rescan, hence
        // the wait.
        assertTrue(list.onMenuItemSelected(0, item));
        waitForScan(list);
    }

    private LocalVideoFolderActivity openFolder(LocalVideoListActivity list, RecyclerView folders) {
        row(folders, 0).performClick();
        // Peeked, not taken, so the request stays queued for the later result delivery in the
        // folder test.
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(StartActivityUtility.REQUEST_CODE_FOLDER_VIDEO_ACTIVITY,
                shadowOf(list).peekNextStartedActivityForResult().requestCode);
        return Robolectric.buildActivity(LocalVideoFolderActivity.class, parcelled(intent)).setup().get();
    }

    private void rename(RecyclerView rv, int position, String name) {
        popup(row(rv, position), R.id.action_rename_video);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_rename_file_name);
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the rename and its toast take effect before the caller checks them.
        idle();
    }

    /** Taps a row's more button and the item of the popup menu it shows. */
    private void popup(View row, int itemId) {
        row.findViewById(R.id.iv_action_more_options).performClick();
        idle();
        // The popup's content is a ListView whose adapter items are the MenuItems, so items are
        // matched by id.
        ListView items = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // Fails the test naming the id when the popup does not offer that item.
        throw new AssertionError("no popup item " + itemId);
    }

    private static File video(File dir, String name, long lastModified) throws Exception {
        // Videos default to 2 seconds; only the sort test needs other lengths.
        return video(dir, name, lastModified, 2);
    }

    private static File video(File dir, String name, long lastModified, int seconds) throws Exception {
        return Mp4Files.write(dir, name, seconds, lastModified);
    }

    /** Folder dates, as pairs of date and folder, set once their files are written. */
    private static void setDates(Object... datesAndFolders) {
        // Arguments alternate date (Long) and folder (File) and must come in pairs; a wrong type
        // at either place throws ClassCastException.
        for (int i = 0; i < datesAndFolders.length; i += 2) {
            ((File) datesAndFolders[i + 1]).setLastModified((Long) datesAndFolders[i]);
        }
    }

    private static View row(RecyclerView rv, int position) {
        // Runs pending layout first; a row not yet bound has no view holder and this would throw.
        idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window's decor view, since the fields are looked up by id across the
        // screen.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Each folder row as "folder: count". */
    private static List<String> rows(RecyclerView rv) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Combines each row's name and count fields into entries such as "Movies: 2 Videos".
            rows.add(text(row(rv, i), R.id.txt_video_file_name) + ": " + text(row(rv, i), R.id.txt_no_of_video));
        }
        return rows;
    }

    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // The same id holds the folder name on the list screen and the file name on the folder
            // screen, so this serves both.
            names.add(text(row(rv, i), R.id.txt_video_file_name));
        }
        return names;
    }

    /** The videos of a folder row, in the order the folder screen gets them. */
    private static List<String> videos(RecyclerView rv, int position) {
        // Reads the adapter's private list, because a row shows only the folder, not the order of
        // its videos.
        List<VideoCollectionData> data = ReflectionHelpers.getField(rv.getAdapter(), "mMediaDirectoryList");
        List<String> names = new ArrayList<>();
        for (PhoneVideoFileData video : data.get(position).getVideoList()) {
            names.add(video.getName());
        }
        return names;
    }

    private static void idle() {
        // Runs everything queued on the main looper, so clicks, dialogs and adapter updates take
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An intent as another activity gets it: through a parcel, so its extras are copies. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; without it, createFromParcel would read past the
        // written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
