/*
 * Tests AliPlayerView on a Robolectric PandoraEntryActivity by checking the messages collected by
 * the Page handed to the view, and the fields of the view's AliPlayer. setUp builds a fresh Page
 * and view for each test. player() reads the view's mAliPlayer so tests can see what the view set
 * on it. The expected lists follow from the AliPlayer: it prepares at once, reports duration 0 and
 * tells its listener of each change of state.
 */
package io.jf.unicomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Vibrator;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.IPlayer;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.jf.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AliPlayerViewTest {
    private Page page;
    private AliPlayerView view;

    /**
     * Reads the view's mAliPlayer field, so assertions see the surface, speed and rotate mode the
     * view actually set; it reads null once the view is destroyed.
     */
    private AliPlayer player() throws Exception {
        return (AliPlayer) Page.field(view, "mAliPlayer");
    }

    @Before
    public void setUp() {
        page = new Page(Robolectric.buildActivity(PandoraEntryActivity.class).setup().get());
        view = new AliPlayerView(page, new AbsVContainer(), new AbsComponentData());
    }

    @Test
    public void hostViewAttachesAndDetachesThePlayersSurface() throws Exception {
        SurfaceView hostView = view.getHostView();
        Surface surface = new Surface(new SurfaceTexture(1));
        // Overrides getSurface so the view's callback has a real Surface to hand to the player.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(hostView).getFakeSurfaceHolder().getCallbacks());
        // Exactly one callback is registered on the host view's holder; the test drives it by hand
        // through create, change and destroy.
        assertEquals(1, callbacks.size());

        callbacks.get(0).surfaceCreated(holder);
        assertSame(surface, player().getSurface());
        callbacks.get(0).surfaceChanged(holder, 0, 16, 9);
        callbacks.get(0).surfaceDestroyed(holder);
        assertNull(player().getSurface());
    }

    @Test
    public void setUrlAndPrepareSeekToZeroBeforePrepared() {
        view.setUrl("http://media.test/v.mp4");
        view.prepare();
        view.start();

        // Trace: setUrl sets the source (state 1); prepare runs loading begin and end, then state
        // 2 and onPrepared; the view seeks to 0 before reporting prepared (duration 0, current 0);
        // start then moves 2 to 3.
        assertEquals(Arrays.asList("state:1", "onLoadingBegin:0", "onLoadingEnd:0", "state:2",
                "duration:{duration=0, current=0}", "prepared:null", "state:3"), page.said());
        Map<?, ?> detail = (Map<?, ?>) page.events.get(0).get("detail");
        assertEquals("onEvent", page.names.get(0));
        // Each onEvent detail carries exactly the keys act and data; sorting them makes the check
        // independent of map order.
        assertEquals(Arrays.asList("act", "data"), Arrays.asList(detail.keySet().stream().sorted().toArray()));
    }

    @Test
    public void playWithUrlAndControlsReachThePlayer() throws Exception {
        view.playWithUrl("http://media.test/v.mp4");
        view.start();
        view.pause();
        view.seekTo(900);
        view.stop();
        view.setLoop(true);
        view.setSpeed(2f);

        // Only the last four messages are checked: start 3, pause 4, the seek with current 900 and
        // duration 0, stop 5; setLoop and setSpeed emit nothing.
        assertEquals(Arrays.asList("state:3", "state:4", "duration:{duration=0, current=900}", "state:5"),
                page.said().subList(page.said().size() - 4, page.said().size()));
        assertTrue(view.isLoop());
        assertEquals(2f, player().getSpeed(), 0);
        view.release();
        // The player's release sets state 0 before dropping its listeners, so the page still hears
        // it.
        assertEquals("state:0", page.said().get(page.said().size() - 1));
    }

    @Test
    public void rotateCyclesByQuarterTurns() throws Exception {
        List<IPlayer.RotateMode> modes = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            view.rotate();
            modes.add(player().getRotateMode());
        }

        assertEquals(Arrays.asList(IPlayer.RotateMode.ROTATE_90, IPlayer.RotateMode.ROTATE_180,
                IPlayer.RotateMode.ROTATE_270, IPlayer.RotateMode.ROTATE_0), modes);
    }

    @Test
    public void anErrorStopsThePlayerAndReachesThePage() {
        // No URL was set, so prepare fails with state 7; the view then stops the player (5), and
        // the error event is the last message.
        view.prepare();

        assertEquals(Arrays.asList("state:7", "state:5"), page.said().subList(0, 2));
        Map<?, ?> detail = (Map<?, ?>) page.last().get("detail");
        assertEquals("error", detail.get("act"));
        Map<?, ?> error = (Map<?, ?>) detail.get("data");
        assertEquals(Arrays.asList("code", "msg"), Arrays.asList(error.keySet().stream().sorted().toArray()));
    }

    @Test
    public void getVersionAnswersVibrateBuzzesAndDestroyReleasesThePlayer() throws Exception {
        List<Object> answers = new ArrayList<>();
        view.getVersion(answers::add);
        view.vibrate();
        assertEquals(150, shadowOf((Vibrator) view.getContext().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        view.playWithUrl("http://media.test/v.mp4");
        view.start();
        view.destroy();

        assertEquals(Arrays.asList((Object) "1.0.1"), answers);
        // destroy stops the player (5), then releases it (0) and clears the mAliPlayer field.
        assertEquals(Arrays.asList("state:5", "state:0"), page.said().subList(page.said().size() - 2, page.said().size()));
        assertNull(player());
    }
}
