package com.elrerex.juicewrld;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for started services: each intent that the code starts goes to one
 * running instance of its service, and an IntentService's worker is waited for.
 */
final class Services {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    private Services() {
    }

    /** Forgets the running instances; call before each test. */
    static void reset() {
        running.clear();
        // LocalBroadcastManager keeps one static instance across tests, with every receiver that
        // earlier tests' services registered; a new one serves only this test's.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Delivers the intent to its service's running instance, creating it first if needed. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
        return (T) controller.get();
    }

    /** Waits until an IntentService has handled what it was given, then delivers what it posted. */
    static void finish(Service service) {
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
        }
        idle();
    }

    /** Runs the main thread's posted work, local broadcasts among it. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts and finishes every service asked for, including those that they start in turn. */
    static int runStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int count = 0;
        idle();
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            finish(start(intent));
            count++;
        }
        return count;
    }
}
