/*
 * Tests the audio cache service end to end under Robolectric, with a local HTTP server on the
 * loopback address serving the files and a latch that can hold one download halfway. Most tests
 * bind the service with bindCache, start work through it, then call settle, which repeatedly
 * delivers queued start intents, runs the main looper and polls a condition for up to ten seconds.
 * The cache's and saver's local broadcasts are recorded in order, and received finds the latest
 * one for an action and key. The last tests exercise AudioCacheMap and the settings screen
 * directly.
 */
package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache through AudioCacheService's intents and bound calls, as the players use them, with
 * files served from this machine. The test plays Android's part: it hands each started service its
 * intent (runStartedServices) and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the extras the cache's intents carry, such as FROM_URI and TO_PATH.
     */
    private static final String EXTRA = "uk.dralarix.sinach.extra.";
    /**
     * Name of the index file the tests share; bindCache chooses it with setFile.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * 3 << 20 is 3,145,728 bytes, the 3 MB length of /big.mp3.
     */
    private static final int BIG = 3 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled as LocalBroadcastManager delivers on the main looper, so it is read only after settle
     * has idled the looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Services other than the cache, keyed by class name, created by runStartedServices on their
     * first start and reused afterwards.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Kept closed so /big.mp3 stalls at 2.5 MB until a test opens it; tearDown opens it as well.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Grows by one with each start intent runStartedServices delivers, so every delivery gets a
     * new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        AudioCacheService.registerCache(INDEX, null); // a new process holds no index yet
        IntentFilter filter = new IntentFilter("uk.dralarix.sinach.AudioCacheSaver.broadcast.SAVED");
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction("uk.dralarix.sinach.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // "/big.mp3" is 3 MB and held after 2.5 MB until the gate opens; any other file is 1 KB
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets another request be served while /big.mp3 is stalled; the default
        // executor uses the single thread start creates, so the small download in the cancel test
        // would wait behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Every path other than /big.mp3, including paths that name no file, gets a 1 KB
            // audio/mpeg body with status 200.
            int length = exchange.getRequestURI().getPath().equals("/big.mp3") ? BIG : 1024;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Giving the length sends a Content-Length header, which the notification's progress
            // maximum is checked against.
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < length; sent += 1024) {
                    // 5 << 19 is 2,621,440 bytes, 2.5 MB, a multiple of 1024 that sent reaches
                    // exactly; a 1 KB body ends long before it. The flush gets the bytes written
                    // so far to the client while it waits.
                    if (sent == 5 << 19) {
                        out.flush();
                        // Waits at most ten seconds, then sends the rest even if the gate stays
                        // closed.
                        gate.await(10, TimeUnit.SECONDS);
                    }
                    out.write(new byte[1024]);
                }
            } catch (InterruptedException e) {
                // Rethrown unchecked because the handler may throw only IOException.
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases a stalled /big.mp3 response before the server stops.
        gate.countDown();
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
        // Tests that destroyed the service themselves set controller to null, so it is not
        // destroyed twice.
        if (controller != null) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @Test
    public void downloadShowsProgressStoresFileAndPlaysWhenDone() throws Exception {
        // Created but not started; startService below only queues the intent, and settle hands it
        // to this instance through runStartedServices.
        controller = Robolectric.buildService(AudioCacheService.class).create(); // started by the intent below
        cache = controller.get();
        String uri = url("/big.mp3");
        Intent download = new Intent("uk.dralarix.sinach.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(EXTRA + "FROM_URI", uri);
        download.putExtra(EXTRA + "AUTOPLAY", true);
        // Stands in for the player; the test later checks it was sent when the download finished.
        download.putExtra(EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(download);
        // The stall at 2.5 MB makes a progress report come before the download can end.
        settle(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(app.getString(R.string.status_downloading), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The maximum equals the declared Content-Length, 3,145,728.
        assertEquals(BIG, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        bindCache(); // a player binds while the download runs; its entry is kept
        // Still DOWNLOADING, since the gate has not been opened yet.
        assertEquals(CacheItem.State.DOWNLOADING, cache.getCacheItem(uri).state);

        // Lets the server send the remaining 0.5 MB.
        gate.countDown();
        settle(() -> received("DOWNLOADED", uri) != null);
        File file = new File(cache.getFilePath(uri));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals(BIG, file.length());
        assertEquals(file.getPath(), received("DOWNLOADED", uri).getStringExtra(EXTRA + "TO_PATH"));
        // pinned is the flag setStored(true) sets, as the round-trip test shows.
        assertTrue(cache.getCacheItem(uri).pinned);
        assertEquals(CacheItem.State.DOWNLOADED, cache.getCacheItem(uri).state);
        // AUTOPLAY made the service send the PendingIntent, which Robolectric records as the app's
        // first broadcast.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The progress notification is gone once the download has ended.
        assertNull(notification());
    }

    @Test
    public void requestForCachedFileAnswersAlreadyInCacheWithoutNotification() throws Exception {
        bindCache();
        String uri = downloadSmall();
        // The file is already downloaded, so this request is answered from the cache rather than
        // fetched again.
        assertTrue(cache.downloadFile(uri, false, true, null));
        settle(() -> received("ALREADY_IN_CACHE", uri) != null);
        assertEquals(cache.getFilePath(uri), received("ALREADY_IN_CACHE", uri).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.State.READY, cache.getCacheItem(uri).state);
        assertNull(notification());
    }

    @Test
    public void cancelStopsRunningDownloadAndNextQueuedOneRuns() throws Exception {
        bindCache();
        String big = url("/big.mp3");
        String small = url("/small.mp3");
        // Queued behind the big download, which stalls at 2.5 MB.
        cache.download(big);
        cache.download(small);
        settle(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The gate is opened only after this cancel, so the big file can never finish before it.
        cache.cancelDownload(big);
        runStartedServices();
        gate.countDown();
        settle(() -> received("DOWNLOADED", small) != null);
        assertEquals(CacheItem.State.CANCELLED, cache.getCacheItem(big).state);
        // A cancelled download leaves neither a stored entry nor a partial file.
        assertFalse(cache.isStored(big));
        assertFalse(new File(cache.getFilePath(big)).exists());
        assertTrue(new File(cache.getCachedPath(small)).exists());
        // Cancelling is reported as an error for neither download.
        assertNull(received("ERROR", big));
        assertNull(received("ERROR", small));
        assertNull(notification());
    }

    @Test
    public void deleteRemovesFileAndUnmarksEntry() throws Exception {
        bindCache();
        String uri = downloadSmall();
        String path = cache.getFilePath(uri);
        // Offline, so the delete below is shown not to depend on the network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // offline
        assertTrue(cache.deleteDownload(uri));
        controller.destroy(); // the player leaves before the file is gone
        controller = null;
        // DELETED still arrives although the service has been destroyed.
        settle(() -> received("DELETED", uri) != null);
        assertFalse(new File(path).exists());
        // Binds a new service instance, which must see the entry unmarked and back in READY.
        bindCache();
        assertFalse(cache.isStored(uri));
        assertEquals(CacheItem.State.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void unreachableUrlEndsInErrorWithMessage() throws Exception {
        bindCache();
        // Binding port 0 and closing at once gives a loopback port with nothing listening, so
        // connecting to it fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        String uri = "http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort() + "/gone.mp3";
        // download accepts the request; the failure shows only later, as an ERROR broadcast.
        assertTrue(cache.download(uri));
        settle(() -> received("ERROR", uri) != null);
        // The message must not be empty; its wording is not checked.
        assertFalse(received("ERROR", uri).getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
        assertEquals(CacheItem.State.ERROR, cache.getCacheItem(uri).state);
        assertFalse(cache.isStored(uri));
        assertNull(notification());
    }

    @Test
    public void indexIsSavedLoadedByNewInstanceAndLegacyIndexMergedIn() throws Exception {
        bindCache();
        downloadSmall(); // its end saves the index
        // Delivers any intent the end of that download started.
        runStartedServices();
        File index = app.getFileStreamPath(INDEX);
        // Waits on the file itself, not the broadcast; the main looper is not run here, so the
        // saver's report stays queued.
        for (long end = System.currentTimeMillis() + 10000; !index.exists(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // Changed after that save has written the index, before it reports back
        cache.setEntrySizeAndState("http://example.invalid/a.mp3", 4321, CacheItem.State.DOWNLOADED);
        cache.setPinned("http://example.invalid/a.mp3", true);
        // This SAVED is the earlier save's report, and that save did not include the two changes.
        settle(() -> received("SAVED", null) != null);
        // Cleared so the next SAVED found can only come from the save on destroy.
        broadcasts.clear();
        controller.destroy(); // saves the changed index
        controller = null;
        settle(() -> received("SAVED", null) != null);
        // Written under the file name the cache merges from, holding one QUEUED entry for b.mp3.
        AudioCacheMap legacy = new AudioCacheMap(16, null);
        legacy.setState("http://example.invalid/b.mp3", CacheItem.State.QUEUED);
        File legacyFile = app.getFileStreamPath("Audio628636_cache.dat");
        legacy.save(legacyFile);

        AudioCacheService.registerCache(INDEX, null); // the process ended
        bindCache();
        // The wait below needs both the LOADED broadcast and the legacy file gone.
        cache.mergeAndDelete("Audio628636_cache.dat");
        settle(() -> received("LOADED", null) != null && !legacyFile.exists());
        CacheItem saved = cache.getCacheItem("http://example.invalid/a.mp3");
        assertEquals(4321, saved.size);
        assertTrue(saved.pinned);
        assertEquals(CacheItem.State.DOWNLOADED, saved.state);
        assertEquals(CacheItem.State.QUEUED, cache.getCacheItem("http://example.invalid/b.mp3").state);
        // The preference named "notfound_" plus the merged file's name must be true once that file
        // is gone.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Audio628636_cache.dat", false));
    }

    @Test
    public void indexFormatRoundTripsEveryField() throws Exception {
        // Runs without any service: capacity 16 and no deletion listener.
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setState("k1", CacheItem.State.QUEUED);
        map.setFilePath("k2", "/any/dir/b.mp3");
        map.setEntrySizeAndState("k2", 77, CacheItem.State.PAUSED);
        map.setStored("k2", true);
        File file = new File(app.getFilesDir(), "round.dat");
        map.save(file);
        AudioCacheMap loaded = AudioCacheMap.load(file);
        assertEquals(CacheItem.State.QUEUED, loaded.getState("k1"));
        CacheItem item = loaded.getCacheItem("k2");
        // Only the file name comes back in localFile; the directory /any/dir is dropped in the
        // round trip.
        assertEquals("b.mp3", item.localFile);
        // setStored(true) comes back as pinned.
        assertTrue(item.pinned);
        assertEquals(77, item.size);
        assertEquals(CacheItem.State.PAUSED, item.state);
    }

    @Test
    public void entriesReportChangesResolvePathsAndEvictLeastRecentlyUsed() throws Exception {
        NetworkUtils.init(app);
        List<String> events = new ArrayList<>();
        // Capacity 2, so adding a third key evicts the least recently used entry; the listener
        // logs each deletion with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> events.add("deleted " + key + " " + success));
        // Logs each state change with its key.
        map.statusListener = (key, state) -> events.add(key + " " + state);
        new File(map.getCacheDirectory()).mkdirs();
        String a = map.createFilePath("http://h/x/a.mp3");
        map.setFilePath("http://h/x/a.mp3", a);
        // The file must exist so that eviction can be seen to delete it.
        assertTrue(new File(a).createNewFile());
        map.setStored("http://h/x/a.mp3", true);
        // Another url with the same last segment, a.mp3, gets the numbered name 1_a.mp3 while the
        // first is in use.
        assertEquals(new File(map.getCacheDirectory(), "1_a.mp3").getPath(), map.createFilePath("http://h/y/a.mp3"));
        assertEquals(a, map.getFilePath("http://h/x/a.mp3"));
        // Looking up by the bare file name finds the same entry as looking up by the url.
        assertEquals(a, map.getFilePath("a.mp3"));
        map.setState("k2", CacheItem.State.QUEUED);
        // A key without a file path gives an empty string, not null, from both lookups.
        assertEquals("", map.getFilePath("k2"));
        assertEquals("", map.getCachedPath("k2"));
        map.setState("k3", CacheItem.State.QUEUED); // a third entry: the least recently used one goes
        assertFalse(map.hasEntry("http://h/x/a.mp3"));
        assertFalse(new File(a).exists());
        // The eviction's deletion, with success true, is logged before k3's QUEUED.
        assertEquals("[http://h/x/a.mp3 NONE, http://h/x/a.mp3 NONE, k2 QUEUED, deleted http://h/x/a.mp3 true, k3 QUEUED]",
                events.toString());
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setState("k2", CacheItem.State.DOWNLOADED);
        // merge takes the other map's state for a key both hold: k2 goes from QUEUED to
        // DOWNLOADED.
        map.merge(other);
        assertEquals(CacheItem.State.DOWNLOADED, map.getState("k2"));
    }

    @Test
    public void autoDownloadSettingIsReadBack() {
        // setup runs the activity through to resume, so the settings fragment's transaction has
        // been committed.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idles the main looper so pending work, such as the fragment transaction, is done.
        shadowOf(Looper.getMainLooper()).idle();
        NetworkUtils.init(activity);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference autoDownload = (CheckBoxPreference) fragment.findPreference(NetworkUtils.AUTO_DOWNLOAD);
        // The box starts out checked, so auto download is allowed before it is cleared.
        assertTrue(NetworkUtils.isAutoDownloadAllowed());
        autoDownload.setChecked(false);
        // Unchecking the box changes what NetworkUtils reports straight away.
        assertFalse(NetworkUtils.isAutoDownloadAllowed());
    }

    /** Binds the cache service and chooses the shared index, as the players' connections do. */
    private void bindCache() {
        // Reuses an existing service, so binding during a download reaches the same instance and
        // its entries.
        if (controller == null) {
            controller = Robolectric.buildService(AudioCacheService.class).create();
        }
        // Calls onBind directly; the controller keeps the service reachable, so the binder's weak
        // reference still resolves.
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
        cache = (AudioCacheService) binder.serviceReference.get();
        cache.setFile(INDEX);
    }

    /**
     * Downloads the 1 KB file, waits for its DOWNLOADED broadcast and returns the url for later
     * asserts.
     */
    private String downloadSmall() throws Exception {
        String uri = url("/small.mp3");
        assertTrue(cache.download(uri));
        settle(() -> received("DOWNLOADED", uri) != null);
        return uri;
    }

    private String url(String path) {
        // Built from the address the server actually bound, since port 0 lets the system choose a
        // free port.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private Notification notification() {
        // The cache's progress notification by its id, or null before it is posted and after it is
        // removed.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    /** The last broadcast of the action (AudioCache or saver) about the key (FROM_URI or FILE), or any key if null. */
    private Intent received(String action, String key) {
        // Scans from the newest, so a repeated action gives its latest broadcast.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            Intent intent = broadcasts.get(i);
            // Matching the action's ending covers both the AudioCache and the saver prefixes; the
            // cache names its key in FROM_URI, the saver in FILE.
            if (intent.getAction().endsWith("broadcast." + action) && (key == null
                    || key.equals(intent.getStringExtra(EXTRA + "FROM_URI")) || key.equals(intent.getStringExtra(EXTRA + "FILE")))) {
                return intent;
            }
        }
        return null;
    }

    /** Hands each started service its intent, creating it on its first start, as Android does. */
    private void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // Start intents for the cache go to the bound instance, so binding and starting act on
            // one service.
            Service service = name.equals(AudioCacheService.class.getName()) ? cache : services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private void settle(BooleanSupplier done) throws Exception {
        // A ten second limit; each round sleeps 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Delivers start intents first, then runs the main looper, so broadcasts and posted
            // work land before the condition is checked.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
