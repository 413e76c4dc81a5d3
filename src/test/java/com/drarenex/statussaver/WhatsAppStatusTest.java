/*
 * Robolectric tests that write small status images and silent videos into the emulated external
 * storage, start the bottom-bar main screen on a chosen tab, and drive the status grid, the saved
 * grid, the full-screen viewer and the media display screen with taps, long presses, pinches and
 * action-mode menu items. Each file gets a modified time, and that time decides the order the
 * grids are expected to show. Background loading is awaited with Waits.until before the test
 * checks adapter contents, view visibility, toasts, started intents and files on disk. Most
 * helpers idle the main looper after an input so that posted work runs before the next assertion.
 * Robolectric only records activities a screen starts, so the test builds each viewer from the
 * recorded intent and passes its result back with receiveResult.
 */
package com.drarenex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.drarenex.statussaver.adapters.StatusViewedRecyclerViewAdapter;
import com.drarenex.statussaver.config.DownloaderConfigInfo;
import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.fragment.MoreOptionsFragment;
import com.drarenex.statussaver.player.entity.StatusInfo;
import com.drarenex.statussaver.testutil.Waits;
import com.drarenex.statussaver.utils.PreferenceUtility;
import com.drarenex.statussaver.utils.StatusInfoCache;
import com.drarenex.statussaver.views.PinchIVVideoThumbView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The WhatsApp status jobs, run from the main screen over WhatsApp's folders made on the test's
 * external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsAppStatusTest {

    /**
     * The Robolectric application, used for permissions, the package manager and building intents.
     */
    private Application mApp;
    /**
     * Root of the emulated external storage; every fixture folder is created under it.
     */
    private File mExt;
    /**
     * Folder the app saves copies into. setUp points the app's constant at this path so saves land
     * in the current test's storage.
     */
    private File mSaved;

    /**
     * Runs before each test. Both storage permissions are granted so loading starts without a
     * prompt; tests that need a denial revoke read access afterwards.
     */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Read and write are both granted here; the rationale test and the media-display test deny
        // read again before their screens start.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mExt = Environment.getExternalStorageDirectory();
        // Statics outlive a test: the config cache, the save folder (fixed at class load to the
        // first test's storage), FileProvider's roots and the viewer's list cache.
        setStatic(DownloaderConfigInfo.class, "mConfigData", null);
        mSaved = new File(mExt, "Download/StatusDownloader/Whatsapp/Status");
        // setStatic can write final fields, so the constant now names this test's mSaved; without
        // it, saves would go to another test's storage and the existence checks on mSaved would
        // fail.
        setStatic(UserPreferedSettingsInfo.class, "DEFAULT_WHATS_APP_IMAGE", mSaved.getAbsolutePath());
        // FileProvider keeps its path roots per authority in this map; an empty map makes it build
        // them again from this test's storage, so the content URIs in the share tests resolve.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        StatusInfoCache.smAllWhatsappData = null;
    }

    /**
     * Runs after each test and clears the config cache again, so values loaded during this test
     * are not seen by whatever runs next.
     */
    @After
    public void tearDown() throws Exception {
        setStatic(DownloaderConfigInfo.class, "mConfigData", null);
    }

    @Test
    public void statusTabShowsStatusesOfWhatsAppAndBusinessNewestFirstWithSavedMarks() throws Exception {
        // One base time for all fixtures; the offsets give new.png (-1 s), biz.jpg (-20 s),
        // clip.mp4 (-30 s), old.jpg (-40 s), which is the newest-first order asserted below.
        long now = System.currentTimeMillis();
        // The legacy folder, the scoped folder under Android/media and the business package's
        // folder are all expected to be scanned.
        File legacy = new File(mExt, "WhatsApp/Media/.Statuses");
        File scoped = new File(mExt, "Android/media/com.whatsapp/WhatsApp/Media/.Statuses");
        File business = new File(mExt, "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses");
        image(legacy, "old.jpg", Color.RED, now - 40000);
        video(scoped, "clip.mp4", now - 30000);
        image(scoped, "new.png", Color.GREEN, now - 1000);
        image(business, "biz.jpg", Color.BLUE, now - 20000);
        // Newest file of all, but it sits in a plain images folder and not in a status folder, so
        // the grid must still hold only four items.
        image(new File(mExt, "WhatsApp/Media/WhatsApp Images"), "notastatus.jpg", Color.BLACK, now);
        // A copy with the same name in the saved folder is what gives old.jpg its saved mark.
        image(mSaved, "old.jpg", Color.RED, now - 40000);

        MainBottomBarActivity main = startMain(R.id.navigation_status);
        RecyclerView grid = main.findViewById(R.id.recycleView);
        StatusViewedRecyclerViewAdapter adapter = (StatusViewedRecyclerViewAdapter) grid.getAdapter();
        // Loading runs in the background, so the count is polled for up to 20 seconds.
        assertTrue(Waits.until(() -> adapter.getItemCount() == 4, 20000));
        // names() joins each item's mFileLocation, so the string checks both which files were
        // found and their order.
        assertEquals("[new.png, biz.jpg, clip.mp4, old.jpg]", names(adapter.getAllStatus()));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llSavedStatusNoData).getVisibility());
        // thumbnails of the images load; only the saved one carries the saved mark
        assertTrue(Waits.until(() -> drawn(grid, 0) && drawn(grid, 1), 20000));
        // Row 0 is new.png, which has no copy in mSaved.
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.img_is_downloded_status).getVisibility());
        // Row 2 is clip.mp4, the only video, so only it shows the video indicator.
        assertEquals(View.VISIBLE, row(grid, 2).findViewById(R.id.video_status_indicator).getVisibility());
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.video_status_indicator).getVisibility());
        // Row 3 may not be bound yet; scrolling and idling make a holder exist before row()
        // asserts on it.
        grid.scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        // old.jpg at row 3 is marked because a file of the same name exists in mSaved.
        assertEquals(View.VISIBLE, row(grid, 3).findViewById(R.id.img_is_downloded_status).getVisibility());
    }

    @Test
    public void statusTabEmptyStateOpensWhatsAppBusinessOrSaysNoAppAndOffersTheWeb() throws Exception {
        // Stores the players_supported JSON that enables the web search panel checked further
        // down; setUp cleared the config cache, so this value is read.
        StatusViewerApplication.storeInDefaultPref("players_supported", "{\"stfweb\":1}");
        MainBottomBarActivity main = startMain(R.id.navigation_status);
        assertTrue(Waits.until(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE, 20000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llSavedStatusNoData).getVisibility());

        // No app is installed yet, so the button shows the no-app toast and starts nothing.
        main.findViewById(R.id.btn_open_whatsapp).performClick();
        assertEquals("Sorry, No app found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Registers a launcher entry (MAIN action, LAUNCHER category, package set) for the
        // business package; with only that package resolvable, the same button now starts it.
        installApp("com.whatsapp.w4b", Intent.CATEGORY_LAUNCHER, Intent.ACTION_MAIN);
        main.findViewById(R.id.btn_open_whatsapp).performClick();
        assertEquals("com.whatsapp.w4b", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        // The web panel shown because of the stored preference; its button starts
        // WebBrowserActivity for a result.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_search_download_net).getVisibility());
        main.findViewById(R.id.btn_status).performClick();
        assertEquals(WebBrowserActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void statusTabSettlesOnItsEmptyViewWhenTheRationaleIsAnsweredNo() throws Exception {
        // Undoes setUp's grant so the screen has to ask for read access.
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With a rationale requested, the screen shows an explanation dialog before asking.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        MainBottomBarActivity main = startMain(R.id.navigation_status);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Waits.until(() -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE, 20000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.llSavedStatusNoData).getVisibility());
    }

    @Test
    public void longPressStartsSelectionThatSavesToTheSavedFolderAndSelectsAll() throws Exception {
        long now = System.currentTimeMillis();
        File statuses = new File(mExt, "Android/media/com.whatsapp/WhatsApp/Media/.Statuses");
        // Newest first gives row 0 = c.png, row 1 = b.mp4, row 2 = a.jpg.
        image(statuses, "a.jpg", Color.RED, now - 3000);
        video(statuses, "b.mp4", now - 2000);
        image(statuses, "c.png", Color.GREEN, now - 1000);
        MainBottomBarActivity main = startMain(R.id.navigation_status);
        RecyclerView grid = main.findViewById(R.id.recycleView);
        assertTrue(Waits.until(() -> grid.getAdapter().getItemCount() == 3, 20000));

        // A long press on c.png starts an action mode whose title is the selected count.
        longPress(grid, 0);
        ActionMode mode = actionMode(main);
        assertEquals("1", mode.getTitle().toString());
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.selection_overlay_layout).getVisibility());
        // The delete item is hidden on the status tab.
        assertFalse(mode.getMenu().findItem(R.id.status_delete).isVisible());
        // Once selecting, a tap toggles selection instead of opening the viewer, so the count
        // becomes 2 and no activity is started.
        tap(grid, 1);
        assertEquals("2", mode.getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Saves only the two selected files; a.jpg stays unsaved.
        clickAction(main, R.id.status_download);
        assertTrue(new File(mSaved, "c.png").length() > 0);
        assertTrue(new File(mSaved, "b.mp4").exists());
        assertFalse(new File(mSaved, "a.jpg").exists());
        assertEquals("Saved 2 statuses to gallery, View saved status in 'Saved Tab'", ShadowToast.getTextOfLatestToast());
        // The saved file is handed to the media scanner so it appears in the gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(mSaved, "c.png").getAbsolutePath()));
        // Saving ends the action mode.
        assertNull(actionMode(main));
        shadowOf(Looper.getMainLooper()).idle();
        // After the refresh, c.png at row 0 carries the saved mark and a.jpg at row 2 does not,
        // and the selection overlay is cleared.
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.img_is_downloded_status).getVisibility());
        assertEquals(View.GONE, row(grid, 2).findViewById(R.id.img_is_downloded_status).getVisibility());
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.selection_overlay_layout).getVisibility());

        // The floating button starts selection with every item selected, here 3.
        main.findViewById(R.id.fab).performClick();
        assertEquals("3", actionMode(main).getTitle().toString());
        // Two taps deselect rows 0 and 1, and select-all brings the count back to 3.
        tap(grid, 0);
        tap(grid, 1);
        clickAction(main, R.id.status_select_all);
        assertEquals("3", actionMode(main).getTitle().toString());
    }

    @Test
    public void shareSendsTheSelectedFilesToTheAppPickedInTheShareDialog() throws Exception {
        long now = System.currentTimeMillis();
        File statuses = new File(mExt, "WhatsApp/Media/.Statuses");
        // b.jpg is newer, so row 0 = b.jpg and row 1 = a.jpg.
        image(statuses, "a.jpg", Color.RED, now - 2000);
        image(statuses, "b.jpg", Color.BLUE, now - 1000);
        installApp("com.example.chat", null, Intent.ACTION_SEND_MULTIPLE);
        MainBottomBarActivity main = startMain(R.id.navigation_status);
        RecyclerView grid = main.findViewById(R.id.recycleView);
        assertTrue(Waits.until(() -> grid.getAdapter().getItemCount() == 2, 20000));
        longPress(grid, 0);
        tap(grid, 1);

        clickAction(main, R.id.status_share);
        // The row label matches the one installApp gave the fake app.
        Intent sent = pickShareTarget(main, "Chat com.example.chat");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.example.chat", sent.getComponent().getPackageName());
        // The read-grant flag lets the receiving app open the content URIs.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Content scheme shows the files go out through FileProvider and not as file URIs.
        assertEquals("content", uris.get(0).getScheme());
        // The list itself is the failure message, so a failing run shows what was sent.
        assertTrue(uris.toString(), uris.toString().contains("b.jpg") && uris.toString().contains("a.jpg"));
    }

    @Test
    public void savedTabOnAFirstRunWithoutTheSavedFolderShowsItsEmptyState() throws Exception {
        // mSaved is never created in this test, so the saved tab has no folder to read.
        MainBottomBarActivity main = startMain(R.id.navigation_saved);
        assertTrue(Waits.until(() -> main.findViewById(R.id.llSavedStatusNoData).getVisibility() == View.VISIBLE, 20000));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        // The empty view's button switches the bottom bar to the status tab, whose empty view has
        // the open-app button.
        main.findViewById(R.id.btn_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_status,
                ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertNotNull(main.findViewById(R.id.btn_open_whatsapp));
    }

    @Test
    public void savedTabListsSavedStatusesSharesAndDeletesTheSavedCopiesAfterConfirm() throws Exception {
        long now = System.currentTimeMillis();
        File statuses = new File(mExt, "WhatsApp/Media/.Statuses");
        // The original in the status folder must survive deleting its saved copy.
        File original = image(statuses, "a.jpg", Color.RED, now - 5000);
        // Saved copies: a.jpg (-1 s), c.mp4 (-2 s), b.png (-3 s) give the order [a.jpg, c.mp4,
        // b.png]; the original's time plays no part on this tab.
        image(mSaved, "a.jpg", Color.RED, now - 1000);
        image(mSaved, "b.png", Color.GREEN, now - 3000);
        video(mSaved, "c.mp4", now - 2000);
        installApp("com.example.chat", null, Intent.ACTION_SEND_MULTIPLE);
        MainBottomBarActivity main = startMain(R.id.navigation_saved);
        RecyclerView grid = main.findViewById(R.id.recycleView);
        StatusViewedRecyclerViewAdapter adapter = (StatusViewedRecyclerViewAdapter) grid.getAdapter();
        assertTrue(Waits.until(() -> adapter.getItemCount() == 3, 20000));
        assertEquals("[a.jpg, c.mp4, b.png]", names(adapter.getAllStatus()));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());

        // Selects rows 0 and 1, which are a.jpg and c.mp4.
        longPress(grid, 0);
        tap(grid, 1);
        // Saving is hidden on the saved tab, since these files are already saved.
        assertFalse(actionMode(main).getMenu().findItem(R.id.status_download).isVisible());
        clickAction(main, R.id.status_share);
        Intent sent = pickShareTarget(main, "Chat com.example.chat");
        assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        clickAction(main, R.id.status_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is two string resources around the count, here 2.
        assertEquals(main.getString(R.string.delete_status_part1) + " 2 " + main.getString(R.string.delete_status_part2),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two selected saved copies go; b.png and the original remain.
        assertFalse(new File(mSaved, "a.jpg").exists());
        assertFalse(new File(mSaved, "c.mp4").exists());
        assertTrue(new File(mSaved, "b.png").exists());
        assertTrue(original.exists());
        assertEquals("[b.png]", names(adapter.getAllStatus()));
        assertNull(actionMode(main));

        // the status tab drops the saved mark of the deleted copy
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_status);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView statusGrid = main.findViewById(R.id.recycleView);
        // Row 0 of the status tab is a.jpg, whose saved copy was just deleted.
        assertEquals(View.GONE, row(statusGrid, 0).findViewById(R.id.img_is_downloded_status).getVisibility());
    }

    @Test
    public void viewerPagesPlaysVideoZoomsImageSavesMutesAndTheTabsShowTheChange() throws Exception {
        long now = System.currentTimeMillis();
        File statuses = new File(mExt, "WhatsApp/Media/.Statuses");
        // Newest first gives row 0 = v.mp4, row 1 = i.png, row 2 = j.jpg.
        video(statuses, "v.mp4", now - 1000);
        image(statuses, "i.png", Color.GREEN, now - 2000);
        image(statuses, "j.jpg", Color.BLUE, now - 3000);
        MainBottomBarActivity main = startMain(R.id.navigation_status);
        RecyclerView grid = main.findViewById(R.id.recycleView);
        assertTrue(Waits.until(() -> grid.getAdapter().getItemCount() == 3, 20000));

        // Tapping row 1 starts the viewer for a result; Robolectric only records it.
        row(grid, 1).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1010, open.requestCode);
        // The viewer is built from the recorded intent, since the framework does not launch it
        // here.
        StatusViewerActivity viewer = Robolectric.buildActivity(StatusViewerActivity.class, open.intent).setup().get();
        ViewPager2 pager = viewer.findViewById(R.id.status_viewer_pager);
        // The viewer opens on the tapped position.
        assertEquals(1, pager.getCurrentItem());
        // The mute button shows only on video pages.
        assertEquals(View.GONE, viewer.findViewById(R.id.img_mute_btn).getVisibility());
        // page() finds a page by a tag equal to its position.
        PinchIVVideoThumbView image = page(pager, 1).findViewById(R.id.img_status_image);
        assertTrue(Waits.until(() -> image.getDrawable() != null, 20000));
        assertEquals("i.png", new File(image.getBitMapUrl()).getName());

        // A pinch zooms the image; back while zoomed must reset the zoom and keep the viewer open.
        pinch(image);
        assertTrue(image.isInZoomState());
        viewer.onBackPressed();
        // Half a second of looper time lets the posted zoom reset run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(viewer.isFinishing());
        assertFalse(image.isInZoomState());

        // Saving from the viewer writes the file and swaps the save button for the delete button.
        viewer.findViewById(R.id.img_download_status_btn).performClick();
        assertTrue(new File(mSaved, "i.png").length() > 0);
        assertEquals(main.getString(R.string.status_saved_to_gallery), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.img_delete_status_btn).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.img_download_status_btn).getVisibility());

        // Switches to the video page without smooth scrolling, so the change is immediate.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.img_mute_btn).getVisibility());
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) page(pager, 0).findViewById(R.id.status_player_view)).getPlayer();
        assertTrue(player.getPlayWhenReady());
        // The player's current item is the file URI of v.mp4.
        assertEquals(Uri.fromFile(new File(statuses, "v.mp4")), player.getCurrentMediaItem().playbackProperties.uri);
        // untilPlayed drives the clock until the position has moved past 0.
        assertTrue(untilPlayed(player));
        // Muting sets the volume to 0, stores the setting and swaps the icon.
        viewer.findViewById(R.id.img_mute_btn).performClick();
        assertEquals(0f, player.getVolume(), 0f);
        assertTrue(PreferenceUtility.isVideoStatusMute());
        assertEquals(R.drawable.ic_volume_off, shadowOf(((ImageView) viewer.findViewById(R.id.img_mute_btn)).getDrawable()).getCreatedFromResId());

        // The back button finishes with RESULT_OK and the statusinfochanged extra, which tells the
        // main screen to refresh.
        viewer.findViewById(R.id.img_back_button).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        assertTrue(result.getBooleanExtra("statusinfochanged", false));
        // The result is handed back by hand, since Robolectric does not deliver it.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, result);
        // i.png at row 1 now carries the saved mark.
        assertTrue(Waits.until(() -> row(grid, 1).findViewById(R.id.img_is_downloded_status).getVisibility() == View.VISIBLE, 20000));
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_saved);
        shadowOf(Looper.getMainLooper()).idle();
        // The saved tab lists the one file saved from the viewer.
        assertEquals("[i.png]", names(((StatusViewedRecyclerViewAdapter) ((RecyclerView) main.findViewById(R.id.recycleView)).getAdapter()).getAllStatus()));
    }

    @Test
    public void viewerDeleteRemovesTheSavedCopyAndKeepsWhatsAppsOriginal() throws Exception {
        long now = System.currentTimeMillis();
        File original = image(new File(mExt, "WhatsApp/Media/.Statuses"), "a.jpg", Color.RED, now - 5000);
        image(mSaved, "a.jpg", Color.RED, now - 1000);
        MainBottomBarActivity main = startMain(R.id.navigation_status);
        RecyclerView grid = main.findViewById(R.id.recycleView);
        assertTrue(Waits.until(() -> grid.getAdapter().getItemCount() == 1, 20000));

        // status tab: the page stays and offers saving again
        StatusViewerActivity viewer = openViewer(main, grid, 0);
        // On the status tab, deleting removes only the saved copy.
        confirmDelete(viewer);
        assertFalse(new File(mSaved, "a.jpg").exists());
        assertTrue(original.exists());
        // The page stays, and the save button shows again.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.img_download_status_btn).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.txt_status_not_found).getVisibility());

        // saved tab: the page goes
        image(mSaved, "a.jpg", Color.RED, now - 1000);
        // A second main screen on the saved tab; mSaved holds the copy written just above.
        main = startMain(R.id.navigation_saved);
        RecyclerView savedGrid = main.findViewById(R.id.recycleView);
        assertTrue(Waits.until(() -> savedGrid.getAdapter().getItemCount() == 1, 20000));
        viewer = openViewer(main, savedGrid, 0);
        confirmDelete(viewer);
        assertFalse(new File(mSaved, "a.jpg").exists());
        assertTrue(original.exists());
        // On the saved tab the deleted item has no file left, so the page shows its not-found
        // text.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.txt_status_not_found).getVisibility());
    }

    @Test
    public void moreTabWhatsAppImagesAsksForReadPermissionShowsTheGridAndDeletesTheOriginalInTheViewer() throws Exception {
        long now = System.currentTimeMillis();
        // Newest first gives y.png then x.jpg.
        File images = new File(mExt, "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images");
        image(images, "x.jpg", Color.RED, now - 2000);
        File newest = image(images, "y.png", Color.GREEN, now - 1000);
        MainBottomBarActivity main = startMain(R.id.navigation_more);
        // The floating selection button is hidden on the More tab.
        assertFalse(main.findViewById(R.id.fab).isShown());
        main.findViewById(R.id.tr_whats_app_images).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WhatsAppMediaDisplayActivity.class.getName(), open.getComponent().getClassName());

        // Read access is removed before the screen is built, so it has to request it.
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        WhatsAppMediaDisplayActivity media = Robolectric.buildActivity(WhatsAppMediaDisplayActivity.class, open).setup().get();
        assertEquals(main.getString(R.string.whatsapp_images), media.getSupportActionBar().getTitle().toString());
        // Robolectric records the request without answering it; the test replays a granted result.
        ShadowActivity.PermissionsRequest request = shadowOf(media).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is set before the callback so the shadow's state matches the granted result
        // passed in.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        media.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView grid = media.findViewById(R.id.recycle_view_whats_app_media);
        StatusViewedRecyclerViewAdapter adapter = (StatusViewedRecyclerViewAdapter) grid.getAdapter();
        assertTrue(Waits.until(() -> adapter.getItemCount() == 2, 20000));
        assertEquals("[y.png, x.jpg]", names(adapter.getAllStatus()));
        assertTrue(Waits.until(() -> drawn(grid, 0), 20000));

        // Opens y.png in the viewer; the deletion below removes the file itself, since no saved
        // copy is involved.
        row(grid, 0).performClick();
        ShadowActivity.IntentForResult viewerIntent = shadowOf(media).getNextStartedActivityForResult();
        StatusViewerActivity viewer = Robolectric.buildActivity(StatusViewerActivity.class, viewerIntent.intent).setup().get();
        confirmDelete(viewer);
        assertFalse(newest.exists());
        viewer.onBackPressed();
        // Passing the viewer's result back makes the media screen reload, leaving one item.
        shadowOf(media).receiveResult(viewerIntent.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        assertTrue(Waits.until(() -> adapter.getItemCount() == 1, 20000));
    }

    @Test
    public void whatsAppVideoWithoutItsFolderSaysNoVideoFound() throws Exception {
        WhatsAppMediaDisplayActivity media = Robolectric.buildActivity(WhatsAppMediaDisplayActivity.class,
                new Intent(mApp, WhatsAppMediaDisplayActivity.class).putExtra("typeofmedia", "WhatsApp Video")).setup().get();
        TextView message = media.findViewById(R.id.txt_no_whatsapp_media);
        // Waits until the screen has finished looking and shows its no-videos message.
        assertTrue(Waits.until(() -> message.getVisibility() == View.VISIBLE, 20000));
        assertEquals(media.getString(R.string.no_whatsapp_videos_found), message.getText().toString());
        assertEquals(View.GONE, media.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void viewerShareWithNoAppSaysSorryAndOffersBluetoothWhenOnlyItIsInstalled() throws Exception {
        // A single status, so the viewer opens on it at position 0.
        image(new File(mExt, "WhatsApp/Media/.Statuses"), "a.jpg", Color.RED, System.currentTimeMillis());
        MainBottomBarActivity main = startMain(R.id.navigation_status);
        RecyclerView grid = main.findViewById(R.id.recycleView);
        assertTrue(Waits.until(() -> grid.getAdapter().getItemCount() == 1, 20000));
        StatusViewerActivity viewer = openViewer(main, grid, 0);

        // With no app able to receive the share, the sorry toast shows and the last alert dialog,
        // the loading one, is closed.
        viewer.findViewById(R.id.img_share_status_btn).performClick();
        String sorry = viewer.getString(R.string.sorry_no_external_app_found_to_share);
        assertTrue(Waits.until(() -> sorry.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Only a package named com.android.bluetooth is installed, with no resolve info.
        PackageInfo bluetooth = new PackageInfo();
        bluetooth.packageName = "com.android.bluetooth";
        shadowOf(mApp.getPackageManager()).installPackage(bluetooth);
        viewer.findViewById(R.id.img_share_status_btn).performClick();
        // The app still offers a Bluetooth row for that package and starts its OPP launcher
        // activity with one stream.
        Intent sent = pickShareTarget(viewer, "Bluetooth");
        assertEquals("com.android.bluetooth.opp.BluetoothOppLauncherActivity", sent.getComponent().getClassName());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(1, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void savingStatusesThatWhatsAppHasDeletedSavesTheOtherSelectedOnes() throws Exception {
        long now = System.currentTimeMillis();
        File statuses = new File(mExt, "WhatsApp/Media/.Statuses");
        // a.jpg is newer, so it is row 0 and the page the viewer opens on.
        File gone = image(statuses, "a.jpg", Color.RED, now - 1000);
        image(statuses, "b.jpg", Color.BLUE, now - 2000);
        MainBottomBarActivity main = startMain(R.id.navigation_status);
        RecyclerView grid = main.findViewById(R.id.recycleView);
        assertTrue(Waits.until(() -> grid.getAdapter().getItemCount() == 2, 20000));
        StatusViewerActivity viewer = openViewer(main, grid, 0);
        // Removed after the viewer has its item, so the save finds the source missing.
        gone.delete();
        viewer.findViewById(R.id.img_download_status_btn).performClick();
        // The save button stays, showing that nothing was saved.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.img_download_status_btn).getVisibility());

        // Selects both rows in the grid; saving skips the missing a.jpg, saves b.jpg and still
        // ends selection.
        longPress(grid, 0);
        tap(grid, 1);
        clickAction(main, R.id.status_download);
        assertFalse(new File(mSaved, "a.jpg").exists());
        assertTrue(new File(mSaved, "b.jpg").length() > 0);
        assertNull(actionMode(main));
    }

    @Test
    public void statusTabKeptOnTheBackStackWithoutItsViewSavesItsStateAgain() throws Exception {
        ActivityController<MainBottomBarActivity> controller = Robolectric.buildActivity(MainBottomBarActivity.class,
                new Intent(mApp, MainBottomBarActivity.class).putExtra(MainBottomBarActivity.INT_EXTRA_CUR_TAB, R.id.navigation_status)).setup();
        // Replacing the tab with a back-stack entry keeps the status fragment but destroys its
        // view.
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_main_fragment_container, new MoreOptionsFragment()).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating saves and restores state once while the fragment has no view.
        controller.recreate();
        // Saving state again must not throw; the test fails only through an exception.
        controller.pause().stop().saveInstanceState(new Bundle());
    }

    @Test
    public void viewerImagePageReboundToACachedImageKeepsItWhenAnEarlierLoadEnds() throws Exception {
        long now = System.currentTimeMillis();
        File statuses = new File(mExt, "WhatsApp/Media/.Statuses");
        // a.png is newer, so it is row 0 and the viewer's first page.
        image(statuses, "a.png", Color.GREEN, now - 1000);
        image(statuses, "b.png", Color.BLUE, now - 2000);
        MainBottomBarActivity main = startMain(R.id.navigation_status);
        RecyclerView grid = main.findViewById(R.id.recycleView);
        assertTrue(Waits.until(() -> grid.getAdapter().getItemCount() == 2, 20000));
        ViewPager2 pager = openViewer(main, grid, 0).findViewById(R.id.status_viewer_pager);
        PinchIVVideoThumbView first = page(pager, 0).findViewById(R.id.img_status_image);
        assertTrue(Waits.until(() -> first.getDrawable() != null, 20000));

        // a recycled page starts loading b, then is bound to a, whose bitmap is cached
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) pager.getAdapter();
        // A fresh holder is made on the pager's inner RecyclerView, its first child; view type 2
        // is passed as given.
        RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) pager.getChildAt(0), 2);
        // Binding to b and then at once to a leaves b's load still pending; when it ends it must
        // not replace a's cached bitmap.
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 0);
        View progress = holder.itemView.findViewById(R.id.status_image_progress);
        // Once the progress view hides, the holder must show the very bitmap object of the first
        // page.
        assertTrue(Waits.until(() -> progress.getVisibility() == View.GONE, 20000));
        assertEquals(((BitmapDrawable) first.getDrawable()).getBitmap(),
                ((BitmapDrawable) ((ImageView) holder.itemView.findViewById(R.id.img_status_image)).getDrawable()).getBitmap());
    }

    @Test
    public void deletingASavedImageLetsTheVideoThatMovesIntoItsPagePlay() throws Exception {
        long now = System.currentTimeMillis();
        // Saved a.jpg (-1 s) is row 0 and v.mp4 (-2 s) is row 1.
        image(mSaved, "a.jpg", Color.RED, now - 1000);
        video(mSaved, "v.mp4", now - 2000);
        MainBottomBarActivity main = startMain(R.id.navigation_saved);
        RecyclerView grid = main.findViewById(R.id.recycleView);
        assertTrue(Waits.until(() -> grid.getAdapter().getItemCount() == 2, 20000));
        // The viewer opens on the video.
        StatusViewerActivity viewer = openViewer(main, grid, 1);
        ViewPager2 pager = viewer.findViewById(R.id.status_viewer_pager);
        // Visiting page 1 and then page 0 makes both pages exist before the delete.
        page(pager, 1);
        pager.setCurrentItem(0, false);
        page(pager, 0);
        // Deleting a.jpg on page 0 moves v.mp4 into position 0.
        confirmDelete(viewer);
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) page(pager, 0).findViewById(R.id.status_player_view)).getPlayer();
        // The page now at position 0 holds the video's player, and it must be set to play.
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void closingTheViewerOnAnImageReleasesTheVideoPlayersOfOtherPages() throws Exception {
        long now = System.currentTimeMillis();
        File statuses = new File(mExt, "WhatsApp/Media/.Statuses");
        video(statuses, "v.mp4", now - 1000);
        image(statuses, "i.png", Color.GREEN, now - 2000);
        MainBottomBarActivity main = startMain(R.id.navigation_status);
        RecyclerView grid = main.findViewById(R.id.recycleView);
        assertTrue(Waits.until(() -> grid.getAdapter().getItemCount() == 2, 20000));
        // v.mp4 is newer, so row 0 opens the viewer on the video.
        row(grid, 0).performClick();
        ActivityController<StatusViewerActivity> viewer = Robolectric.buildActivity(StatusViewerActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        ViewPager2 pager = viewer.get().findViewById(R.id.status_viewer_pager);
        // The player is kept from the video page before leaving it.
        Player player = ((PlayerView) page(pager, 0).findViewById(R.id.status_player_view)).getPlayer();
        // The viewer is closed while an image page is current.
        pager.setCurrentItem(1, false);
        page(pager, 1);
        viewer.pause().stop().destroy();
        // Idle state shows the other page's player was stopped when the viewer went away.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    // helpers

    private MainBottomBarActivity startMain(int tab) {
        // INT_EXTRA_CUR_TAB selects the starting tab.
        Intent intent = new Intent(mApp, MainBottomBarActivity.class)
                .putExtra(MainBottomBarActivity.INT_EXTRA_CUR_TAB, tab);
        // setup() takes the activity through create, start, resume and visible; idling then runs
        // work those steps posted.
        MainBottomBarActivity main = Robolectric.buildActivity(MainBottomBarActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void installApp(String pkg, String category, String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        // pickShareTarget matches rows by this label.
        info.nonLocalizedLabel = "Chat " + pkg;
        // An icon is set because pickShareTarget asserts every row has an icon drawable.
        info.icon = android.R.drawable.ic_menu_send;
        Intent intent = new Intent(action);
        if (category != null) {
            intent.addCategory(category).setPackage(pkg);
        } else {
            intent.setType("*/*");
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Waits for the "Share with" dialog, checks each row has a name and an icon, taps one. */
    private static Intent pickShareTarget(Activity activity, String name) {
        // the progress dialog "Loading shareable apps" comes first
        assertTrue(Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000));
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share with", shadowOf(dialog).getTitle().toString());
        RecyclerView list = dialog.findViewById(R.id.recycle_view_share_supported_app_list);
        // The dialog's list is measured and laid out by hand at 600 px wide and at most 2000 px
        // high so its rows exist as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, list.getMeasuredHeight());
        View picked = null;
        // Every row must have an icon; the last row whose name matches is picked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            assertNotNull(((ImageView) child.findViewById(R.id.img_share_app_icon)).getDrawable());
            if (name.equals(((TextView) child.findViewById(R.id.txt_share_app_name)).getText().toString())) {
                picked = child;
            }
        }
        // The name is the failure message, so a missing target is named.
        assertNotNull(name, picked);
        picked.performClick();
        // Picking a target closes the dialog, and the started intent is returned.
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads the AppCompat delegate's private mActionMode by reflection; it is null when no action
     * mode is active, which the tests use to check that selection ended.
     */
    private static ActionMode actionMode(AppCompatActivity activity) throws Exception {
        Field field = activity.getDelegate().getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity.getDelegate());
    }

    private static void clickAction(AppCompatActivity activity, int itemId) throws Exception {
        // Asserts the item is visible, then fires it as a menu tap would and idles so its work
        // runs.
        MenuBuilder menu = (MenuBuilder) actionMode(activity).getMenu();
        assertTrue(menu.findItem(itemId).isVisible());
        menu.performItemAction(menu.findItem(itemId), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds 100 ms longer than the long-press timeout so the long-press callback fires.
     */
    private static void longPress(RecyclerView grid, int position) {
        touch(grid, position, ViewConfiguration.getLongPressTimeout() + 100);
    }

    /**
     * A 50 ms hold, well under the long-press timeout, so the gesture counts as a tap.
     */
    private static void tap(RecyclerView grid, int position) {
        touch(grid, position, 50);
    }

    /**
     * The touch point is the row's centre; getLeft and getTop are relative to the grid, which is
     * where the events go.
     */
    private static void touch(RecyclerView grid, int position, long holdMillis) {
        View child = row(grid, position);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper during the hold lets the long-press callback run when the hold
        // exceeds the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        // The up event's time is read after the hold, so its time matches how long the finger
        // stayed down.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View page(ViewPager2 pager, int position) {
        // 50 ms of looper time lets the pager lay out its pages before the lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Relies on each page being tagged with its position; the int is boxed, and
        // findViewWithTag compares with equals.
        View page = pager.findViewWithTag(position);
        assertNotNull("page " + position, page);
        return page;
    }

    /** Runs the clock until the player has played some of its file. */
    private static boolean untilPlayed(Player player) {
        // The limit is 20 seconds of wall time, since playback also needs real threads to run.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (player.isPlaying() && player.getCurrentPosition() > 0) {
                return true;
            }
            // Each round advances the looper 20 ms and sleeps 10 ms so the player's threads can
            // work; an interrupt gives up with false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Two fingers move apart over the view. */
    private static void pinch(View view) {
        // The pinch centre, in the view's own coordinates.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // One finger at the centre first, since half is 0.
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_DOWN, 1, cx, cy, 0));
        // The second pointer's index, 1, is shifted into the action, and the fingers start 20 px
        // each side of the centre on both axes.
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 20));
        // Ten moves raise half from 30 to 120, so the fingers spread from about 57 px apart
        // (2·20·√2) to about 339 px (2·120·√2).
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, 2, cx, cy, 20 + step * 10));
        }
        // Pointer 1 lifts, then the last finger lifts at the centre.
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 120));
        view.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_UP, 1, cx, cy, 0));
    }

    /**
     * Pointer 0 sits at (cx − half, cy − half) and every other pointer at (cx + half, cy + half);
     * with half = 20 the pair is 20 px up-left and down-right of the centre.
     */
    private static MotionEvent twoFingers(long down, int action, int count, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -half : half);
            coords[i].y = cy + (i == 0 ? -half : half);
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // All events share the down time. Meta and button state are 0, precision is 1, device and
        // edge flags are 0, and the source is the touchscreen so gesture detectors accept them.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Taps delete, checks the dialog's message, confirms, and idles so the deletion and refresh
     * run.
     */
    private static void confirmDelete(Activity viewer) {
        viewer.findViewById(R.id.img_delete_status_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.delete_status_msg),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView grid, int position) {
        // a frame passes, so rows changed by notifyDataSetChanged are laid out again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Holders exist only for bound rows, so a row off screen must be scrolled to first.
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** Taps a row of the grid and opens the viewer the main screen started for it. */
    private static StatusViewerActivity openViewer(MainBottomBarActivity main, RecyclerView grid, int position) {
        // Takes the recorded start, so each call uses the next activity the main screen started.
        row(grid, position).performClick();
        return Robolectric.buildActivity(StatusViewerActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Unlike row(), returns false instead of failing when the row is not bound yet, so it can be
     * polled.
     */
    private static boolean drawn(RecyclerView grid, int position) {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        return holder != null
                && ((ImageView) holder.itemView.findViewById(R.id.img_view_status_file)).getDrawable() != null;
    }

    /**
     * Item names in list order, rendered by ArrayList.toString, e.g. "[a.jpg, b.png]".
     */
    private static String names(ArrayList<StatusInfo> list) {
        ArrayList<String> names = new ArrayList<>();
        for (StatusInfo info : list) {
            names.add(info.mFileLocation);
        }
        return names.toString();
    }

    private static File image(File dir, String name, int color, long modified) throws Exception {
        // mkdirs creates any missing parents and does nothing when the folder exists.
        dir.mkdirs();
        File file = new File(dir, name);
        // An 8×6 bitmap filled with one colour; the file is PNG when the name ends in .png and
        // JPEG at quality 90 otherwise.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Set after writing, because writing stamps the current time; this time drives the sort
        // order.
        file.setLastModified(modified);
        return file;
    }

    private static File video(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // a second of silent 8 kHz 16-bit PCM in a RIFF/WAVE container, which ExoPlayer's
        // extractors recognise whatever the file is called
        int data = 16000;
        // A 44-byte header followed by the sample bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 + 16000 = 16036, the file length minus 8. The fmt chunk is 16 bytes:
        // format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000 (8000 × 1 × 2), block align 2, 16
        // bits. The data chunk holds 16000 bytes, one second.
        wav.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        // allocate zero-fills the sample bytes, which in 16-bit PCM is silence.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        file.setLastModified(modified);
        return file;
    }

    /**
     * Sets a static field by reflection on the class given, not on its superclasses.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // Field.set refuses a static final field even after setAccessible, so the value is written
        // through sun.misc.Unsafe at the field's static base and offset. Code that reads a
        // compile-time constant gets it inlined and would not see this write.
        if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
        } else {
            // Non-final fields take the ordinary reflective write.
            field.set(null, value);
        }
    }
}
