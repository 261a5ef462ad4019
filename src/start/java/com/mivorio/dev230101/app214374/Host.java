// The Android system's part for the app's services, on Robolectric, which records startService and
// bindService calls instead of running them: the start and the tests hand the app's binds the
// binders of its own service classes, and run the services it starts, as the system would.
package com.mivorio.dev230101.app214374;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Host {
    /** The length of every sound that Robolectric's media player is given, in milliseconds. */
    public static final int SOUND_LENGTH = 400;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class, as the system keeps one per component. The map keeps
     * insertion order, so shutDown destroys services in the order they were created.
     */
    private final Map<Class<?>, Service> running = new LinkedHashMap<>();
    /**
     * Holds every intent given to bind. Entries are never removed, so destroyStopped never
     * destroys a bound service.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Each start gets a new, rising id, as the system passes to onStartCommand.
     */
    private int startId;

    /**
     * Clears what the app keeps in static fields, which outlive one Robolectric application, gives
     * the media player every sound, and hands the screen's two binds their services.
     */
    public Host() throws ReflectiveOperationException {
        // These resets come before the binds below, which create the services.
        staticField(AudioCacheService.class, "cacheMaps").set(null, null);
        ((Collection<?>) staticField(AudioService.class, "running").get(null)).clear();
        Audio20769_PlaylistManager.setCurrentPlaylist(null);
        // Every data source becomes a 400 ms sound with no preparation delay, so a track ends
        // after SOUND_LENGTH of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(SOUND_LENGTH, 0);
            }
        });
        // The intent is kept, so a started intent equal to it by filterEquals counts as this bind
        // and is not started.
        bind(new Intent("com.mivorio.dev230101.app214374.soundboard.action.START", null, app, SoundboardService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    private static Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Hands a bind with this intent the binder of its service, which runs from now on. */
    public void bind(Intent intent) {
        Service service = service(intent.getComponent());
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** The running instance of a service class, created the first time it is asked for. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(new ComponentName(app, serviceClass));
    }

    private Service service(ComponentName component) {
        try {
            Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
            Service service = running.get(serviceClass);
            if (service == null) {
                // create() runs onCreate once. Later calls reuse this instance until
                // destroyStopped or shutDown removes it.
                service = Robolectric.buildService(serviceClass).create().get();
                running.put(serviceClass, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(component.getClassName(), e);
        }
    }

    /** Delivers one intent to its service's onStartCommand, as startService does. */
    public void start(Intent intent) {
        // Flags are 0, so the intent arrives as a first delivery, not a redelivery or retry.
        service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
    }

    /**
     * Runs what the main looper, the services' worker threads and the background tasks hold, and
     * the services that the app starts, until nothing is pending. A service that stopped itself and
     * is not bound is destroyed. Intents that only stand for a bind are not started.
     */
    public void runPending() throws InterruptedException {
        // Each round drains every queue before taking one started intent, so work queued by one
        // start runs before the next start.
        while (true) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!isBindIntent(intent)) {
                start(intent);
            }
        }
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void idle() throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // This no-op is queued behind the serial executor's tasks, so once it runs, every
            // earlier task has run. The wait gives up after 30 seconds without failing.
            CountDownLatch tasksDone = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
            tasksDone.await(30, TimeUnit.SECONDS);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose thread has ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // This runs inside the loop because a task that just ran may have called stopSelf.
            destroyStopped();
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    private void destroyStopped() {
        // The loop walks a copy because it removes entries.
        for (Map.Entry<Class<?>, Service> entry : new ArrayList<>(running.entrySet())) {
            Service service = entry.getValue();
            // A service that is still bound outlives its stopSelf, as on Android.
            if (shadowOf(service).isStoppedBySelf() && !isBound(service)) {
                service.onDestroy();
                running.remove(entry.getKey());
            }
        }
    }

    private boolean isBound(Service service) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.getComponent().getClassName().equals(service.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    /** Destroys every service that runs, as the system does when the app's process ends. */
    public void shutDown() {
        // Services are destroyed whether bound or not, with no unbind first. After this, service()
        // creates fresh instances.
        for (Service service : running.values()) {
            service.onDestroy();
        }
        running.clear();
    }
}
