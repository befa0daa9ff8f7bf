package com.mivorio.dev455392.app967411;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric records started and bound services but runs none. This host plays Android's part
 * for the app: each started intent reaches its service's onStartCommand (an IntentService then
 * works on its own thread), the screens' bindings reach AudioService and AudioCacheService, a
 * service that stops itself is destroyed, and AsyncTasks run on background threads. settle() waits
 * until all of that has finished.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final java.util.List<Future<?>> tasks = new java.util.ArrayList<>();
    private final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<>());
    private final java.util.List<Intent> bindOnly = new java.util.ArrayList<>();
    private int startId;

    AppHost() {
        // A new process: no receiver of an earlier test's services, and java.io.tmpdir at the app's
        // cache dir, as Android sets it.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            synchronized (tasks) {
                tasks.add(background.submit(command));
            }
        });
        bindOnly.add(bindable(AudioService.class, "com.mivorio.dev455392.app967411.audio.action.START"));
        bindable(AudioService.class, "com.mivorio.dev455392.app967411.audio.action.PLAY");
        bindOnly.add(bindable(AudioCacheService.class, null));
    }

    /**
     * Robolectric also lists a bound intent as started: the START and plain intents are only ever
     * bound, and an intent that was both started and bound is started once.
     */
    private Intent bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(intent));
        return intent;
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

    void start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs everything the app started until nothing is left to do.
     */
    void settle() {
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (handled.add(intent) && !isBindOnly(intent))
                    start(intent);
            }
            for (Service service : services.values().toArray(new Service[0])) {
                Looper worker = workerOf(service);
                if (worker != null && !shadowOf(worker).isIdle()) {
                    shadowOf(worker).idle();
                    busy = true;
                }
            }
            busy |= awaitTasks();
            for (Map.Entry<Class<?>, Service> entry : services.entrySet().toArray(new Map.Entry[0])) {
                if (shadowOf(entry.getValue()).isStoppedBySelf() && entry.getKey() != AudioService.class && entry.getKey() != AudioCacheService.class) {
                    Looper worker = workerOf(entry.getValue());
                    if (worker == null || shadowOf(worker).isIdle()) {
                        services.remove(entry.getKey());
                        entry.getValue().onDestroy();
                        busy = true;
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy && shadowOf(app).peekNextStartedService() == null)
                return;
        }
        throw new AssertionError("The app did not settle");
    }

    private boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            if (bound.filterEquals(intent))
                return true;
        }
        return false;
    }

    private boolean awaitTasks() {
        boolean waited = false;
        while (true) {
            Future<?> task;
            synchronized (tasks) {
                if (tasks.isEmpty())
                    return waited;
                task = tasks.remove(0);
            }
            try {
                task.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            waited = true;
        }
    }

    private static Looper workerOf(Service service) {
        if (!(service instanceof IntentService))
            return null;
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
