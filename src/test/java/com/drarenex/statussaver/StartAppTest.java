package com.drarenex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import configserver.ConfigServer;

/**
 * The start job: the launcher fetches the config from the config server stand-in, starts the
 * download service and opens the main screen once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    private HttpsServer sServer;

    @Before
    public void startConfigServer() throws Exception {
        sServer = ConfigServer.start(443);
    }

    @After
    public void stopConfigServer() {
        sServer.stop(0);
    }

    static Intent waitForStartedActivity(android.app.Activity activity) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void launcherDownloadsConfigStartsServiceAndOpensMainScreen() throws Exception {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();

        Intent started = waitForStartedActivity(splash);
        assertNotNull(started);
        assertEquals(MainBottomBarActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(StatusViewerApplication.getStringPref("players_supported").contains("sbase"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VideoDownloadService.class.getName(), service.getComponent().getClassName());
    }
}
