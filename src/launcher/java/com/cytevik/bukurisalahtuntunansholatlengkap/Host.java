package com.cytevik.bukurisalahtuntunansholatlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android's host that Robolectric leaves undone: it only records startService and
 * bindService. This creates each service the app starts or binds, once, hands it the intents
 * started for it, and hands AudioCacheService's binder to those that bind it. Each Host is a
 * new process of the app.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // A new process: the statics of the app and its libraries start afresh.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
        PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.setCurrentPlaylist(null);
        Intent bind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
                service(AudioCacheService.class).onBind(bind));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    /**
     * Runs the main thread and the started services until done holds, for at most timeoutMillis.
     */
    void runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                ComponentName component = intent.getComponent();
                // Robolectric records each bindService here too; the app starts AudioCacheService
                // only with an action.
                if (intent.getAction() == null && component.getClassName().equals(AudioCacheService.class.getName())) continue;
                try {
                    service(Class.forName(component.getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
