/*
 * Tests the playback service together with both modules and the session proxies. It covers the
 * foreground notification, how module calls change the session and the notification, and how
 * transport controls sent to the session come back to the page as events. setUp creates one
 * service per test and registers its binder so a module's bindService connects to it. It also
 * builds a Page on a live activity, takes transport controls from the session token and registers
 * the test URL with ShadowMediaPlayer. Tests idle the main looper after each step whose effect
 * arrives through posted work.
 */
package io.jf.service;

import static io.jf.Page.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.PandoraEntryActivity;
import io.jf.MediaSessions;
import io.jf.Page;
import io.jf.uniplugin.MediaPlayModule;
import io.jf.uniplugin.PlayModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import javax.imageio.ImageIO;

import uni.dcloud.io.uniplugin_module.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessions.Manager.class, MediaSessions.Controller.class})
public class MediaPlaybackServiceTest {
    // Registered in setUp with a length of 200000, the value that the duration test expects to
    // find in the session metadata.
    private static final String URL = "http://media.test/a.mp3";
    // Kept so the last test can destroy the service and check what that releases.
    private ServiceController<MediaPlaybackService> serviceController;
    private MediaPlaybackService service;
    private Page page;
    private MediaControllerCompat.TransportControls controls;

    @Before
    public void setUp() {
        // The host binds the service as Android does: created once, its browser binder registered.
        Application app = RuntimeEnvironment.getApplication();
        // No module has run when the first test reads the foreground notification, so that
        // notification comes from creating or binding the service alone.
        serviceController = Robolectric.buildService(MediaPlaybackService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        page = new Page(Robolectric.buildActivity(PandoraEntryActivity.class).setup().get());
        // These controls reach the session's callback through the MediaSessions controller proxy,
        // separate from any controller a module makes.
        controls = new MediaControllerCompat(app, service.getSessionToken()).getTransportControls();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(200000, 0));
    }

    // Runs queued main-thread work, such as browser connections and session callbacks, which
    // otherwise stays queued.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    // The titles in order; the third is start or pause depending on playing state, which the later
    // tests check.
    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private PlayModule playModule() {
        PlayModule module = new PlayModule();
        module.mUniSDKInstance = page;
        module.initPlayer(null);
        return module;
    }

    private MediaPlayModule mediaPlayModule() throws Exception {
        MediaPlayModule module = new MediaPlayModule();
        module.mUniSDKInstance = page;
        module.initPlayer(null);
        ((Timer) field(module, "timer")).cancel();
        return module;
    }

    @Test
    public void startsWithItsForegroundNotification() {
        Notification n = notification();

        assertEquals(MediaPlaybackService.NOTIFY_ID, shadowOf(service).getLastForegroundNotificationId());
        // The MediaStyle template and the session token extra tie the notification to the
        // service's session.
        assertEquals("android.app.Notification$MediaStyle", n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(R.drawable.player_logo, n.getSmallIcon().getResId());
        assertEquals(Arrays.asList("collect", "pre", "start", "next"), actions());
        assertEquals(R.drawable.collect1, n.actions[0].getIcon().getResId());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("channelId").getImportance());
    }

    @Test
    public void notifyPlayReplaysTheLastInfoAndLoadsTheCover() throws Exception {
        // A 20 by 10 image lets the test recognise the loaded cover: a width of 20 ends the wait
        // and the height of 10 is asserted.
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which is read back to build the cover URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // png.size() is sent as the exact body length before the bytes are written.
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            PlayModule module = playModule();
            JSONObject info = new JSONObject();
            info.put("title", "Song");
            info.put("num", "3/10");
            // A collect value of "1" gives the first action the collect2 icon, while the initial
            // notification uses collect1.
            info.put("collect", "1");
            info.put("cover", "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png");
            module.setInfo(info);
            // setInfo comes before notifyPlay here, so the info has to be kept and applied once
            // notifyPlay connects.
            module.notifyPlay();
            idle();

            assertEquals("Song", notification().extras.getString(Notification.EXTRA_TITLE));
            assertEquals("3/10", notification().extras.getString(Notification.EXTRA_TEXT));
            assertEquals(R.drawable.collect2, notification().actions[0].getIcon().getResId());
            // The cover loads on another thread, so this polls up to 50 times at 100 ms each,
            // about 5 seconds, until the large icon is 20 wide.
            for (int i = 0; i < 50 && notification().getLargeIcon().getBitmap().getWidth() != 20; i++) {
                Thread.sleep(100);
            }
            assertEquals(10, notification().getLargeIcon().getBitmap().getHeight());
        } finally {
            // stop(0) closes the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void stateCurrentAndDurationReachTheSessionAndStartRepostsTheNotification() throws Exception {
        MediaPlayModule module = mediaPlayModule();
        // The idle after notifyPlay lets the browser connection finish before playWithUrl.
        module.notifyPlay();
        idle();
        module.playWithUrl(URL);
        idle();
        MediaControllerCompat session = new MediaControllerCompat(service, service.getSessionToken());

        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());
        // The 200000 registered in setUp reaches the session's metadata as its duration.
        assertEquals(200000, session.getMetadata().getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals("pause", actions().get(2));
        Notification shown = notification();
        // start() while already playing still posts a new Notification object, which assertNotSame
        // detects.
        module.start();
        idle();
        assertNotSame(shown, notification());

        module.seekTo(60000);
        idle();
        // The playback state's position follows the seekTo.
        assertEquals(60000, session.getPlaybackState().getPosition());
        module.stop();
        idle();
        // After stop() the session reports PAUSED, and the third action goes back to start.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());
        assertEquals("start", actions().get(2));
    }

    @Test
    public void sessionControlsComeBackToPlayModule() {
        PlayModule module = playModule();
        // Further notifyPlay calls, connecting or connected, keep the one connection.
        module.notifyPlay();
        module.notifyPlay();
        idle();
        module.notifyPlay();
        module.playWithUrl(URL);
        idle();
        // Events from the setup calls are dropped, so said() holds only the replies to the
        // controls below.
        page.clear();

        controls.pause();
        idle();
        controls.play();
        idle();
        // seekTo, skipToNext and skipToPrevious are sent with no idle between them, and the
        // expected list shows they reach the page in the order sent.
        controls.seekTo(5000);
        controls.skipToNext();
        controls.skipToPrevious();
        // Collect is not a transport control; it reaches the service as a broadcast with this
        // action.
        service.sendBroadcast(new Intent("media-play-collect"));
        idle();
        assertEquals(Arrays.asList("state:4", "state:3", "aliPayerDurationEvent:{duration=0, current=5000}",
                "next:null", "prev:null", "collect:null"), page.said());

        // Neither paused nor stopped: play prepares, and this player has no source.
        module.initPlayer(null);
        page.clear();
        controls.play();
        idle();
        // subList(0, 2) checks only the first two events and last() only the final one, so any
        // events between them are not fixed by this test.
        assertEquals(Arrays.asList("state:7", "state:5"), page.said().subList(0, 2));
        assertEquals("error", page.last().get("code"));
    }

    @Test
    public void mediaPlayModuleFollowsSessionPauseAndClosesWithTheService() throws Exception {
        MediaPlayModule module = mediaPlayModule();
        module.notifyPlay();
        module.notifyPlay();
        idle();
        module.notifyPlay();
        module.playWithUrl(URL);
        idle();
        page.clear();
        // mediaPlayer is a static field, read here from the class instead of from the module.
        MediaPlayer player = (MediaPlayer) field(MediaPlayModule.class, "mediaPlayer");

        controls.pause();
        idle();
        // A pause sent through the session stops the MediaPlayer itself, not just the events sent
        // to the page.
        assertFalse(player.isPlaying());
        controls.play();
        idle();
        // Stopped or completed, play starts the player again, which keeps a device's states.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        module.stop();
        controls.play();
        idle();
        // The shadow is moved to PLAYBACK_COMPLETED and its completion listener fired by hand, so
        // the next play starts from a completed player.
        shadowOf(player).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        shadowOf(player).invokeCompletionListener();
        controls.play();
        idle();
        assertEquals(Arrays.asList("state:4", "state:3", "state:5", "state:3", "completion:null", "state:6", "state:3"),
                page.said());
        assertTrue(player.isPlaying());

        // The browser's root has no children.
        MediaBrowserCompat browser = (MediaBrowserCompat) field(module, "mediaBrowser");
        List<Object> children = new ArrayList<>();
        // Subscribing to the root and idling delivers its children; only the parent id ends up in
        // the list, so it equals "media_root_id" alone.
        browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.add(parentId);
                children.addAll(items);
            }
        });
        idle();
        assertEquals(Arrays.asList((Object) "media_root_id"), children);

        // notifyPlayClose disconnects the browser at once, with no idle, before the service is
        // destroyed.
        module.notifyPlayClose();
        assertFalse(browser.isConnected());
        // Destroying the service releases the shared player, which the shadow then reports as END.
        serviceController.destroy();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // The released session takes no more controls.
        page.clear();
        // controls still holds the destroyed session's token, and nothing it sends reaches the
        // page.
        controls.skipToNext();
        idle();
        assertEquals(Arrays.asList(), page.said());
    }
}
