package com.dev.app.najwa.karam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of the device that Robolectric leaves out: it creates each service the app starts or
 * binds, once, hands it its start intents and its binder, and gives the stand-in media player a
 * media info for every data source.
 */
public class AppHost
{
    public static final int TRACK_MILLIS = 30000;
    /** The port of the media host that the tracks' URLs name (localhost). */
    public static final int MEDIA_PORT = 8089;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;

    public AppHost()
    {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** Creates the service (once) and answers binds of these intents with its binder. */
    public <T extends Service> T bindable(Class<T> cls, String... actions)
    {
        T service = service(cls);
        ComponentName name = new ComponentName(app, cls);
        for (String action : actions)
        {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, cls), name, service.onBind(new Intent(action, null, app, cls)));
        }
        return service;
    }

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

    /** Runs the main looper and hands each started service its intents, until nothing is left. */
    public void pump()
    {
        ShadowApplication shadow = shadowOf(app);
        for (int round = 0; round < 100; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null)
            {
                return;
            }
            try
            {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
