package com.mivorio.dev137436.app218339;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android system for the app under Robolectric: it runs the services the app
 * starts, binds and stops (one instance per service class, as Android does), and delivers what the
 * app's threads post to the main thread.
 */
final class Host {

    /**
     * One controller per service class name, as Android keeps one instance per service.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Id of each service's latest start. startId is never reset, so ids never repeat across tests.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Gets the host ready: the services the pages bind, shared storage mounted as on a device, and a
     * media player that plays any source.
     */
    static void setUp() {
        // Services and local broadcast receivers of an earlier test go, as with a new process.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        lastStartIds.clear();
        // Receivers registered by pages and services of the last test go with the old instance.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The app's own static state outlives a test here, as it would outlive a page on a device.
        ReflectionHelpers.setStaticField(Radio25163_PlaylistManager.class, "status", PlaylistStatus.NONE);
        Radio25163_PlaylistManager.setPendingPlaylist(null);
        // Drops the cache maps the service holds statically.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Registered so a page's bindService gets the same instance that service() hands out.
        bind("com.mivorio.dev137436.app218339.audio.action.START", AudioService.class);
        bind("com.mivorio.dev137436.app218339.audio.action.PLAY", AudioService.class);
        bind("com.mivorio.dev137436.app218339.AudioCache.action.START", AudioCacheService.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source is 180000 ms (3 min) long and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    private static void bind(final String action, final Class<? extends Service> cls) {
        final Intent intent = new Intent(action, null, app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), cls), service(cls).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(final Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return (T) controller.get();
    }

    static <T extends Activity> ActivityController<T> start(final Class<T> cls, final Intent intent) {
        // setup() takes the page from create through resume. The round after it delivers any
        // services the page started.
        final ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        run();
        return controller;
    }

    /** One round: main-thread work, then the services stopped and started meanwhile. */
    static void run() {
        // Main-thread work runs first, since it may start or stop services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Stops first: a page stops a service when it pauses, before it starts it again.
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            final Service service;
            try {
                service = service(Class.forName(name).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // A new id per start, kept to tell a stop for an older start from one for the latest.
            lastStartIds.put(name, ++startId);
            service.onStartCommand(intent, 0, startId);
            // Work posted by this start runs before the next start is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A service that stopped itself after its latest start goes away, as on a device.
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            // Zero means stopSelf() with no id, which always stops the service. A stopSelf id from
            // an older start leaves it running.
            final int stopId = shadowOf(entry.getValue().get()).getStopSelfId();
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()
                    && (stopId == 0 || stopId == lastStartIds.getOrDefault(entry.getKey(), 0))) {
                entry.getValue().destroy();
                it.remove();
            }
        }
        // Runs work posted from onDestroy.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void destroy(final String name) {
        final ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Builds a view's context menu as a long press does, and selects the entry of the group. */
    static boolean selectContextMenuItem(final Activity activity, final View view, final int group) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        // The first entry of the group wins. With none, the test fails here rather than on a false
        // return.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        throw new AssertionError("No context menu entry of group " + group);
    }

    /** Runs rounds until the condition holds, for at most ten seconds. */
    static boolean waitFor(final Callable<Boolean> condition) {
        // Deadline 10000 ms from now. The condition is still checked once after the deadline
        // passes, since the check comes before the time test.
        final long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                run();
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                // The pause lets download and server threads move on between rounds.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
