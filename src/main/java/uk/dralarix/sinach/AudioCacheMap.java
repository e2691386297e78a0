package uk.dralarix.sinach;

import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of one audio cache file: an entry per track URI, with its file in the cache directory.
 * Beyond maxSize entries the least recently used one is dropped and its file deleted. The methods
 * are synchronized, as the players' sync tasks and the saver and updater use it off the main thread.
 */
public class AudioCacheMap {

    /** Told when the map deletes a file itself. */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The index file's format: this number, the entry count, then per entry key, file name, stored flag, state name, size. */
    private static final int FORMAT = 1;

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getCacheDirectory() {
        return directory().getPath();
    }

    /** The downloaded files' directory, in the app's private storage. */
    static File directory() {
        return new File(NetworkUtils.context.getFilesDir(), "audio_cache");
    }

    /**
     * The path of a key's file, or of a file name (CacheItem.localFile) in the cache directory;
     * "" for an entry that has no file yet.
     */
    public synchronized String getFilePath(String keyOrName) {
        CacheItem item = items.get(keyOrName);
        String name = (item != null) ? item.localFile : keyOrName;
        return name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "";
    }

    /** The path of a stored file that is there, else "". */
    public synchronized String getCachedPath(String key) {
        String path = getFilePath(key);
        return isStored(key) && new File(path).exists() ? path : "";
    }

    /** A path in the cache directory, named after the URI, that no file or other entry uses. */
    public synchronized String createFilePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        String candidate = name;
        for (int n = 1; isTaken(key, candidate); n++) {
            candidate = n + "_" + name;
        }
        return new File(getCacheDirectory(), candidate).getPath();
    }

    private boolean isTaken(String key, String name) {
        if (new File(getCacheDirectory(), name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().localFile)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).localFile = new File(path).getName();
        changed(key);
    }

    public synchronized void setStored(String key, boolean stored) {
        item(key).pinned = stored;
        changed(key);
    }

    public synchronized void setState(String key, CacheItem.State state) {
        item(key).state = state;
        changed(key);
    }

    public synchronized void setEntrySize(String key, int size) {
        item(key).size = size;
        changed(key);
    }

    public synchronized void setEntrySizeAndState(String key, int size, CacheItem.State state) {
        CacheItem item = item(key);
        item.size = size;
        item.state = state;
        changed(key);
    }

    /** Copies the other map's entries in; they win over this map's on the same key. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    // Every change is reported, so the service knows the index needs saving.
    private void changed(String key) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, items.get(key).state);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            if (entry.getKey().equals(key)) {
                continue;
            }
            eldest.remove();
            File file = new File(getCacheDirectory(), entry.getValue().localFile);
            if (entry.getValue().localFile.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }

    /** Writes the index atomically: a reader finds the old index or the new one, never a part. */
    public void save(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream stream = atomicFile.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            synchronized (this) {
                out.writeInt(FORMAT);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.localFile);
                    out.writeBoolean(item.pinned);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.size);
                }
            }
            out.flush();
            atomicFile.finishWrite(stream);
        } catch (IOException e) {
            atomicFile.failWrite(stream);
            throw e;
        }
    }

    /** Reads an index written by save; throws FileNotFoundException when there is none. */
    public static AudioCacheMap load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()));
        try {
            if (in.readInt() != FORMAT) {
                throw new IOException("Unknown audio cache index format: " + file);
            }
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.localFile = in.readUTF();
                item.pinned = in.readBoolean();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.size = in.readInt();
                map.items.put(key, item);
            }
            return map;
        } finally {
            in.close();
        }
    }
}
