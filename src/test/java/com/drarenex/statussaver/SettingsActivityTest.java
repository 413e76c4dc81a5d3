/*
 * Checks SettingsActivity against the code that reads its values. One test reaches the screen
 * through WebBrowserActivity's more-options menu, turns off history storage, and shows that a
 * later page visit is not recorded. The other test opens the screen directly and compares each
 * listed preference with what the app's reader methods return. It then picks a rotation from the
 * list dialog and reads it back through Settings. Helpers find rows by their adapter item, click
 * them as a user would, and read a preference's shown value by its widget type.
 */
package com.drarenex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import com.drarenex.statussaver.browser.db.BrowserHistorySqliteHelper;
import com.drarenex.statussaver.config.UserPreferedSettingsInfo;
import com.drarenex.statussaver.testutil.Waits;
import com.drarenex.statussaver.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The settings job: the browser's menu opens the preference screen, whose values are the ones the
 * app's readers see, and a change there reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void emptyPrefs() {
        // Both tests depend on defaults: the readers and the screen must agree on a fresh start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Settings.clear();
    }

    @Test
    public void browserMenuOpensSettingsAndHistoryOffStopsRecording() {
        VideoDownloadService service = Robolectric.buildService(VideoDownloadService.class).create().get();
        // Robolectric binds nothing by itself, so binding to VideoDownloadService is answered with
        // this service's own binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VideoDownloadService.class), service.onBind(null));
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class).setup().get();
        WebView webView = browser.findViewById(R.id.web);
        // Robolectric's WebView loads nothing, so the test fires the title callback itself through
        // the registered client.
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        BrowserHistorySqliteHelper history = browser.getHistoryHandler();
        // Starts from an empty table so the counts below are exact.
        history.deleteAllUserVisitedLink();

        visit(webView, chrome, "http://127.0.0.1/a", "A");
        // History is written off the main thread, hence the wait.
        assertTrue(Waits.until(() -> history.getAllUserVisitedLink().size() == 1, 20000));

        browser.findViewById(R.id.iv_more_menu_options).performClick();
        // The menu is a popup window; its list is found by walking the popup's content view.
        ListView menu = findListView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // The row is matched by its label, not by a fixed position.
        menu.performItemClick(null, positionOf(menu, browser.getString(R.string.settings)), 0);
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        // One tap flips the switch from its default; the count below shows that recording stopped.
        clickPreference(settings, "switch_pref_store_history");
        settings.finish();

        visit(webView, chrome, "http://127.0.0.1/b", "B");
        // History is written by an AsyncTask on the serial executor: once a later task has run,
        // a task for "B" would have run too.
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        assertTrue(Waits.until(done::get, 20000));
        // Still only the first visit, so "B" was never stored.
        assertEquals(1, history.getAllUserVisitedLink().size());
        assertEquals("http://127.0.0.1/a", history.getAllUserVisitedLink().get(0).getUrl());
    }

    @Test
    public void screenShowsReadersDefaultsAndRotationChoiceReachesPlayer() {
        // Kept in insertion order with the key as the assertion message. List values are held as
        // strings because ListPreference stores strings, and switch values as booleans.
        Map<String, Object> readers = new LinkedHashMap<>();
        readers.put("download_location", UserPreferedSettingsInfo.getDownloadLocation());
        readers.put("list_pref_max_simultaneous_downloads", String.valueOf(UserPreferedSettingsInfo.getMaxSimultaneousDownloads()));
        readers.put("list_downloading_thread_count", String.valueOf(UserPreferedSettingsInfo.getThreadCount()));
        readers.put("switch_pref_auto_resume", UserPreferedSettingsInfo.isAutoResumeDownload());
        readers.put("switch_pref_show_notification", UserPreferedSettingsInfo.isNotificationEnabled());
        readers.put("switch_pref_hide_video", UserPreferedSettingsInfo.isHideDownloadedVideo());
        readers.put("switch_pref_javascript_enabled", UserPreferedSettingsInfo.isJavascriptEnabled());
        readers.put("list_pref_browser_useragent", UserPreferedSettingsInfo.getBrowserUserAgent());
        readers.put("switch_pref_include_videos_in_nomedia", Settings.isIncludeNoMedia());
        readers.put("switch_pref_resume_video_plaback", Settings.isResumeLastPlayed());
        readers.put("list_pref_player_screen_rotation", String.valueOf(Settings.getScreenOrientation()));
        readers.put("switch_pref_block_ads", Settings.isBlockAds());
        readers.put("switch_pref_store_history", Settings.isStoreHistory());

        // Built after the readers ran, with cleared preferences, so both sides show defaults.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = fragment(settings);
        for (Map.Entry<String, Object> reader : readers.entrySet()) {
            assertEquals(reader.getKey(), reader.getValue(), shown(fragment.findPreference(reader.getKey())));
        }

        // PlayerActivity locks the screen to portrait only for SCREEN_ORIENTATION_SENSOR_PORTRAIT.
        clickPreference(settings, Settings.KEY_SWITCH_VIDEO_SCREEN_ORIENTATION);
        // Tapping a ListPreference row opens this choice dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(null, positionOf(choices, settings.getString(R.string.pref_rotation_sensor_portrait)), 0);
        // The choice dismisses the dialog through a post on its window, which the host does not run.
        dialog.dismiss();
        // Runs the main looper's pending work before the new value is read through Settings.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.SCREEN_ORIENTATION_SENSOR_PORTRAIT, Settings.getScreenOrientation());
    }

    /**
     * A switch gives a Boolean and a list gives its String value. Any other type is cast to
     * EditTextPreference and throws ClassCastException if it is not one.
     */
    private static Object shown(Preference preference) {
        if (preference instanceof TwoStatePreference) {
            return ((TwoStatePreference) preference).isChecked();
        }
        if (preference instanceof ListPreference) {
            return ((ListPreference) preference).getValue();
        }
        return ((EditTextPreference) preference).getText();
    }

    private static PreferenceFragment fragment(SettingsActivity settings) {
        // The preference fragment sits in the activity's content view.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the screen's list, as a user does. */
    private static void clickPreference(SettingsActivity settings, String key) {
        PreferenceFragment fragment = fragment(settings);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The list's adapter items are the Preference objects themselves, so the preference found
        // by key also finds its row.
        list.performItemClick(null, positionOf(list, fragment.findPreference(key)), 0);
    }

    private static int positionOf(ListView list, Object item) {
        // Matches with equals against each adapter item; if nothing matches, an AssertionError
        // fails the test with the item's name.
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    /**
     * Searches depth first and returns the first ListView found, or null if the tree has none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findListView(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static void visit(WebView webView, WebChromeClient chrome, String url, String title) {
        webView.loadUrl(url);
        // The test relies on this title callback reaching the browser's client, since loadUrl
        // alone reports nothing here.
        chrome.onReceivedTitle(webView, title);
    }
}
