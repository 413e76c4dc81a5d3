/*
 * Robolectric tests of app start-up that build the splash activity, wait for the activity it
 * starts, and then assert which screen, service and stored config result. One test starts
 * ConfigServer before the splash. One has only a stored config. One has neither, and starts the
 * server only after the error dialog shows, just before pressing retry. The last test builds the
 * main screen directly and checks which tab fragment is chosen by an extra, by a new intent, and
 * by the stored last tab. mServer is the only state shared with the @After hook.
 */
package com.drarenex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.drarenex.statussaver.fragment.StatusDownloadedFragment;
import com.drarenex.statussaver.fragment.VideoDownloadListFragment;
import com.drarenex.statussaver.testutil.Waits;

import configserver.ConfigServer;

/**
 * The start job: the launcher fetches the config from the config server stand-in, starts the
 * download service and opens the main screen once, which shows its tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private HttpsServer mServer;

    @After
    public void stopConfigServer() {
        if (mServer != null) {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            mServer.stop(0);
        }
    }

    /**
     * The one-element array lets the lambda keep the intent it pops, because each
     * getNextStartedActivity call removes it from the shadow's queue and asking again would give
     * the next one. If the wait gives up, null is returned.
     */
    private static Intent waitForStartedActivity(Activity activity) {
        Intent[] started = new Intent[1];
        Waits.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000);
        return started[0];
    }

    @Test
    public void launcherDownloadsConfigStartsServiceAndOpensMainScreen() throws Exception {
        // The server runs before the splash is built, so the config fetch made during setup can
        // reach it.
        mServer = ConfigServer.start(443);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();

        Intent started = waitForStartedActivity(splash);
        assertEquals(MainBottomBarActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The queue is empty after the one popped intent, so the splash opened the main screen
        // only once.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The fetched config is kept under the players_supported key and must contain the sbase
        // key.
        assertTrue(StatusViewerApplication.getStringPref("players_supported").contains("sbase"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VideoDownloadService.class.getName(), service.getComponent().getClassName());

        // Reusing the intent the splash started gives the main screen the same extras.
        MainBottomBarActivity main = Robolectric.buildActivity(MainBottomBarActivity.class, started).setup().get();
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu();
        // Builds a line such as "Main screen: <title>; tabs: X [Y] Z W", with brackets around the
        // checked item, printed for the test log.
        StringBuilder shown = new StringBuilder("Main screen: " + main.getSupportActionBar().getTitle() + "; tabs:");
        for (int i = 0; i < tabs.size(); i++) {
            shown.append(tabs.getItem(i).isChecked() ? " [" : " ").append(tabs.getItem(i).getTitle())
                    .append(tabs.getItem(i).isChecked() ? "]" : "");
        }
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.fl_main_fragment_container);
        System.out.println(shown + "; showing " + tab.getClass().getSimpleName());
        assertEquals(4, tabs.size());
        assertTrue(tab instanceof VideoDownloadListFragment);
    }

    @Test
    public void withStoredConfigTheAppStartsWhileTheServerIsDown() {
        // With a config already stored and no server, the splash must still go on to the main
        // screen.
        StatusViewerApplication.storeInDefaultPref("players_supported", "{}");
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();

        Intent started = waitForStartedActivity(splash);
        assertEquals(MainBottomBarActivity.class.getName(), started.getComponent().getClassName());
    }

    private static AlertDialog waitForErrorDialog() {
        // Fails unless an AlertDialog is showing within the limit; the expected title keeps its
        // trailing space.
        assertTrue(Waits.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Initialization error ", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void withoutConfigAndServerTheErrorDialogCancelsOrRetries() throws Exception {
        SplashscreenActivity first = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        // Cancel ends the splash without starting any screen.
        waitForErrorDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Waits.until(first::isFinishing, 5000));
        assertNull(shadowOf(first).getNextStartedActivity());

        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        AlertDialog dialog = waitForErrorDialog();
        // Started only now, so it is the retry's fetch that can succeed.
        mServer = ConfigServer.start(443);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = waitForStartedActivity(splash);
        assertEquals(MainBottomBarActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void mainScreenOpensTheTabOfTheExtraAndOfANewIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainBottomBarActivity.class)
                .putExtra(MainBottomBarActivity.INT_EXTRA_CUR_TAB, R.id.navigation_saved);
        MainBottomBarActivity main = Robolectric.buildActivity(MainBottomBarActivity.class, intent).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_main_fragment_container) instanceof StatusDownloadedFragment);

        // Idling the main looper lets the fragment transaction from onNewIntent commit before the
        // container is checked.
        main.onNewIntent(new Intent().putExtra(MainBottomBarActivity.INT_EXTRA_CUR_TAB, R.id.navigation_downloads));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_main_fragment_container) instanceof VideoDownloadListFragment);
        assertEquals(R.id.navigation_downloads, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());

        // without the extra, the tab stored on the last change opens
        MainBottomBarActivity again = Robolectric.buildActivity(MainBottomBarActivity.class).setup().get();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.fl_main_fragment_container) instanceof VideoDownloadListFragment);
    }
}
