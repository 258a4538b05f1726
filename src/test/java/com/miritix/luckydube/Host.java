package com.miritix.luckydube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The system's part under Robolectric, which only records started and bound services: it creates
 * each service once, binds AudioService to whoever binds it, delivers every start command, and
 * runs an IntentService's work on its own thread until the queue is empty, as the system would.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    ActivityController<Audio540250> controller;

    Host() {
        Device.install();
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
    }

    Audio540250 start() {
        controller = Robolectric.buildActivity(Audio540250.class).setup();
        settle();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs everything that is due now: main-thread messages, start commands and worker queues. */
    void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = deliverStarts();
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService && finishWork((IntentService) service))
                    busy = true;
            }
        }
    }

    /** Lets the clock run, a tenth of a second at a time, settling after each step. */
    void waitFor(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(100, millis - done), TimeUnit.MILLISECONDS);
            settle();
        }
    }

    private boolean deliverStarts() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    /** Waits for an IntentService's queue to run dry; then the system destroys it. */
    private boolean finishWork(IntentService service) {
        Looper looper = serviceLooper(service);
        if (looper == null || shadowOf(looper).isIdle() && !shadowOf(service).isStoppedBySelf())
            return false;
        shadowOf(looper).idle();
        service.onDestroy();
        services.remove(service.getClass());
        return true;
    }

    static Looper serviceLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
