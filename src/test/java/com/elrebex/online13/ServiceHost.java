/*
 * Holds one ServiceController per service class, created on first use and reused, so a bound
 * service and the one that receives started intents are the same object. forAudio binds two
 * services up front; run then loops, idling the main looper, taking the next started intent,
 * calling onStartCommand on its service and, for an IntentService, idling its worker looper so the
 * intent is handled before the next one. A service that stopped itself is destroyed and dropped
 * unless it is bound, and a later intent for it builds a fresh one.
 */
package com.elrebex.online13;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for services: Robolectric runs no service by itself, so this hands the app's
 * bound services to their clients and delivers each started intent to its service, as the system
 * would, running the main and the services' worker loopers until nothing is left to do.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; every entry has already had create() called.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Only the keys matter: a class listed here is never destroyed by run.
     */
    private final Map<String, Boolean> bound = new HashMap<>();
    /**
     * Shared by all services and incremented before use, so start ids begin at 1 and never repeat.
     */
    private int startId;

    /** Serves binds of the audio player and the audio cache, as the app's screens make them. */
    static ServiceHost forAudio() {
        return new ServiceHost()
                .bind(AudioService.class, "com.elrebex.online13.audio.action.START")
                .bind(AudioCacheService.class, "com.elrebex.online13.AudioCache.action.START");
    }

    ServiceHost bind(Class<? extends Service> type, String action) {
        Service service = controller(type).get();
        bound.put(type.getName(), true);
        Intent intent = new Intent(action, null, app, type);
        // Registers the service's binder for this intent, so a bindService call made with it gets
        // that binder instead of no connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        return (T) controller(type).get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        // The controller is built and created only the first time a class is asked for.
        return running.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
    }

    /** Delivers the started intents and runs the loopers until all is quiet. */
    void run() throws Exception {
        int quiet = 0;
        // Five empty checks in a row, 20 ms apart, count as quiet, so about 100 ms with nothing
        // started ends the loop; any intent resets the count, since handling one may start more or
        // let another thread start one.
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(20);
                continue;
            }
            quiet = 0;
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = controller(type);
            Service service = controller.get();
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService hands the intent to its own worker looper, held in the platform
                // field mServiceLooper; idling it runs onHandleIntent before the loop goes on.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            // Checked after the worker has run, since an IntentService stops itself once its queue
            // is empty.
            if (shadowOf(service).isStoppedBySelf() && !bound.containsKey(type.getName())) {
                controller.destroy();
                running.remove(type.getName());
            }
        }
    }
}
