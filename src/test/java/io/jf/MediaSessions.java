/*
 * Each created session gets one Record, whose two dynamic proxies share that Record's callback
 * list, its last metadata and its last playback state. Session-side calls update that state and
 * pass it to every registered controller callback. Controller-side calls read the state, change
 * the callback list, or are renamed by reflection into a call on the session's ISessionCallback.
 * Anything neither side handles goes to one fallback that answers asBinder, the Object methods and
 * getPackageName; for other methods it gives zero, false or null by return type.
 */
package io.jf;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's media session service, which Robolectric leaves out (its sessions reach no
 * controller). A session gets an ISession, and its token an ISessionController, that carry
 * commands and transport controls from controllers to the session's callback and metadata,
 * playback state and session events back to the controllers' callbacks, each Bundle written and
 * read through a Parcel as binder does. Use with
 * {@code @Config(shadows = {MediaSessions.Manager.class, MediaSessions.Controller.class})}.
 */
public class MediaSessions {

    /**
     * Each createSession call builds its own Record, so two sessions share no callbacks or state.
     */
    @Implements(MediaSessionManager.class)
    public static class Manager extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub cbStub, String tag, Bundle sessionInfo) {
            return new Record(cbStub, tag).session;
        }
    }

    /** Leaves MediaController to its own code, which reaches the session through its token. */
    @Implements(MediaController.class)
    public static class Controller {
    }

    static Bundle viaParcel(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            // The read has to start where the write began; without the rewind, readBundle would
            // start at the end of the written data.
            parcel.setDataPosition(0);
            return parcel.readBundle(MediaSessions.class.getClassLoader());
        } finally {
            // recycle in finally returns the Parcel to the pool even when the write or the read
            // throws.
            parcel.recycle();
        }
    }

    /**
     * Both proxies close over the same Record. A callback the controller registers is therefore
     * what setMetadata or sendEvent on the session later reaches, and getMetadata returns whatever
     * setMetadata last stored.
     */
    private static class Record {
        final ISessionCallback cbStub;
        final String tag;
        /**
         * One Binder answers asBinder for both proxies, so the session and its controller report
         * the same binder.
         */
        final Binder binder = new Binder();
        /**
         * Duplicates are kept, so a callback registered twice is called twice and needs two
         * unregisterCallback calls to leave.
         */
        final List<ISessionControllerCallback> callbacks = new ArrayList<>();
        /**
         * Both stay null until the session first sets them, and until then getMetadata and
         * getPlaybackState return null.
         */
        MediaMetadata metadata;
        PlaybackState state;
        final ISession session;
        final ISessionController controller;

        Record(ISessionCallback cbStub, String tag) {
            this.cbStub = cbStub;
            this.tag = tag;
            session = (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(),
                    new Class<?>[]{ISession.class}, (proxy, method, args) -> onSession(proxy, method, args));
            controller = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                    new Class<?>[]{ISessionController.class}, (proxy, method, args) -> onController(proxy, method, args));
        }

        private Object onSession(Object proxy, Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "setMetadata":
                    metadata = (MediaMetadata) args[0];
                    // Iterating a copy lets a callback register or unregister during the call
                    // without a ConcurrentModificationException on the live list.
                    for (ISessionControllerCallback cb : new ArrayList<>(callbacks)) {
                        cb.onMetadataChanged(metadata);
                    }
                    return null;
                case "setPlaybackState":
                    state = (PlaybackState) args[0];
                    for (ISessionControllerCallback cb : new ArrayList<>(callbacks)) {
                        cb.onPlaybackStateChanged(state);
                    }
                    return null;
                case "sendEvent":
                    for (ISessionControllerCallback cb : new ArrayList<>(callbacks)) {
                        // Each callback gets its own parcelled copy of the extras, so one callback
                        // changing its Bundle cannot change what the next one receives.
                        cb.onEvent((String) args[0], viaParcel((Bundle) args[1]));
                    }
                    return null;
                default:
                    return other(proxy, method, args);
            }
        }

        private Object onController(Object proxy, Method method, Object[] args) throws Exception {
            switch (method.getName()) {
                case "registerCallback":
                    // registerCallback carries the callback as its second argument, while
                    // unregisterCallback carries it as its first.
                    callbacks.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    // remove(Object) drops the first equal entry and does nothing if the callback
                    // was never added.
                    callbacks.remove(args[0]);
                    return null;
                case "getMetadata":
                    return metadata;
                case "getPlaybackState":
                    return state;
                default:
                    // A controller call that toSession forwards returns null to its caller; any
                    // other call goes to the shared fallback.
                    return toSession(method, args) ? null : other(proxy, method, args);
            }
        }

        /**
         * A controller's call foo(packageName, rest...) or sendFoo(packageName, rest...) reaches
         * the session's callback as onFoo(packageName, pid, uid, rest...).
         */
        private boolean toSession(Method method, Object[] args) throws Exception {
            // For a call seekTo(pkg, 5000L), name stays seekTo and target becomes onSeekTo. Only a
            // method taking four parameters matches, and it is invoked as (pkg, pid, uid, 5000L).
            // Only a leading "send" is removed.
            String name = method.getName().replaceFirst("^send", "");
            // A call with no arguments, or whose first argument is not a String, is left to the
            // fallback.
            if (args == null || !(args[0] instanceof String)) {
                return false;
            }
            String target = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method m : ISessionCallback.class.getMethods()) {
                // The count check picks the overload that takes the caller's arguments plus pid
                // and uid; the first method that matches both name and count wins.
                if (m.getName().equals(target) && m.getParameterCount() == args.length + 2) {
                    Object[] call = new Object[args.length + 2];
                    call[0] = args[0];
                    // The pid and uid are the test process's own, since the caller and the session
                    // both run in it.
                    call[1] = Process.myPid();
                    call[2] = Process.myUid();
                    for (int i = 1; i < args.length; i++) {
                        // Bundles are copied through a Parcel; other arguments pass unchanged.
                        call[i + 2] = args[i] instanceof Bundle ? viaParcel((Bundle) args[i]) : args[i];
                    }
                    m.invoke(cbStub, call);
                    return true;
                }
            }
            return false;
        }

        /**
         * Object methods reach the invocation handler too, so equals and hashCode are answered by
         * identity here and each proxy equals only itself.
         */
        private Object other(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "asBinder":
                    return binder;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "MediaSessions(" + tag + ")";
                // This is the same package as the resource class R that the service test imports.
                case "getPackageName":
                    return "uni.dcloud.io.uniplugin_module";
                default:
                    // Other methods return false, 0L or 0 for these three primitive return types
                    // and null for everything else, void included.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    if (type == long.class) {
                        return 0L;
                    }
                    if (type == int.class) {
                        return 0;
                    }
                    return null;
            }
        }
    }
}
