package com.drarenex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.drarenex.statussaver.testutil.Waits;

import configserver.ConfigServer;

/**
 * The start job: the launcher fetches the config from the config server stand-in, starts the
 * download service and opens the main screen once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private HttpsServer mServer;

    @Before
    public void startConfigServer() throws Exception {
        mServer = ConfigServer.start(443);
    }

    @After
    public void stopConfigServer() {
        mServer.stop(0);
    }

    @Test
    public void launcherDownloadsConfigStartsServiceAndOpensMainScreen() throws Exception {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();

        Intent[] started = new Intent[1];
        assertTrue(Waits.until(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000));
        assertEquals(MainBottomBarActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(StatusViewerApplication.getStringPref("players_supported").contains("sbase"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VideoDownloadService.class.getName(), service.getComponent().getClassName());
    }
}
