/*
 * Answers, through static methods, whether the device has a connection, a Wi-Fi connection or a
 * connection that is not metered, and whether the cache folder can be read. Every check reads the
 * one application context stored by init. Before init, every check returns false, because the
 * manager and the context are both null.
 */
package com.elrebex.online13;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the device's network allows now: any connection, a Wi-Fi connection, or caching (a
 * connection that is not metered), and whether the storage of the audio cache can be read. It asks
 * the ConnectivityManager through the application context given to {@link #init}, which the app
 * calls before it starts the audio cache.
 */
public final class NetworkState {

    /**
     * Volatile, so a context stored by init on one thread is seen by checks made on other threads.
     */
    private static volatile Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        // Keeps the application context instead of the caller's, so a screen passed in is not held
        // after it closes.
        appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }

    /**
     * True when there is a connected network.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isWifiAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() &&
                info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when tracks may be downloaded into the cache on their own: the connected network is
     * not metered.
     */
    public static boolean isCachingAllowed() {
        ConnectivityManager manager = getManager();
        // isAvailable is checked first, so a disconnected network never counts as unmetered; with
        // no context the manager is null and the answer is false.
        return isAvailable() && manager != null && !manager.isActiveNetworkMetered();
    }

    /**
     * True when the storage that holds the audio cache, the app's cache folder, can be read. It
     * does not depend on the network: downloaded tracks stay usable offline.
     */
    public static boolean isStorageAvailable() {
        // The field is read once into a local, so a concurrent init cannot change it between the
        // null check and its use.
        Context context = appContext;
        return context != null && context.getCacheDir().canRead();
    }

    private static ConnectivityManager getManager() {
        // The field is read once into a local for the same reason as in isStorageAvailable.
        Context context = appContext;
        return (context != null) ?
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) :
                null;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = getManager();
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }
}
