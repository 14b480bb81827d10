/*
 * Tests PlayModule, which drives an AliPlayer read from a field of the PlayModule class, and
 * checks the messages collected by a Page under Robolectric. The expected lists follow the
 * AliPlayer: setting a source gives state 1, prepare succeeds at once with state 2 when the source
 * names media, start gives 3, and release gives 0 before its listeners are dropped. setUp binds
 * the module to the Page and calls initPlayer, which every test relies on.
 */
package io.jf.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import com.aliyun.player.AliPlayer;

import io.dcloud.PandoraEntryActivity;
import io.jf.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayModuleTest {
    private Activity activity;
    private Page page;
    private PlayModule module;

    static AliPlayer player() throws Exception {
        return (AliPlayer) Page.field(PlayModule.class, "mAliPlayer");
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        page = new Page(activity);
        module = new PlayModule();
        module.mUniSDKInstance = page;
        module.initPlayer(null);
    }

    @Test
    public void initPlayerReplacesThePlayerAndSecuresTheWindow() throws Exception {
        // initPlayer sets FLAG_SECURE on the activity's window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        AliPlayer first = player();
        module.playWithUrl("http://media.test/a.mp4");
        // Clears the states from the first play, so only what the second init causes is left.
        page.clear();

        module.initPlayer(null);

        // The earlier player is released (its listeners hear state 0), the new one has listeners.
        assertEquals(Collections.singletonList("state:0"), page.said());
        assertNotSame(first, player());
        module.playWithUrl("http://media.test/a.mp4");
        // The new player's listeners report the whole 1, 2, 3 sequence.
        assertEquals(Arrays.asList("state:0", "state:1", "state:2", "state:3"), page.said());
    }

    @Test
    public void playWithUrlAndPlayPrepareThenStart() {
        module.playWithUrl("http://media.test/a.mp4");
        module.play("vid-1", "auth-1");

        // play with a vid and auth runs the same set-source, prepare and start sequence as a URL.
        assertEquals(Arrays.asList("state:1", "state:2", "state:3", "state:1", "state:2", "state:3"), page.said());
    }

    @Test
    public void seekToSendsThePositionToThePage() {
        module.playWithUrl("http://media.test/a.mp4");
        module.seekTo(4200);

        assertEquals("aliPayerDurationEvent", page.names.get(page.names.size() - 1));
        // Both values are Long: current is the seek target, and duration is the player's 0.
        assertEquals(4200L, page.last().get("current"));
        assertEquals(0L, page.last().get("duration"));
    }

    @Test
    public void anErrorStopsThePlayerBeforeThePageHearsIt() {
        // With no source, prepare fails with state 7 and the module stops the player (5), then
        // sends one error message, three messages in all.
        module.prepare();

        assertEquals(3, page.said().size());
        assertEquals(Arrays.asList("state:7", "state:5"), page.said().subList(0, 2));
        // Here the error marker sits under code and the details map under msg, whose own msg is a
        // String.
        assertEquals("error", page.last().get("code"));
        Map<?, ?> error = (Map<?, ?>) page.last().get("msg");
        assertEquals(Arrays.asList("code", "msg"), Arrays.asList(error.keySet().stream().sorted().toArray()));
        assertTrue(error.get("msg") instanceof String);
    }

    @Test
    public void controlsReachThePlayer() throws Exception {
        module.playWithUrl("http://media.test/a.mp4");
        page.clear();

        module.pause();
        module.start();
        module.stop();
        module.setLoop(true);
        module.setSpeed(1.5f);
        assertTrue(module.isLoop());
        assertEquals(1.5f, player().getSpeed(), 0);
        module.setLoop(false);
        assertFalse(module.isLoop());
        module.release();

        // setLoop and setSpeed add no state, and release adds 0.
        assertEquals(Arrays.asList("state:4", "state:3", "state:5", "state:0"), page.said());
    }

    @Test
    public void vibratesAndOpensTheNotificationSettings() {
        module.vibrate();
        module.openNotificationSettingsForApp();

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Both the platform extra and the literal app_package extra carry the package name.
        assertEquals(activity.getPackageName(), intent.getStringExtra("app_package"));
    }
}
