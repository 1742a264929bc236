package it.talnolia.mobile.n21.music;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;
import android.service.media.MediaBrowserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import it.talnolia.mobile.n21.mediaplayer.MusicService;

/**
 * The host's part of playback, which Robolectric leaves out: the system's media session service (a
 * controller's command reaches the session's callback, and the session's metadata and state reach
 * the controllers' callbacks, as the system routes them), the binding of MusicService to the
 * player's MediaBrowser, and the media files known to Robolectric's MediaPlayer. Test classes that
 * use it run with {@link DeviceMediaController}.
 */
final class MediaHost {

    /** Controller command -> session callback method (the system adds the caller's pid and uid). */
    private static final Map<String, String> ROUTES = Map.of("play", "onPlay", "pause", "onPause", "next", "onNext",
            "previous", "onPrevious", "seekTo", "onSeekTo", "playFromMediaId", "onPlayFromMediaId",
            "sendCommand", "onCommand", "stop", "onStop", "prepare", "onPrepare");

    /** Replaces Robolectric's stand-in: MediaController runs its own code, talking to the session service below. */
    @Implements(MediaController.class)
    public static class DeviceMediaController {
    }

    private MediaHost() {
    }

    /** Installs the session service, then creates MusicService and binds it, as the system does on the player's connect. */
    static MusicService startMusicService() {
        // Animations off, as the device's developer option does: Robolectric's frames advance its
        // clock, so the seek bar's animation would otherwise run a playing queue to its end at once.
        ValueAnimator.setDurationScale(0f);
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager.class), "mService",
                iface(ISessionManager.class, (m, a) -> m.getName().equals("createSession") ? session((ISessionCallback) a[1]) : null));
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE);
        MusicService service = Robolectric.buildService(MusicService.class, bind).create().get();
        IBinder binder = service.onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class), binder);
        return service;
    }

    /** Makes an audio file or URL playable by Robolectric's MediaPlayer, with its length. */
    static void media(String pathOrUrl, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pathOrUrl), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** One session record: flags, metadata and state from the session; commands to its callback. */
    private static ISession session(ISessionCallback callback) {
        long[] flags = {0};
        MediaMetadata[] metadata = {null};
        PlaybackState[] state = {null};
        List<ISessionControllerCallback> controllers = new ArrayList<>();
        ISessionController controller = iface(ISessionController.class, (m, a) -> {
            switch (m.getName()) {
                case "getFlags": return flags[0];
                case "getMetadata": return metadata[0];
                case "getPlaybackState": return state[0];
                case "getPackageName": return RuntimeEnvironment.getApplication().getPackageName();
                case "registerCallback": controllers.add((ISessionControllerCallback) a[1]); return null;
                case "unregisterCallback": controllers.removeIf(c -> c.asBinder() == ((ISessionControllerCallback) a[0]).asBinder()); return null;
            }
            String route = ROUTES.get(m.getName());
            if (route != null) {
                Object[] args = new Object[a.length + 2];
                args[0] = a[0];
                args[1] = Process.myPid();
                args[2] = Process.myUid();
                System.arraycopy(a, 1, args, 3, a.length - 1);
                for (Method target : ISessionCallback.class.getMethods())
                    if (target.getName().equals(route) && target.getParameterCount() == args.length) target.invoke(callback, args);
            }
            return null;
        });
        return iface(ISession.class, (m, a) -> {
            switch (m.getName()) {
                case "getController": return controller;
                case "setFlags": flags[0] = (Integer) a[0]; break;
                case "getBinderForSetQueue": return new Binder();
                case "setMetadata":
                    metadata[0] = (MediaMetadata) a[0];
                    for (ISessionControllerCallback c : new ArrayList<>(controllers)) c.onMetadataChanged(metadata[0]);
                    break;
                case "setPlaybackState":
                    state[0] = (PlaybackState) a[0];
                    for (ISessionControllerCallback c : new ArrayList<>(controllers)) c.onPlaybackStateChanged(state[0]);
                    break;
                case "destroySession":
                    for (ISessionControllerCallback c : new ArrayList<>(controllers)) c.onSessionDestroyed();
                    break;
            }
            return null;
        });
    }

    interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    /** A local binder interface answering through the handler (defaults for anything it leaves out). */
    @SuppressWarnings("unchecked")
    private static <T extends IInterface> T iface(Class<T> type, Handler handler) {
        Binder binder = new Binder();
        T proxy = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("asBinder")) return binder;
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? p == a[0]
                    : m.getName().equals("hashCode") ? System.identityHashCode(p) : type.getSimpleName();
            Object result = handler.handle(m, a == null ? new Object[0] : a);
            Class<?> r = m.getReturnType();
            if (result != null || !r.isPrimitive() || r == void.class) return result;
            return r == boolean.class ? false : r == long.class ? 0L : r == float.class ? 0f : r == double.class ? 0d : 0;
        });
        binder.attachInterface(proxy, type.getName());
        return proxy;
    }
}
