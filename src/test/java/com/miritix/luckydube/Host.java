package com.miritix.luckydube;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The system's part under Robolectric, which only records started and bound services: it creates
 * each service once, binds AudioService to whoever binds it, delivers every start command, and
 * runs an IntentService's work on its own thread until the queue is empty, as the system would.
 * Work that the app hands to AsyncTask waits until time passes.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds at most one live instance per service class, so every start command and the binding
     * reach the same object until finishWork removes it.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Shared by all services and pre-incremented, so the first delivered start gets id 1 and ids
     * never repeat within one Host.
     */
    private int startId;
    ActivityController<Audio540250> controller;

    Host() {
        Device.install();
        // AsyncTask work goes to a paused executor, so it runs only when waitFor calls runAll and
        // never during settle.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The service must exist before binding is set up: the binder handed to every client comes
        // from this same instance.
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
        // One pass can create work for another: a main-thread message may start a service, and a
        // start command may post messages. The loop ends only after a pass that delivers no start
        // and finishes no IntentService.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = deliverStarts();
            // Iterates over a copy because finishWork removes entries from the map while the loop
            // runs.
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService && finishWork((IntentService) service))
                    busy = true;
            }
        }
    }

    /**
     * Lets the clock run, a tenth of a second at a time: the background work that is due finishes,
     * and everything settles after each step.
     */
    void waitFor(long millis) {
        // Time advances in steps of 100 ms with a shorter last step, e.g. waitFor(250) idles for
        // 100, 100 and then 50 ms. Background work runs before the clock moves in each step.
        for (long done = 0; done < millis; done += 100) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(100, millis - done), TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /**
     * Turns the device: the screen is recreated from its saved state, as the system recreates it,
     * and the windows that the old screen left open close with it.
     */
    Audio540250 rotate() {
        // Taken before recreate, because afterwards controller.get returns the new activity.
        Activity old = controller.get();
        controller.recreate();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Unwraps the dialog's context until it reaches the old activity or a context that is
            // not a wrapper. Only dialogs tied to the old screen are dismissed.
            while (context instanceof ContextWrapper && context != old)
                context = ((ContextWrapper) context).getBaseContext();
            if (context == old && dialog.isShowing())
                dialog.dismiss();
        }
        settle();
        return controller.get();
    }

    /**
     * The system's managed dialogs: showDialog, dismissDialog and removeDialog run Activity's own
     * code, which prepares a dialog each time it shows it, saves it with the screen and restores it
     * on the new one; Robolectric keeps a record of its own instead. robolectric.properties
     * installs it.
     */
    @Implements(Activity.class)
    public static final class Dialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own method, bypassing the ShadowActivity code this class
            // overrides.
            return reflector(ManagedDialogs.class, activity).showDialog(id, args);
        }

        @Override
        @Implementation
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, activity).dismissDialog(id);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface ManagedDialogs {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    private boolean deliverStarts() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Start intents must name an explicit component, since the class is looked up from
                // it. Each one gets the next start id.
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
        // && binds tighter than ||. A service with no looper is skipped, and so is one whose queue
        // is idle unless it stopped itself. Pending work is always run and then destroys the
        // service.
        if (looper == null || shadowOf(looper).isIdle() && !shadowOf(service).isStoppedBySelf())
            return false;
        shadowOf(looper).idle();
        service.onDestroy();
        // Removed so that a later start for this class creates a fresh instance through service().
        services.remove(service.getClass());
        return true;
    }

    static Looper serviceLooper(IntentService service) {
        try {
            // IntentService keeps its worker looper in a private field, read here by reflection.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
