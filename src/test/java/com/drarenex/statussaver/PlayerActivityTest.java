/*
 * Opens PlayerActivity under Robolectric through the app's own launchers and checks the ExoPlayer
 * in its PlayerView. The tests cover which item it starts on, where it resumes, how it moves to
 * the next item, which headers reach a local HTTP server, which orientation it requests, and which
 * error it shows for an rtmp link. Each launch goes through a plain host activity. started() takes
 * the recorded intent and round-trips it through a parcel. play() moves the main looper in 50 ms
 * steps until a condition holds, which drives playback of the generated MP4s and ADTS segments.
 */
package com.drarenex.statussaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.drarenex.statussaver.player.entity.FavouriteVideoData;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.VideoCollectionData;
import com.drarenex.statussaver.player.utils.PhoneVideoResumeUtility;
import com.drarenex.statussaver.testutil.LocalServer;
import com.drarenex.statussaver.utils.MediaUtility;
import com.drarenex.statussaver.utils.Settings;
import com.drarenex.statussaver.utils.StartActivityUtility;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * PlayerActivity as its launchers open it: a folder's videos with their resume positions, links
 * with headers (progressive and HLS, over OkHttp or the default stack), and an rtmp link.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Rebuilt before each test; its shadow records every start the launchers make.
     */
    private Activity mHost;

    @Before
    public void setUp() {
        // Clears preferences, Settings and the static current item in PhoneVideoResumeUtility, so
        // no playback state leaks in from an earlier test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Settings.clear();
        PhoneVideoResumeUtility.smCurMediaItem = null;
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void folderVideoResumesWhereItStoppedAndGoesOnToTheNext() throws Exception {
        long now = System.currentTimeMillis();
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        // All three files have the same length and time, so under SORT_BY_NAME the folder lists a,
        // b, c and indices 0 to 2 match them.
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            Mp4Files.write(movies, name, 3, now);
        }
        Settings.setSortBy(Settings.SORT_BY_NAME);
        // The test takes the first folder listed as the Movies folder it just filled.
        VideoCollectionData folder = MediaUtility.getMediaFolders(mHost, null).get(0);
        ArrayList<PhoneVideoFileData> videos = folder.getVideoList();

        // b plays from its start and is left at about a second
        StartActivityUtility.startPlayerActivity(mHost, videos.get(1), 1, folder);
        Intent intent = started(PlayerActivity.class);
        ActivityController<PlayerActivity> first = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        Player player = player(first.get());
        // The index passed to the launcher becomes the window index in a three-window timeline, so
        // the whole folder is queued.
        assertEquals(1, player.getCurrentWindowIndex());
        assertEquals(3, player.getCurrentTimeline().getWindowCount());
        assertTrue(play(() -> player.getCurrentPosition() >= 1000));
        // The lifecycle teardown is what leaves a resume position for b. The range allows for
        // looper steps that ran after the condition first held.
        first.pause().stop().destroy();
        long stoppedAt = PhoneVideoResumeUtility.getResumePos(videos, 1);
        assertTrue("stopped at " + stoppedAt, stoppedAt >= 1000 && stoppedAt < 2500);

        // c was stopped at 2 s in an earlier session; b resumes, ends, and c goes on from 2 s
        PhoneVideoResumeUtility.setMediaPosition(folder, 2, 2000);
        // Reuses the same intent, so the resume point must come from stored state rather than from
        // the intent.
        PlayerActivity second = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        Player again = player(second);
        assertTrue(play(() -> again.getPlaybackState() == Player.STATE_READY));
        assertEquals(1, again.getCurrentWindowIndex());
        // A 500 ms tolerance covers the steps the looper took before READY was seen.
        assertTrue("resumed at " + again.getCurrentPosition(), Math.abs(again.getCurrentPosition() - stoppedAt) < 500);
        assertTrue(play(() -> again.getCurrentWindowIndex() == 2));
        // Finishing b clears its stored position to C.TIME_UNSET. c starts from the 2000 stored
        // earlier and is cleared once it ends.
        assertEquals(C.TIME_UNSET, PhoneVideoResumeUtility.getResumePos(videos, 1));
        assertTrue("c from " + again.getCurrentPosition(), again.getCurrentPosition() >= 2000);
        assertTrue(play(() -> again.getPlaybackState() == Player.STATE_ENDED));
        assertEquals(C.TIME_UNSET, PhoneVideoResumeUtility.getResumePos(videos, 2));

        // with resuming switched off in the settings a video starts from its start again
        Settings.setResumeVideoLastPlayedPref(false);
        // A stored 1500 for a is ignored: playback starts under 500 once resuming is off.
        PhoneVideoResumeUtility.setMediaPosition(folder, 0, 1500);
        StartActivityUtility.startPlayerActivity(mHost, videos.get(0), 0, folder);
        Player fromStart = player(Robolectric.buildActivity(PlayerActivity.class, started(PlayerActivity.class)).setup().get());
        assertTrue(play(() -> fromStart.getPlaybackState() == Player.STATE_READY));
        assertTrue(fromStart.getCurrentPosition() < 500);
    }

    @Test
    public void linksPlayWithTheirHeadersProgressiveOrHlsOverOkHttpOrTheDefaultStack() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.add("/v.mp4", Mp4Files.mp4(3, 320, 240), "video/mp4");
            // A playlist of two 3-second AAC segments, so the expected duration is 6000.
            server.add("/live/index.m3u8", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n"
                    + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:3.0,\ns0.aac\n#EXTINF:3.0,\ns1.aac\n#EXT-X-ENDLIST\n",
                    "application/vnd.apple.mpegurl");
            server.add("/live/s0.aac", adts(3), "audio/aac");
            server.add("/live/s1.aac", adts(3), "audio/aac");
            // Passed through the launcher. The server records each request's headers, which
            // header() reads back.
            Bundle headers = new Bundle();
            headers.putString("Referer", "http://127.0.0.1/page.html");
            headers.putString("X-Token", "t1");

            // a progressive link over OkHttp with a banner, as a live link asks for it; the screen
            // turns freely
            StartActivityUtility.launchPlayer(mHost, server.url("/v.mp4"), headers, true, 1);
            PlayerActivity progressive = Robolectric.buildActivity(PlayerActivity.class, started(PlayerActivity.class)).setup().get();
            Player player = player(progressive);
            assertTrue(play(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() > 500));
            // 3000 is the seconds * 1000 duration written into the generated file's headers.
            assertEquals(3000, player.getDuration());
            assertEquals("t1", header(server, "/v.mp4", "X-Token"));
            assertEquals("http://127.0.0.1/page.html", header(server, "/v.mp4", "Referer"));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, progressive.getRequestedOrientation());

            // an HLS link over the default stack, as a finished download opens it; portrait set
            PreferenceManager.getDefaultSharedPreferences(mHost).edit()
                    .putString(Settings.KEY_SWITCH_VIDEO_SCREEN_ORIENTATION, "3").commit();
            // Follows the preference edit so the launch below runs with the new orientation value,
            // as the portrait assertion checks.
            Settings.clear();
            StartActivityUtility.launchPlayer(mHost, server.url("/live/index.m3u8"), headers, false, -1, false);
            PlayerActivity hls = Robolectric.buildActivity(PlayerActivity.class, started(PlayerActivity.class)).setup().get();
            Player hlsPlayer = player(hls);
            assertTrue(play(() -> hlsPlayer.getPlaybackState() == Player.STATE_READY && hlsPlayer.getCurrentPosition() > 500));
            assertEquals(6000, hlsPlayer.getDuration());
            assertEquals("t1", header(server, "/live/index.m3u8", "X-Token"));
            // The segment request carries the header too, so headers apply to every request of the
            // playlist, not only the first.
            assertEquals("t1", header(server, "/live/s0.aac", "X-Token"));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, hls.getRequestedOrientation());

            // a favourite plays by its path
            File file = Mp4Files.write(Environment.getExternalStorageDirectory(), "fav.mp4", 2, 0);
            StartActivityUtility.startPlayerActivity(mHost, new FavouriteVideoData(1, "fav.mp4", null, file.getPath(), 0, null));
            Player favourite = player(Robolectric.buildActivity(PlayerActivity.class, started(PlayerActivity.class)).setup().get());
            assertTrue(play(() -> favourite.getPlaybackState() == Player.STATE_READY));
            // The favourite file was written with 2 seconds, hence 2000.
            assertEquals(2000, favourite.getDuration());
        }
    }

    @Test
    public void rtmpLinkEndsInThePlayersErrorMessage() throws Exception {
        // Port 1 on the local host is expected to refuse, so playback fails.
        StartActivityUtility.launchPlayer(mHost, "rtmp://127.0.0.1:1/live/stream", null, false, -1);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, started(PlayerActivity.class)).setup().get();
        // The error view lives in ExoPlayer's layout, yet it must show the app's own
        // player_cannot_play_video text.
        TextView error = activity.findViewById(com.google.android.exoplayer2.ui.R.id.exo_error_message);
        assertTrue(play(() -> error.getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.player_cannot_play_video), error.getText().toString());
    }

    /** Runs the player's clock in small steps until the condition holds (20 s at most). */
    private static boolean play(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not looper time. Each round moves the looper 50 ms and
        // then sleeps 5 ms, giving work on other threads time to post back. A last check after the
        // deadline reports the final state.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }

    private static Player player(PlayerActivity activity) {
        // Returns the player attached to the PlayerView; it is null if the view has none yet.
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    /** The intent the host started, as the new activity gets it (through a parcel). */
    private Intent started(Class<?> activity) {
        // Consumes the recorded start, so the next call sees the next launch; the class check
        // fails early on a wrong target.
        Intent intent = shadowOf(mHost).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return LocalVideosTest.parcelled(intent);
    }

    private static String header(LocalServer server, String path, String name) {
        // indexOf finds the first request for the path, so a path fetched twice reports its first
        // request's headers.
        int index = server.requestedPaths.indexOf(path);
        assertTrue(path + " requested", index > -1);
        return server.requestHeaders.get(index).getFirst(name);
    }

    /** ADTS frames (AAC LC, 16 kHz, mono) of 1024 samples each, for an HLS segment. */
    private static byte[] adts(int seconds) {
        // For example, 3 seconds gives 48000 / 1024 = 46 frames after integer division. Each frame
        // is 15 bytes: a 7-byte header and 8 zero bytes.
        int frames = seconds * 16000 / 1024;
        int length = 15;
        ByteBuffer buffer = ByteBuffer.allocate(frames * length);
        for (int i = 0; i < frames; i++) {
            // The shifts split the 13-bit frame length 15 across the fourth, fifth and sixth
            // header bytes.
            buffer.put((byte) 0xFF).put((byte) 0xF1).put((byte) 0x60).put((byte) (0x40 | (length >> 11)))
                    .put((byte) (length >> 3)).put((byte) (((length & 7) << 5) | 0x1F)).put((byte) 0xFC)
                    .put(new byte[length - 7]);
        }
        return buffer.array();
    }
}
