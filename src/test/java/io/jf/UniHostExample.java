/*
 * Runs the plug-in end to end in one pass. It binds the playback service the way the host would,
 * walks each of the two modules through the same fixed sequence of page calls, and then drives a
 * player component. Every call goes through call(), which runs the main looper afterwards, so the
 * printed events and the notification printed at two points show each step's full effect. Inputs
 * come from system properties, each with a default.
 */
package io.jf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.jf.service.MediaPlaybackService;
import io.jf.unicomponent.AliPlayerView;
import io.jf.uniplugin.MediaPlayModule;
import io.jf.uniplugin.PlayModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start: does the uni-app host's part for one page under Robolectric, and prints what the
 * page would receive. Kept out of the test run; see the README for its command and inputs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessions.Manager.class, MediaSessions.Controller.class})
public class UniHostExample {
    // Read once when the class loads. page() registers the same URL with ShadowMediaPlayer and
    // every module plays it, so a different url property still matches.
    private static final String URL = System.getProperty("url", "https://media.example/song.mp3");
    // Set in page() before runModule, whose notification printouts read it.
    private MediaPlaybackService service;

    /** The page of one module or component: prints each event it receives, one line each. */
    private static UniSDKInstance page(Activity activity, String name) {
        // A separate page for each caller, with the caller's name at the front of every printed
        // line, so the output shows which module or component sent each event.
        return new UniSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                System.out.println(name + " " + eventName + " " + params);
            }

            @Override
            public void fireEvent(String type, Map<String, Object> params) {
                System.out.println(name + " " + type + " " + params);
            }
        };
    }

    /** Calls a page-callable method by name, as the host does, and lets the main thread run. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            // Name and argument count alone could match an inherited or overloaded method; the
            // annotation limits the match to page-callable methods. The first match in
            // getMethods() order wins.
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(UniJSMethod.class)) {
                Object result = method.invoke(target, args);
                // Idling the main looper runs whatever the call posted, so the next call and any
                // printout see its effects.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void printNotification(String after) {
        // Only the last foreground notification is read, so each printout shows the state after
        // the named call.
        Notification n = shadowOf(service).getLastForegroundNotification();
        List<CharSequence> actions = new ArrayList<>();
        for (Notification.Action action : n.actions) {
            actions.add(action.title);
        }
        System.out.println("notification after " + after + ": title=" + n.extras.getString(Notification.EXTRA_TITLE)
                + " text=" + n.extras.getString(Notification.EXTRA_TEXT) + " actions=" + actions);
    }

    private void runModule(UniModule module, String name, Activity activity) throws Exception {
        // Set before any call, so every event the module fires reaches this named page.
        module.mUniSDKInstance = page(activity, name);
        // Each field falls back to a default when its property is absent; cover is put only when
        // given.
        JSONObject info = new JSONObject();
        info.put("title", System.getProperty("title", "Song"));
        info.put("num", System.getProperty("num", "1/1"));
        info.put("collect", System.getProperty("collect", "0"));
        if (System.getProperty("cover") != null) {
            info.put("cover", System.getProperty("cover"));
        }
        // The (Object) cast passes one null argument instead of a null varargs array, so call()
        // looks for an initPlayer with one parameter.
        call(module, "initPlayer", (Object) null);
        call(module, "playWithUrl", URL);
        call(module, "notifyPlay");
        call(module, "setInfo", info);
        printNotification(name + ".setInfo");
        // Long.getLong reads the position property as a long, and uses 30000 when the property is
        // absent or not a number.
        call(module, "seekTo", Long.getLong("position", 30000L));
        call(module, "pause");
        printNotification(name + ".pause");
        call(module, "start");
        call(module, "stop");
        call(module, "release");
    }

    @Test
    public void page() throws Exception {
        // The media as the device holds it, for MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(180000, 0));
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        // The service is created directly and its browser binder is registered for its component,
        // so a module's bindService reaches this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // setup() takes the activity through create, start and resume, giving the pages a live
        // Activity as their context.
        Activity activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();

        // Both modules run, one after the other, against the same service instance.
        runModule(new PlayModule(), "PlayModule", activity);
        runModule(new MediaPlayModule(), "MediaPlayModule", activity);

        // The component is built directly, with an empty container and empty component data.
        AliPlayerView view = new AliPlayerView(page(activity, "AliPlayerView"), new AbsVContainer(), new AbsComponentData());
        System.out.println("AliPlayerView host view: " + view.getHostView().getClass().getName());
        call(view, "playWithUrl", URL);
        call(view, "rotate");
        // getVersion answers through a callback, not a return value, so the lambda prints it; the
        // cast gives the lambda its UniJSCallback type.
        call(view, "getVersion", (io.dcloud.feature.uniapp.bridge.UniJSCallback) data -> System.out.println("AliPlayerView getVersion " + data));
        view.destroy();
    }
}
