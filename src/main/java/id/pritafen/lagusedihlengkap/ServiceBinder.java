/*
 * Lets a bound client reach the service instance directly. The weak reference returns null once
 * the service has been collected, so callers must check the result of get().
 */
package id.pritafen.lagusedihlengkap;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service object itself. Clients read it through serviceReference.get().
 * The reference is weak so a binder still held by the system or a client does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
