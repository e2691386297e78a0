package uk.dralarix.sinach;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.preference.PreferenceManager;

import java.io.File;

/**
 * The audio cache's checks of the network, the cache storage and the download setting. Its callers
 * pass no Context: AudioCacheService.onCreate hands it the application context (init) before
 * anything asks, as every caller uses the cache service.
 */
public class NetworkUtils {

    /** The setting: start the downloads still queued in the cache. */
    public static final String AUTO_DOWNLOAD = "auto_download";

    static Context context;

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** A network connection is up. */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The cache directory can be used, so its files can be checked. */
    public static boolean isStorageAvailable() {
        File directory = AudioCacheMap.directory();
        return directory.isDirectory() || directory.mkdirs();
    }

    public static boolean isAutoDownloadAllowed() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AUTO_DOWNLOAD, true);
    }
}
