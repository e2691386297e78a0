package uk.dralarix.sinach;

/**
 * The audio cache as its clients see it; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /** Told of every change to a cache entry, with the entry's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
