/*
 * Makes the app's services, AsyncTasks and media run under Robolectric inside a single test
 * thread. The constructor installs everything first: a media info provider, an executor that only
 * queues AsyncTask work, mounted storage, and bind answers for the two services the screens bind.
 * So a test builds an AppHost before it sets up any activity. Every service lives once in a map
 * keyed by class name, so the instance a screen binds is the same one that pump later hands start
 * intents. pump drains the looper, the queued tasks and the started services in that priority.
 * stop tears the services and the static cache state down.
 */
package com.dev.app.najwa.karam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The part of the device that Robolectric leaves out: it creates each service the app starts or
 * binds, once, hands it its start intents and its binder, gives the stand-in media player a media
 * info for every data source, and mounts the external storage. pump() runs what the device would
 * run meanwhile: the main looper, the app's AsyncTasks (in order, on this thread) and each
 * IntentService's work (on its own worker thread, waited for). Tests that show an activity's
 * managed dialogs add @Config(shadows = AppHost.ManagedDialogs.class).
 */
public class AppHost
{
    /**
     * Every data source reports this length, 30000 ms (0:30), and no preparation delay.
     */
    public static final int TRACK_MILLIS = 30000;
    /** The port of the media host that the tracks' URLs name (localhost). */
    public static final int MEDIA_PORT = 8089;
    /**
     * Prefix of the app's intent action strings.
     */
    private static final String P = "com.dev.app.najwa.karam.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so bindable, service and pump all reach one instance per service class.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * AsyncTask work captured by the executor override; it runs only when pump polls it, one task
     * at a time, in the order submitted.
     */
    private final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    /**
     * Rises by one for each start intent pump delivers, so the services see start ids 1, 2, 3 and
     * so on.
     */
    private int startId;

    public AppHost()
    {
        // Whatever URL or file the player is given, it gets the same info, so no test has to
        // register each track.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks no longer run by themselves: their work waits in tasks until pump takes it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The binds the screens make: the player, and the download cache.
        bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        // Only these action strings are answered; binding any other intent to these classes gets
        // no binder from this host.
        bindable(AudioCacheService.class, P + "AudioCache.action.START");
    }

    /** Creates the service (once) and answers binds of these intents with its binder. */
    public <T extends Service> T bindable(Class<T> cls, String... actions)
    {
        // Created (or reused) before registering, so the binder handed out belongs to the instance
        // pump will later start.
        T service = service(cls);
        ComponentName name = new ComponentName(app, cls);
        for (String action : actions)
        {
            // For each action, an intent with that action and this class resolves to this
            // component and to the binder that onBind returns for it; onBind is called once per
            // action.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, cls), name, service.onBind(new Intent(action, null, app, cls)));
        }
        return service;
    }

    /**
     * Returns the single instance for cls, creating it on first use; create runs onCreate only,
     * and start intents come later through pump.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls)
    {
        Service service = services.get(cls.getName());
        if (service == null)
        {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and the queued AsyncTasks, and hands each started service its intents
     * (an IntentService's work is waited for), until nothing is left.
     */
    public void pump()
    {
        ShadowApplication shadow = shadowOf(app);
        // At most 200 steps; an app that keeps queueing new work fails below instead of hanging
        // the test.
        for (int round = 0; round < 200; round++)
        {
            // Idling first lets whatever the previous step posted to the main thread run before
            // the next task or service starts.
            shadowOf(Looper.getMainLooper()).idle();
            Runnable task = tasks.poll();
            if (task != null)
            {
                task.run();
                // Tasks take priority over started services; after each task the loop idles the
                // looper again.
                continue;
            }
            // A start intent is delivered only once the looper and the task queue are empty; when
            // none is left either, everything has settled and the pump ends.
            Intent intent = shadow.getNextStartedService();
            if (intent == null)
            {
                return;
            }
            try
            {
                // The intent's component names the class, and service() returns the same instance
                // that any bind already got.
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService)
                {
                    // An IntentService handles the intent on its own worker thread, so the pump
                    // blocks until that work is done before going on.
                    awaitWorker((IntentService) service);
                }
            }
            catch (ReflectiveOperationException | InterruptedException e)
            {
                // Class lookup failures and interruptions surface as unchecked errors that fail
                // the test.
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("the app keeps starting work");
    }

    /**
     * Destroys the services, as the end of the app's process would; the cache maps that
     * AudioCacheService keeps in a static field go with the process, as the next run has new folders.
     */
    public void stop() throws ReflectiveOperationException
    {
        // Each service gets onDestroy, and the map is emptied so the next service() call builds a
        // fresh instance.
        for (Service service : services.values())
        {
            service.onDestroy();
        }
        services.clear();
        // Reflection with access checks off sets the static field to null for all instances at
        // once.
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
    }

    /**
     * Posts a marker to the IntentService's worker looper; because the looper handles messages in
     * order, the latch opens only after every intent queued before the marker has been handled.
     */
    static void awaitWorker(IntentService service) throws ReflectiveOperationException, InterruptedException
    {
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        final CountDownLatch done = new CountDownLatch(1);
        new Handler((Looper) field.get(service)).post(done::countDown);
        // Waits up to 30 s, then fails naming the service instead of blocking forever.
        if (!done.await(30, TimeUnit.SECONDS))
        {
            throw new IllegalStateException(service.getClass().getSimpleName() + " is still busy");
        }
    }

    /**
     * An activity's managed dialogs as the device has them: Robolectric's own keeps them apart,
     * so removeDialog leaves the dialog up and a recreated activity loses them.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @ForType(Activity.class)
        interface Dialogs
        {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args)
        {
            // Shows and keeps the dialog through the real activity, so a later dismiss or remove
            // finds it.
            return reflector(Dialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void showDialog(int id)
        {
            // The one-argument form goes through the two-argument one, so both reach the real
            // implementation.
            showDialog(id, null);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id)
        {
            reflector(Dialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id)
        {
            reflector(Dialogs.class, realActivity).removeDialog(id);
        }
    }
}
