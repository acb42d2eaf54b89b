/*
 * Stands in for the Android runtime in tests. A test calls start() to open a screen, settle()
 * after each action, and shutdown() in teardown. service() keeps one ServiceController per class
 * name in a map that settle() and shutdown() also use. The first request for a class creates its
 * service and registers its binder, so that later bindService calls from activities reach that
 * same instance. settle() passes started intents to onStartCommand with a rising startId and idles
 * every looper. It repeats until five passes in a row find nothing to do, or until ten seconds
 * pass.
 */
package com.welnovia.djkopidangdutviralremix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does for a test what Android does for the app: one instance of each service, created when first
 * started or bound, handed every intent started for it, and loopers and threads run until quiet.
 * shutdown() destroys what was started, so no receiver outlives the test in LocalBroadcastManager.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    // As Android does when the app starts, java.io.tmpdir is the app's cache directory
    private final String tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    /**
     * Keyed by class name. Insertion order is kept, so shutdown() destroys services in the order
     * they were first created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * One counter shared by all services. It is pre-incremented, so the first command settle()
     * delivers gets startId 1.
     */
    private int startId;

    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create();
            services.put(cls.getName(), service);
            Intent bind = new Intent(app, cls);
            // Runs once per class, because the service is only built once. From then on, any
            // bindService intent naming this class is answered with this instance's onBind binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        }
        return cls.cast(service.get());
    }

    /** Opens a screen as its launcher entry would, with the player and cache services to bind. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // Both services exist before setup() runs the screen's lifecycle, so the binds it makes
        // during startup find a binder.
        service(AudioService.class);
        service(AudioCacheService.class);
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        activities.add(controller);
        settle();
        return controller;
    }

    /** Runs started services, service loopers, threads and the main looper until all is quiet. */
    void settle() {
        long end = System.currentTimeMillis() + 10000;
        // A pass that did any work resets quiet to 0. The loop ends after five idle passes (about
        // 100 ms of sleeping), or at the ten-second deadline even if work remains.
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            boolean busy = false;
            // The update clause runs after every taken intent, including skipped bind intents,
            // because continue still reaches it. So draining only bind intents still counts as a
            // busy pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // Robolectric lists the intents of bindService among the started ones: those
                // carry neither an action nor extras
                if (intent.getAction() == null && intent.getExtras() == null) {
                    continue;
                }
                try {
                    // The intent's component names the service class. A class that cannot be
                    // loaded fails the test instead of being ignored.
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            quiet = busy ? 0 : quiet + 1;
            if (!busy) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    void shutdown() {
        // Skips activities the test already destroyed itself, such as a screen closed before it
        // opens a second one.
        for (ActivityController<? extends Activity> activity : activities) {
            if (!activity.get().isDestroyed()) {
                activity.destroy();
            }
        }
        // Runs after the activities are destroyed, so their onDestroy still finds the services
        // alive.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        System.setProperty("java.io.tmpdir", tmpdir);
    }
}
