/*
 * Gives tests one object through which they reach the services and run the app. service() builds
 * each service once and caches it by class name, and the constructor binds the bindable intents to
 * those same instances. runUntil, run and advance pump started-service intents into onStartCommand
 * and drain the main looper. It must be created before activities are launched, since the bindings
 * and the media info provider are set up in its constructor.
 */
package id.pritafen.lagusedihlengkap;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubhost.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the Android host under Robolectric: it builds the app's real services and
 * registers the binders of the bound ones, hands each started-service intent to its service,
 * gives every MediaPlayer data source media info (the device's part), and starts the stubs/
 * server that stands in for the radio and podcast host. It also registers the device's media
 * store, where the ringtone service records the sounds it sets.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered under the authority "media", so the app's media store calls reach this provider's
     * map.
     */
    final MediaStoreRows media = Robolectric.setupContentProvider(MediaStoreRows.class, "media");
    /**
     * Keyed by class name, because bind and deliverStartedServices only know a component's class
     * name and must find the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** Robolectric also lists bound intents as started; these two are only ever bound. */
    private final Intent[] bindOnly = {
            new Intent("id.pritafen.lagusedihlengkap.audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class)};
    /**
     * Counts up across all deliveries, so each onStartCommand call gets a distinct start id.
     */
    private int startId;

    AndroidHost() throws ClassNotFoundException {
        StubServer.ensureStarted();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every source reports a 3000 ms duration with no preparation delay, which is why
                // tests advance 3100 ms to reach a track's end.
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        // The screens bind AudioService with its START or PLAY action, and the cache service with none.
        bind(bindOnly[0]);
        bind(new Intent("id.pritafen.lagusedihlengkap.audio.action.PLAY", null, app, AudioService.class));
        bind(bindOnly[1]);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // Building through Robolectric runs onCreate once; later calls return the same object,
            // so a binder and all started commands reach one instance.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    private void bind(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Robolectric then returns this binder from the cached instance for any bindService with
        // an equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(serviceClass).onBind(intent));
    }

    /**
     * Hands the started-service intents to their services and lets the main looper and the
     * worker threads run until the condition holds or the time is up.
     */
    boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Delivery comes first so intents started during the previous looper pass are handled
            // before the condition is tested.
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The condition is tested before the clock, so one last test happens after the
            // deadline has passed.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // A real sleep lets worker threads, which idling the looper does not drive, make
            // progress.
            Thread.sleep(20);
        }
    }

    /** Lets everything run for a while, with no condition. */
    void run(long millis) throws Exception {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Never true, so runUntil always runs until the time is up.
                return false;
            }
        }, millis);
    }

    /** Moves the main looper's clock on, so that timed posts (track ends, blinking) run. */
    void advance(Duration duration) {
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        // Delivering again after the clock moves picks up intents started by the posts that just
        // ran.
        deliverStartedServices();
    }

    private void deliverStartedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // filterEquals compares action, data, type, component and categories but not extras.
            // Any START intent to AudioService is therefore skipped, while PLAY intents and the
            // cache service's action intents are delivered.
            if (intent.filterEquals(bindOnly[0]) || intent.filterEquals(bindOnly[1])) {
                continue;
            }
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device's media store as an app targeting API 28 sees it (rows keep the given _data path). */
    public static final class MediaStoreRows extends ContentProvider {
        /**
         * Insertion-ordered map from row uri to the stored values, which tests read directly.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        private int nextId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and are never reused, so a deleted row's uri does not come back.
            Uri row = ContentUris.withAppendedId(uri, ++nextId);
            rows.put(row, values);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            for (Iterator<ContentValues> it = rows.values().iterator(); it.hasNext(); ) {
                // Every row whose _data path equals args[0] is removed, whatever uri or selection
                // text is passed.
                if (args[0].equals(it.next().getAsString(MediaStore.MediaColumns.DATA))) {
                    it.remove();
                    count++;
                }
            }
            return count;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only insert and delete keep state; queries, types and updates report nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
