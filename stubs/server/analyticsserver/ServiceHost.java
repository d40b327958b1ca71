package analyticsserver;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of Android that runs started services (Robolectric only records
 * startService calls): each service class the app starts is created once, and every recorded
 * start is handed to its onStartCommand, in order; a stop destroys it.
 */
public final class ServiceHost {
    private final Application application;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    public ServiceHost(Application application) {
        this.application = application;
    }

    /** Delivers the starts and stops recorded so far; returns how many starts it delivered. */
    @SuppressWarnings("unchecked")
    public int deliver() {
        int delivered = 0;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, controller);
            }
            controller.get().onStartCommand(intent, 0, ++delivered);
        }
        while ((intent = shadowOf(application).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        return delivered;
    }

    /** The running instance of a service class, or null. */
    public <T extends Service> T get(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }
}
