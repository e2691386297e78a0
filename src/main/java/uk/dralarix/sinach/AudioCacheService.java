/*
 * Keeps an in-memory cache map of audio files keyed by source URI, starts downloads into it
 * through FileDownloader, and reports every outcome to the app as local broadcasts. Cache contents
 * are persisted per filename: setFile saves the outgoing map through AudioCacheSaver and loads or
 * merges the incoming one through AudioCacheLoader, handing each map over by registering it under
 * its filename in a static map. Three inner receivers take the replies of the downloader, saver,
 * loader and updater services and update the shared fields savingFilename, loadingFilename,
 * pendingDownloads and activeDownloads. Each started download raises activeDownloads and holds the
 * service in the foreground; each finishing reply lowers it, and at zero the cache is saved if
 * changed and the foreground notification removed. onCreate must run first, as it sets
 * broadcastManager, the notification channel, the status listener and the receivers that all later
 * steps rely on.
 */
package uk.dralarix.sinach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Maintains a collection of audio files.
 * These may be files that were downloaded at some time, or files that are actively being used.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    // Caches by filename, kept in a static map so they outlive the service instance
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Filename of the cache map in use. It starts empty, so the first setFile call takes the
     * merging branch. Download replies compare their AUDIO_CACHE_FILENAME extra against it to
     * decide whether they belong to the current map.
     */
    private String currentFilename = "";
    /**
     * Filename of the save now running, or empty. It blocks a second save of the same name and is
     * reset only by a SAVED, CANCELLED or ERROR reply naming it, or by onCreate and onDestroy.
     */
    private String savingFilename;
    /**
     * Filename of the normal load now running, or empty. Loader replies for any other name are
     * ignored by the CANCELLED, FILE_NOT_FOUND and ERROR handlers.
     */
    private String loadingFilename;
    /**
     * A filename to load once the running save ends; each saver outcome loads it when non-empty
     * and then empties it, and loadFile also empties it when it starts that name.
     */
    private String queuedFilename = "";
    /**
     * Set on SAVED to the time the save started, not the time it ended. Example: a save starts at
     * 100 ms, a status change comes at 150 ms, SAVED arrives at 200 ms; lastSaveTime becomes 100,
     * and 150 > 100 keeps hasChangedSinceSave true.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Stamped by the status listener and after each successful load; hasChangedSinceSave compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    // The default maximum size of the cache
    static int getDefaultCacheSize()
    {
        // Every AudioCacheMap this service creates, in the field initializer, switchToFile and
        // onCreate, takes this value.
        return 1024;
    }
    /**
     * Assigned in onCreate; every broadcast method and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field doubles as a flag: onCreate registers a receiver only while its field is
     * null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys of downloads started here or reported DOWNLOADING. It is created on first add and set
     * back to null whenever the last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Fetched in onCreate and used by the PROGRESS handler to update the download notification in
     * place.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads holding the service in the foreground. Only showForegroundNotification
     * raises it; the finishing handlers lower it and clamp it at zero before saving and leaving
     * the foreground.
     */
    private int activeDownloads;
    /**
     * Every call uses the same notification id, so repeated downloads replace one notification
     * instead of adding new ones, while the counter still records each of them.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    // Reports the outcome of file deletions made by the current cache
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String key, String path, boolean success)
        {
            // A successful deletion is reported as DELETED with key and path; a failed one as
            // ERROR with a localized message naming the path.
            if (success)
                AudioCacheService.this.broadcastDeleted(key, path);
            else
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Java runs field initializers in textual order, so this must stay below deleteListener, which
     * would otherwise still be null here. The status listener is attached only in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Sends DELETED with the key as FROM_URI and the file path as TO_PATH through the local
     * broadcast manager, so only receivers inside this app get it.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.sinach.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.sinach.extra.FROM_URI", key);
        intent.putExtra("uk.dralarix.sinach.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Attached to whichever map is current. On each state change it stamps lastChangeTime, which
     * makes saveIfChanged save later, broadcasts STATUS_CHANGE, and then forwards the change to
     * externalListener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.State state)
        {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(key, state);
            if (externalListener != null)
                externalListener.onStatusChanged(key, state);
        }
    };
    /**
     * Forwarded to only when non-null; the status listener checks it on every change.
     */
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Ignores a null or empty filename. A null cache removes the entry instead of storing it,
     * because ConcurrentHashMap rejects null values; a non-null cache replaces any map already
     * registered under that name. The map itself is created on first registration.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps != null)
        {
            if (cache != null)
                cacheMaps.put(filename, cache);
            else
                cacheMaps.remove(filename);
        }
    }
    /**
     * Returns null for a null or empty filename, before any registration has happened, or for a
     * name that is not registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if ((filename == null) || (filename.length() <= 0) || (cacheMaps == null))
            return null;
        return cacheMaps.get(filename);
    }
    /**
     * Stores true under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences; for example "old.cache" is stored as "notfound_old.cache". apply writes the
     * change in the background. mergeAndDelete reads the flag and skips such files.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_".concat(filename), true);
                editor.apply();
            }
        }
    }
    /**
     * Returns false for a null or empty filename or when no flag has been stored for it, and
     * otherwise the stored flag.
     */
    private static boolean isMarkedNotFound(Context context, String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return false;
        boolean notFound = false;
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref != null)
            notFound = pref.getBoolean("notfound_".concat(filename), false);
        return notFound;
    }
    /**
     * Registers the map under the filename before starting the saver, because the intent carries
     * only the filename. The saver is started as a foreground service, and its reply arrives at
     * AudioCacheSaverReceiver.
     */
    private void startSave(String filename, AudioCacheMap cache)
    {
        if ((filename == null) || (filename.length() <= 0) || (cache == null))
            return;
        // A request to save the name already being saved is dropped, not queued. Changes made in
        // the meantime still count as unsaved, because SAVED sets lastSaveTime to the start time.
        if (filename.equals(savingFilename))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("uk.dralarix.sinach.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Registers the current map under the current filename first, so the saver can find it even if
     * it was never registered under that name.
     */
    private void saveCurrentFile()
    {
        registerCache(currentFilename, currentCache);
        saveFile(currentFilename);
    }
   /**
    * Skips a null or empty name and a load of the name already loading. The loader runs as a plain
    * service, and its LOADED reply applies the result only while the name is still
    * currentFilename.
    */
   final void loadFile(String filename)
    {
        if ((filename == null) || (filename.length() <= 0) || filename.equals(loadingFilename))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("uk.dralarix.sinach.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }
    /**
     * With no map registered for the filename, a new empty map becomes current, optionally merging
     * the outgoing entries, and a load is started. With a registered map, the listeners move onto
     * it, the current entries are optionally merged into it, and it becomes current without
     * loading. Either way currentFilename changes at once, before any load finishes.
     */
    private void switchToFile(String filename, boolean saving)
    {
        AudioCacheMap cache = getCache(filename);
        if (cache == null)
        {
            AudioCacheMap outgoing = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            if (saving && (outgoing != null))
                currentCache.merge(outgoing);
            // Registering before the load means that the LOADED handler's own switchToFile call
            // takes the registered-map branch, merging the current entries into whatever map is
            // registered under the name by then.
            registerCache(filename, currentCache);
            loadFile(filename);
        }
        else
        {
            // Reattaching both listeners is needed because onDestroy detaches them from the
            // current map, and maps in the static registry outlive the service.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (saving && (currentCache != null) && (cache != currentCache))
                cache.merge(currentCache);
            currentCache = cache;
        }
        currentFilename = filename;
    }
    /**
     * An empty name is ignored and the current name is a no-op. On the first call, with no current
     * filename, entries gathered before any file was set are merged into the new file's map. Later
     * calls save the current map first and switch without merging. With no current map, as after
     * onDestroy, the switch runs without saving.
     */
    public final void setFile(String filename)
    {
        if (filename.length() <= 0)
            return;
        if (currentCache != null)
        {
            if (filename.equals(currentFilename))
                return;
            if ((currentFilename == null) || (currentFilename.length() <= 0))
            {
                switchToFile(filename, true);
                return;
            }
            saveCurrentFile();
        }
        switchToFile(filename, false);
    }
    /**
     * Saves only when a status change or load has been stamped after the last completed save
     * started; the finishing paths of downloads and onDestroy use this.
     */
    private void saveIfChanged()
    {
        if (!hasChangedSinceSave())
            return;
        saveFile(currentFilename);
    }
    /**
     * Whatever filename is given, the map saved is currentCache, registered under that filename by
     * startSave.
     */
    private void saveFile(String filename)
    {
        startSave(filename, currentCache);
    }
    /**
     * Returns true when the key is already pending, already stored with its file present on disk
     * (a READY state and an ALREADY_IN_CACHE broadcast follow), or when a download has been
     * started. It returns false for a null or empty key, with no current map, or with no network.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent onDownloaded)
    {
        if (isPending(key))
            return true;
        if ((currentCache != null) && (key != null) && (key.length() > 0))
        {
            // Unless asked to overwrite, report a file which already exists as ready
            if (!overwrite && currentCache.isStored(key))
            {
               String path = currentCache.getFilePath(key);
               // A key marked as stored whose file has gone from disk falls through and is
               // downloaded again to a newly created path.
               if ((new File(path)).exists())
               {
                   currentCache.setState(key, CacheItem.State.READY);
                   broadcastAlreadyInCache(key, path);
                   return true; // to indicate that the file was downloaded already, not that an attempt will be made
               }
            }
            if (NetworkUtils.isAvailable())
            {
                // Setting QUEUED goes through the status listener, so the app receives
                // STATUS_CHANGE before the download starts.
                currentCache.setState(key, CacheItem.State.QUEUED);
                // Ensure that the cache directory exists
                new File(currentCache.getCacheDirectory()).mkdirs();
                // Immediately create an entry for the destination file.
                String path = currentCache.createFilePath(key);
                currentCache.setFilePath(key, path);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("uk.dralarix.sinach.extra.FROM_URI", key);
                intent.putExtra("uk.dralarix.sinach.extra.TO_PATH", currentCache.getFilePath(key));
                intent.putExtra("uk.dralarix.sinach.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("uk.dralarix.sinach.extra.AUTOPLAY", autoplay);
                // The filename lets the downloader receiver tell later whether the reply belongs
                // to the map current at that moment; after a file switch the result is sent to
                // AudioCacheUpdater for this filename instead.
                intent.putExtra("uk.dralarix.sinach.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("uk.dralarix.sinach.extra.TIMESTAMP", System.currentTimeMillis());
                if (onDownloaded != null)
                    intent.putExtra("uk.dralarix.sinach.extra.AUTOPLAY_INTENT", onDownloaded);
                intent.putExtra("uk.dralarix.sinach.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("uk.dralarix.sinach.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                NotificationCompat.Builder builder = getNotificationBuilder();
                // Start in the foreground with an empty notification
                Notification dummy = builder.setContentText("").build();
                // Only a download that is started raises activeDownloads, as only its result
                // lowers it again.
                showForegroundNotification(dummy);
                // The key becomes pending only after the downloader service has been asked to
                // start; the DOWNLOADING handler adds it again, which leaves the set unchanged.
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }
    /**
     * Returns false for a null key or when no downloads are pending.
     */
    final boolean isPending(String key)
    {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }
    /**
     * The set ignores duplicates, so adding a key that is already pending changes nothing.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(key);
    }
    /**
     * Built once and reused. Each caller changes the content text or progress on this one builder,
     * so later notifications keep whatever the previous call set. The "audio_cache" channel is
     * created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }
    public final boolean deleteDownload(String key)
    {
        // This returns true whenever the key is stored, even though the file is deleted later on a
        // background task. The result arrives as a DELETED or ERROR broadcast.
        if ((currentCache != null) && (key != null) && (key.length() > 0) && currentCache.isStored(key))
        {
            // An empty or null path returns true with the entry left unchanged.
            final String path = currentCache.getFilePath(key);
            // The entry is updated in this cache, even if the service has since been destroyed or
            // switched to another file.
            final AudioCacheMap cache = currentCache;
            if ((path != null) && (path.length() > 0))
            {
                // A file already gone from disk is unmarked at once with no broadcast; an existing
                // file is deleted on FileDeleteTask and the entry is updated only in its callback.
                if (new File(path).exists())
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onComplete(boolean success)
                        {
                            if (success)
                            {
                                cache.setStored(key, false);
                                // After deletion the key stays in the map, no longer stored and in
                                // READY state, so it can be downloaded again.
                                cache.setState(key, CacheItem.State.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            }
                            else
                                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                else
                {
                    currentCache.setStored(key, false);
                    currentCache.setState(key, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Acts only for keys in QUEUED or DOWNLOADING state and changes nothing locally. The
     * downloader's CANCELLED reply later sets the state, removes the key from the pending set and
     * lowers the foreground count.
     */
    public final void cancelDownload(String key)
    {
        if ((currentCache != null) && (key != null) && (key.length() > 0))
        {
            CacheItem.State state = currentCache.getState(key);
            if ((state == CacheItem.State.QUEUED) || (state == CacheItem.State.DOWNLOADING))
            {
                Intent intent = new Intent("uk.dralarix.sinach.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("uk.dralarix.sinach.extra.FROM_URI", key);
                intent.putExtra("uk.dralarix.sinach.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("uk.dralarix.sinach.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }
    /**
     * Downloads without overwrite or autoplay and with no PendingIntent to send.
     */
    public final boolean download(String key)
    {
        return downloadFile(key, false, false, null);
    }
    /**
     * Handles the five FileDownloader actions. Each one applies to the current map only when the
     * reply names the current filename or the current map already has an entry for the key; other
     * replies are ignored, except DOWNLOADED, which is passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        // The onReceive method should check for each possible action/broadcast and respond appropriately
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("uk.dralarix.sinach.extra.AUDIO_CACHE_FILENAME");
            // Computed once per reply. Example: a download started for "a.cache" that reports
            // after setFile("b.cache") is not for the current file, and it updates the current map
            // only if that map also holds the key.
            boolean forCurrentFile = ((filename != null) && filename.equals(currentFilename));
            if ("uk.dralarix.sinach.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String key = intent.getStringExtra("uk.dralarix.sinach.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                        (forCurrentFile || currentCache.hasEntry(key)))
                {
                    String path = intent.getStringExtra("uk.dralarix.sinach.extra.TO_PATH");
                    currentCache.setState(key, CacheItem.State.DOWNLOADING);
                    // Makes isPending true for keys first seen through this reply, so their later
                    // outcome lowers the foreground count.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("uk.dralarix.sinach.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String key = intent.getStringExtra("uk.dralarix.sinach.extra.FROM_URI");
                if ((key != null) && (key.length() > 0))
                {
                    // Update the current cache if the download belongs to it
                    if (forCurrentFile || currentCache.hasEntry(key))
                    {
                        String path = intent.getStringExtra("uk.dralarix.sinach.extra.TO_PATH");
                        currentCache.setStored(key, true);
                        currentCache.setState(key, CacheItem.State.DOWNLOADED);
                        // The PendingIntent given with the download is sent only when autoplay was
                        // requested; a PendingIntent that has been cancelled is ignored.
                        if (intent.getBooleanExtra("uk.dralarix.sinach.extra.AUTOPLAY", false))
                        {
                            PendingIntent pending = intent.getParcelableExtra("uk.dralarix.sinach.extra.AUTOPLAY_INTENT");
                            if (pending != null)
                            {
                                try {pending.send();} catch (PendingIntent.CanceledException cex) {}
                            }
                        }
                        // Read before the key is removed, since isPending would be false
                        // afterwards.
                        boolean finished = forCurrentFile || isPending(key);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads active the count is 2; the first DOWNLOADED
                        // lowers it to 1 and the service stays in the foreground; the second
                        // lowers it to 0, saves if changed, and stopForeground(true) removes the
                        // notification.
                        if (finished)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also held the key. A key that was not for the
                    // current map stays pending here, so the updater's reply lowers the count; a
                    // key already removed above is not counted down a second time.
                    if (!forCurrentFile)
                    {
                        String path = intent.getStringExtra("uk.dralarix.sinach.extra.TO_PATH");
                        if ((filename != null) && (key != null) && (path != null) &&
                                (filename.length() > 0) && (key.length() > 0) && (path.length() > 0))
                        {
                            // Send the downloaded path to the background updater service for its cache file
                            Intent updateIntent = new Intent("uk.dralarix.sinach.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the downloader's reply, including the autoplay
                            // flag and intent, and then sets the filename, key and path extras the
                            // updater expects.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("uk.dralarix.sinach.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("uk.dralarix.sinach.extra.KEY", key);
                            updateIntent.putExtra("uk.dralarix.sinach.extra.PATH", path);
                                android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification; no cache state changes and nothing is
            // broadcast.
            if ("uk.dralarix.sinach.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String key = intent.getStringExtra("uk.dralarix.sinach.extra.FROM_URI");
                // State of non-active files is not reported
                if ((key != null) && (key.length() > 0) &&
                        (forCurrentFile || currentCache.hasEntry(key)))
                {
                    long bytesLoaded = intent.getLongExtra("uk.dralarix.sinach.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("uk.dralarix.sinach.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("uk.dralarix.sinach.extra.TO_PATH");
                    // Shows only the file name. Example: "/data/cache/song.mp3" becomes
                    // "song.mp3"; with no '/' the last '\\' is used; a path with neither is shown
                    // whole.
                    String source = "";
                    if (path != null)
                    {
                        source = path;
                        int iSlash = source.lastIndexOf('/');
                        if (iSlash < 0)
                            iSlash = source.lastIndexOf('\\');
                        if (iSlash >= 0)
                            source = source.substring(iSlash + 1);
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // Byte counts are cast to int for setProgress, so counts beyond
                    // Integer.MAX_VALUE do not keep their value.
                    Notification notification = builder.setContentText(source)
                            .setProgress((int) bytesTotal, (int) bytesLoaded, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("uk.dralarix.sinach.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("uk.dralarix.sinach.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                        (forCurrentFile || currentCache.hasEntry(key)))
                {
                    // CANCELLED goes out to the app as STATUS_CHANGE through the status listener;
                    // no separate cancel broadcast is sent.
                    currentCache.setState(key, CacheItem.State.CANCELLED);
                    if (forCurrentFile || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("uk.dralarix.sinach.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Redirect error messages, e.g. HTTP incompatibilities
                final String key = intent.getStringExtra("uk.dralarix.sinach.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                        (forCurrentFile || currentCache.hasEntry(key)))
                {
                    // The ERROR state is broadcast as STATUS_CHANGE before the error message
                    // below.
                    currentCache.setState(key, CacheItem.State.ERROR);
                    String message = intent.getStringExtra("uk.dralarix.sinach.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on with the key. Without one, a plain
                    // error with an empty FILE extra is sent.
                    if ((message != null) && (message.length() > 0))
                        broadcastErrorMessage(key, message);
                    else
                        broadcastError();
                    if (forCurrentFile || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }
                }
            }
        }
    }
    /**
     * The AudioCache broadcasts all carry the default category so that receivers whose filters
     * include it match them.
     */
    final void broadcastDownloading(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.sinach.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.sinach.extra.FROM_URI", key);
        intent.putExtra("uk.dralarix.sinach.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.sinach.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.sinach.extra.FROM_URI", key);
        intent.putExtra("uk.dralarix.sinach.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.sinach.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.sinach.extra.FROM_URI", key);
        intent.putExtra("uk.dralarix.sinach.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The state is sent by enum name under STATUS and the key under FILE, not FROM_URI.
     */
    final void broadcastStatus(String key, CacheItem.State status)
    {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.sinach.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.sinach.extra.STATUS", status.name());
        intent.putExtra("uk.dralarix.sinach.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.sinach.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.sinach.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty FILE extra and no message; the saver and loader error paths and downloader
     * errors without a message use it.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.sinach.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.sinach.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.sinach.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.sinach.extra.ERROR_MESSAGE", message);
        intent.putExtra("uk.dralarix.sinach.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both cancelled saves and cancelled loads, so receivers cannot tell the two apart
     * from the broadcast.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.sinach.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.sinach.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Acts only on replies naming the save in progress, so a late reply from an earlier save is
     * ignored. After SAVED, CANCELLED or ERROR alike it clears savingFilename and starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        // The onReceive method should check for each possible action/broadcast and respond appropriately
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("uk.dralarix.sinach.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.sinach.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // Changes made while the save ran are not in it, so they still count as
                    // changed.
                    lastSaveTime = saveStartTime;
                    // SAVED is broadcast before the queued load starts.
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("uk.dralarix.sinach.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.sinach.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("uk.dralarix.sinach.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.sinach.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * LOADED has two modes. With MERGE_AND_DELETE the loaded map of another file absorbs the
     * current entries and becomes current, and the old file is deleted and flagged. Without it,
     * the result is applied only while the name is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        // The onReceive method should check for each possible action/broadcast and respond appropriately
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("uk.dralarix.sinach.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.sinach.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    boolean loaded = false;
                    if (intent.getBooleanExtra("uk.dralarix.sinach.extra.MERGE_AND_DELETE", false))
                    {
                        // A merge-and-delete load of the current filename, or one whose map is not
                        // registered, is not treated as loaded and sends no broadcast.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename))
                        {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null)
                            {
                                // Merge the current cache into the loaded one and make it current
                                if (cache != null)
                                {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if ((cache != currentCache) && (currentCache != null))
                                        cache.merge(currentCache);
                                    currentCache = cache;
                                    // The merged map is registered under the current filename, and
                                    // the source file's registration is removed below.
                                    registerCache(currentFilename, currentCache);
                                }
                                // The deleted file is the one of that name in the app's private
                                // files directory; the deletion result is not checked.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                // Now that the contents have been loaded up, delete the merged file
                                if (file.exists())
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onComplete(boolean success) {}
                                    }).execute(path);
                                // Mark the merged file as not found, so that it isn't looked for again
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                                    cacheMaps.remove(filename);
                                loaded = true;
                            }
                        }
                    }
                    else
                    {
                        if (filename.equals(currentFilename))
                        {
                            // Calls switchToFile with merging, so entries gathered while the load
                            // ran are merged into the map now registered under the name.
                            switchToFile(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            loaded = true;
                            loadingFilename = "";
                        }
                    }
                    if (loaded)
                    {
                        // Stamped so that the loaded or merged map counts as changed and is
                        // written by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            }
            else if ("uk.dralarix.sinach.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.sinach.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("uk.dralarix.sinach.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // In merge mode a missing file is flagged so that it is not asked for again; for
                // the normal load in progress, ERROR is broadcast and the load cleared.
                String filename = intent.getStringExtra("uk.dralarix.sinach.extra.FILENAME");
                if (intent.getBooleanExtra("uk.dralarix.sinach.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else
                {
                    if ((filename != null) && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("uk.dralarix.sinach.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.sinach.extra.FILENAME");
                // Errors of merge-and-delete loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("uk.dralarix.sinach.extra.MERGE_AND_DELETE", false))
                {
                    if ((filename != null) && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.sinach.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("uk.dralarix.sinach.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * These delegating methods return "", false or an empty CacheItem once onDestroy has set
     * currentCache to null.
     */
    public final String getFilePath(String key)
    {
        return (currentCache != null) ? currentCache.getFilePath(key) : "";
    }
    public final String getCachedPath(String key)
    {
        return (currentCache != null) ? currentCache.getCachedPath(key) : "";
    }
    public final String getCacheDirectory()
    {
        return (currentCache != null) ? currentCache.getCacheDirectory() : "";
    }
    public final CacheItem getCacheItem(String key)
    {
        return (currentCache != null) ? currentCache.getCacheItem(key) : CacheItem.empty();
    }
    public final boolean isDownloaded(String key)
    {
        // Delegates to hasEntry rather than isStored, so it gives the same answer as the
        // downloader receiver's entry check.
        return (currentCache != null) ? currentCache.hasEntry(key) : false;
    }
    public final boolean isStored(String key)
    {
        return (currentCache != null) ? currentCache.isStored(key) : false;
    }
    public final void setEntrySize(String key, int sizeBytes)
    {
        if (currentCache != null)
            currentCache.setEntrySize(key, sizeBytes);
    }
    public final void setEntrySizeAndState(String key, int sizeBytes, CacheItem.State state)
    {
        if (currentCache != null)
            currentCache.setEntrySizeAndState(key, sizeBytes, state);
    }
    public final void setState(String key, CacheItem.State state)
    {
        if (currentCache != null)
            currentCache.setState(key, state);
    }
    /**
     * Pinning maps directly to the stored flag, the same one deleteDownload clears.
     */
    public final void setPinned(String key, boolean pinned)
    {
        if (currentCache != null)
            currentCache.setStored(key, pinned);
    }
    /**
     * Skips an empty name, a name flagged as not found and the current file. loadingFilename is
     * not set, so this can run alongside a normal load, and its reply is handled by the loader
     * receiver's merge-and-delete branches.
     */
    public final void mergeAndDelete(String filename)
    {
        if ((filename.length() <= 0) || isMarkedNotFound(this, filename))
            return;
        if (filename.equals(currentFilename))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("uk.dralarix.sinach.extra.FILENAME", filename);
        intent.putExtra("uk.dralarix.sinach.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that holds this service.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Whenever we unbind, assume we may want to rebind again later
        return true;
    }
    /**
     * Order matters: NetworkUtils is initialised before downloadFile checks the network,
     * broadcastManager before any receiver is registered, and the channel before the first
     * download notification on Android O and later.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        NetworkUtils.init(this);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null current map or the shared EMPTY map with a new one, then attaches the
        // status listener the field initializer left unset.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.sinach.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.sinach.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("uk.dralarix.sinach.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.sinach.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.sinach.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.sinach.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("uk.dralarix.sinach.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.sinach.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new receiver starts with no save tracked, so replies to saves from before the
                // service was created are ignored.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.sinach.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("uk.dralarix.sinach.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("uk.dralarix.sinach.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.sinach.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("uk.dralarix.sinach.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("uk.dralarix.sinach.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.sinach.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    /**
     * Receivers are unregistered first, so no further reply reaches the service while it shuts
     * down.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save the cache if it has changed since it was last saved
        saveIfChanged();
        if (currentCache != null)
        {
            // Detach the listeners so that the cache doesn't keep the service in memory
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // With no current map, the delegating getters return defaults and setFile switches without
        // saving.
        currentCache = null;
        super.onDestroy();
    }
    /**
     * Dispatches on the intent's action. START and SET_ITEM only start the service. SAVE_CACHE and
     * LOAD_CACHE fall back to the current filename when none is given, and DOWNLOAD and DELETE
     * pass their extras on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("uk.dralarix.sinach.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("uk.dralarix.sinach.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("uk.dralarix.sinach.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            }
            // Saves unless ONLY_IF_CHANGED is true and nothing has changed since the last save
            // started. Example: with the flag set, lastChangeTime 150 and lastSaveTime 100, the
            // save runs; with lastChangeTime 80 it does not.
            if (!intent.getBooleanExtra("uk.dralarix.sinach.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveFile(filename);
        }
        else if (action.equals("uk.dralarix.sinach.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("uk.dralarix.sinach.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                    filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("uk.dralarix.sinach.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("uk.dralarix.sinach.AudioCache.action.DOWNLOAD"))
        {
            downloadFile(
                    intent.getStringExtra("uk.dralarix.sinach.extra.FROM_URI"),
                    intent.getBooleanExtra("uk.dralarix.sinach.extra.OVERWRITE", false),
                    intent.getBooleanExtra("uk.dralarix.sinach.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("uk.dralarix.sinach.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("uk.dralarix.sinach.AudioCache.action.DELETE"))
        {
            deleteDownload(intent.getStringExtra("uk.dralarix.sinach.extra.FROM_URI"));
        }
        return START_NOT_STICKY; // do not restart if killed
    }
    /**
     * Strictly greater: equal times count as unchanged, and with both still 0 nothing is saved
     * until the first status change or load.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * Handles AudioCacheUpdater replies for downloads that finished for a non-current file. Only
     * SAVED broadcasts DOWNLOADED to the app; each of the three outcomes lowers the foreground
     * count only for a key that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        // The onReceive method should check for each possible action/broadcast and respond appropriately
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("uk.dralarix.sinach.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("uk.dralarix.sinach.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("uk.dralarix.sinach.extra.PATH");
                    // The autoplay flag and PendingIntent read here are the extras copied from the
                    // downloader reply into the update request.
                    if (intent.getBooleanExtra("uk.dralarix.sinach.extra.AUTOPLAY", false))
                    {
                        PendingIntent pending = intent.getParcelableExtra("uk.dralarix.sinach.extra.AUTOPLAY_INTENT");
                        if (pending != null)
                        {
                            try {pending.send();} catch (PendingIntent.CanceledException cex) {}
                        }
                    }
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast whether or not the key is pending; the pending
                        // check only decides whether the foreground count goes down.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        AudioCacheService.this.broadcastDownloaded(key, path);
                }
            }
            else if ("uk.dralarix.sinach.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("uk.dralarix.sinach.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    // A cancelled or failed update sends nothing to the app; it only releases the
                    // pending key and the foreground count.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("uk.dralarix.sinach.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("uk.dralarix.sinach.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
