package uk.dralarix.sinach;

/**
 * One entry of the audio cache index, keyed by the track's URI in AudioCacheMap.
 */
public class CacheItem {

    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public State state = State.NONE;

    /** The file is stored in the cache (kept, not to be evicted by a player). */
    public boolean pinned;

    /** The file's name in the cache directory, "" before one is given. */
    public String localFile = "";

    /** The players keep the track's resume position here. */
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
