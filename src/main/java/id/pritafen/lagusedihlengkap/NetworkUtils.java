/*
 * Answers connectivity and cache questions from a static application Context that init must set
 * first; until then every check returns false.
 */
package id.pritafen.lagusedihlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache checks for code that has no Context at hand (the cache service and the cache
 * tasks, also on worker threads). The screens set the application Context in onCreate.
 */
public final class NetworkUtils {

    private static volatile Context appContext;

    static void init(Context context) {
        // Keeping the application Context rather than an Activity means no screen is held after it
        // is destroyed.
        appContext = context.getApplicationContext();
    }

    static boolean isAvailable() {
        ConnectivityManager manager = getConnectivityManager();
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, and a network that is still connecting counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    /**
     * The cache lives in the app's files folder, so it can be used when that folder is there.
     */
    static boolean isCachingAllowed() {
        Context context = appContext;
        return context != null && context.getFilesDir().exists();
    }

    /**
     * Queued tracks are only downloaded on their own over a network that costs nothing per byte.
     */
    static boolean isAutoDownloadAllowed() {
        ConnectivityManager manager = getConnectivityManager();
        // isAvailable runs first, so when the manager is null the metered check is never reached.
        return isAvailable() && !manager.isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
