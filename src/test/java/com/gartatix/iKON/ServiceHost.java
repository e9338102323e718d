package com.gartatix.iKON;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part for tests and runs: hands each started intent to the service it names, creating
 * the service once, as Android does.
 */
class ServiceHost {
    private final Map<String, Service> running = new HashMap<>();

    /**
     * Drops the LocalBroadcastManager of an earlier test, with the receivers registered there.
     */
    ServiceHost() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    void deliver() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name))
                running.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get());
            running.get(name).onStartCommand(intent, 0, 1);
        }
    }

    /**
     * One step of waiting for a result: delivers, runs the main looper, then lets workers go on.
     */
    void step() throws Exception {
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
