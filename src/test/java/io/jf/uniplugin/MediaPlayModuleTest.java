/*
 * Tests MediaPlayModule on Robolectric's ShadowMediaPlayer, extended by a shadow that keeps
 * playback params, and checks the messages collected by a Page. setUp registers a 200000 ms media
 * for URL, binds the module to the Page and creates its player. That player is read from the
 * class, not from the module instance. Prepares and seeks finish only when the main looper is
 * idled, which playing() does before it clears earlier messages. tearDown releases the module
 * after each test.
 */
package io.jf.uniplugin;

import static io.jf.Page.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import io.dcloud.PandoraEntryActivity;
import io.jf.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaPlayModuleTest.ShadowPlaybackParamsMediaPlayer.class)
public class MediaPlayModuleTest {
    /** The device's player keeps its playback params; Robolectric's MediaPlayer has none. */
    @Implements(MediaPlayer.class)
    public static class ShadowPlaybackParamsMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts from default params, so reading them before any set gives an object rather than
         * null.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    static final String URL = "http://media.test/a.mp3";
    private Activity activity;
    private Page page;
    private MediaPlayModule module;

    static MediaPlayer player() throws Exception {
        return (MediaPlayer) field(MediaPlayModule.class, "mediaPlayer");
    }

    @Before
    public void setUp() throws Exception {
        // MediaInfo(200000, 0) means a 200000 ms duration with no preparation delay; the buffered
        // and position numbers below are derived from that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(200000, 0));
        activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        page = new Page(activity);
        module = new MediaPlayModule();
        module.mUniSDKInstance = page;
        module.initPlayer(null);
        // The 1-second poll runs on its own thread; only the test of the poll keeps it.
        ((Timer) field(module, "timer")).cancel();
    }

    @After
    public void tearDown() {
        module.release();
    }

    private void playing() {
        module.playWithUrl(URL);
        // Lets the posted prepare complete, then clears the page so a test sees only what its own
        // calls cause.
        shadowOf(Looper.getMainLooper()).idle();
        page.clear();
    }

    @Test
    public void initPlayerReplacesThePlayerAndOpensSettingsWhenNotificationsAreOff() throws Exception {
        MediaPlayer first = player();
        // The first initPlayer ran with notifications enabled and opened no settings screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);

        module.initPlayer(null);

        assertNotSame(first, player());
        // The replaced player has been released, which puts it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(shadowOf(player()).getOnPreparedListener() != null);
    }

    @Test
    public void playWithUrlAndWithHeaderPrepareThenStart() throws Exception {
        module.playWithUrl(URL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("state:3"), page.said());
        assertTrue(player().isPlaying());

        Map<String, String> headers = Collections.singletonMap("Referer", "http://page.test/");
        // The data source must match, with context, URI and headers, what the module passes, or
        // ShadowMediaPlayer finds no media for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(URL + "?h"), headers),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        module.playUrlWithHeader(URL + "?h", headers);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("state:3", "state:3"), page.said());
        // The 1000 ms duration shows the source with headers replaced the first one.
        assertEquals(1000, player().getDuration());
    }

    @Test
    public void controlsKeepTheirStateGuards() throws Exception {
        // Before any media plays, pause and start change nothing and report nothing.
        module.pause();
        module.start();
        assertEquals(Collections.emptyList(), page.said());

        playing();
        module.pause();
        module.start();
        module.setLoop(true);
        assertTrue(module.isLoop());
        module.setSpeed(1.5f);
        module.stop();
        assertEquals(Arrays.asList("state:4", "state:3", "state:5"), page.said());
        // setLoop and setSpeed add no message; the speed lands in the playback params that the
        // shadow above keeps.
        assertEquals(1.5f, player().getPlaybackParams().getSpeed(), 0);
    }

    @Test
    public void completionAndErrorReachThePage() throws Exception {
        playing();
        shadowOf(player()).invokeCompletionListener();
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        // Completion reports state 6. For the error, MEDIA_ERROR_UNKNOWN (1) becomes code and
        // MEDIA_ERROR_IO (-1004) becomes msg, followed by state 7.
        assertEquals(Arrays.asList("completion:null", "state:6", "error:{msg=-1004, code=1}", "state:7"), page.said());
    }

    @Test
    public void bufferedIsAShareOfTheDurationOnlyWhilePlayingOrPaused() throws Exception {
        // The module's buffering listener is taken from MediaPlayer's private
        // mOnBufferingUpdateListener and called by hand.
        MediaPlayer.OnBufferingUpdateListener listener =
                (MediaPlayer.OnBufferingUpdateListener) field(MediaPlayer.class.cast(player()), "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player(), 25);
        // The module is not yet playing, so the 25% update is dropped.
        assertEquals(Collections.emptyList(), page.said());

        playing();
        listener.onBufferingUpdate(player(), 25);
        module.pause();
        listener.onBufferingUpdate(player(), 50);
        module.stop();
        listener.onBufferingUpdate(player(), 75);

        // Buffered is percent times 200000 / 100: 25% while playing gives 50000 and 50% while
        // paused gives 100000; the 75% after stop is dropped.
        assertEquals(Arrays.asList("aliPayerBufferedEvent:{duration=200000, buffered=50000}", "state:4",
                "aliPayerBufferedEvent:{duration=200000, buffered=100000}", "state:5"), page.said());
    }

    @Test
    public void seekAndPollSendThePositionUntilRelease() throws Exception {
        playing();
        module.seekTo(60000);
        shadowOf(Looper.getMainLooper()).idle();
        // The seek completes on the looper and reports current 60000 against the 200000 ms
        // duration.
        assertEquals("aliPayerDurationEvent:{duration=200000, current=60000}", page.said().get(0));

        // A new init starts a new poll timer, which unlike the one from setUp is left running.
        module.initPlayer(null);
        playing();
        // Waits up to 30 × 100 ms = 3 s for the first one-second poll to report.
        for (int i = 0; i < 30 && page.names.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("aliPayerDurationEvent", page.names.get(0));
        assertEquals(200000, page.events.get(0).get("duration"));
        // The poll leaves a stopped player stopped.
        module.stop();
        // 1.5 s spans at least one poll tick; state 5 staying last shows the poll adds no message
        // for a stopped player.
        Thread.sleep(1500);
        assertEquals("state:5", page.said().get(page.said().size() - 1));

        module.release();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        // Scheduling on a cancelled java.util.Timer throws IllegalStateException, which is how the
        // test sees the poll is gone.
        try {
            ((Timer) field(module, "timer")).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 1);
            throw new AssertionError("the poll timer still runs");
        } catch (IllegalStateException cancelled) {
            // release cancelled the poll.
        }
    }

    @Test
    public void playOnlyLogsAndVibrateReachesTheVibrator() {
        module.play("vid", "auth");
        module.vibrate();

        // play with a vid and auth sends nothing to the page.
        assertEquals(Collections.emptyList(), page.said());
        assertEquals(150, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
