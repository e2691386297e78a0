/*
 * Drives the audio player screen through a user's taps and menu choices and checks what it shows,
 * plays and saves. The test stands in for the system around the screen. It binds the screen to
 * real AudioService and AudioCacheService instances built in setUp. After each action, runServices
 * drains the started-service queue by hand, handing each intent to the matching service or
 * IntentService and logging playlist and ringtone work in ran. Media lengths and metadata come
 * from Robolectric's MediaPlayer and retriever shadows, and one test serves a download from a
 * local HTTP server.
 */
package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The audio player screen, started as a user starts it. The test plays the host's part: it runs
 * the services the screen starts and binds, and registers the media the player opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Looked up once per test instance, so the same application, and with it the same
     * started-service queue, is seen across restart().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Short names of the services runServices ran, in run order; it outlives restart(), so one
     * test can see work queued by the old screen and the new one together.
     */
    private final List<String> ran = new ArrayList<String>();
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Set once the cache service gets a start command rather than only a binding; leaveAndReturn
     * reads it to decide whether leaving the screen ends the cache service.
     */
    private boolean cacheStarted;
    private ActivityController<Audio628636> controller;
    private Audio628636 screen;

    @Before
    public void setUp() {
        // Every data source opens as a 3000 ms track, which the screen shows as 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        Intent bindAudio = new Intent("uk.dralarix.sinach.audio.action.START", null, app, AudioService.class);
        // Bind requests carrying this exact action and component resolve to the live service's
        // binder, so the screen talks to the same instance the test asserts on.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio,
                new ComponentName(app, AudioService.class), audio.onBind(bindAudio));
        createCache();
    }

    private void createCache() {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
    }

    /**
     * Leaves the screen, runs what it left behind, and opens it again. As the system does, a cache
     * service that was only bound is destroyed with its last client, and a new one is made on return.
     */
    private void leaveAndReturn() throws Exception {
        controller.pause().stop().destroy();
        // Read before the queued services run, so it reflects whether the cache was started while
        // the screen was still open.
        boolean destroyed = !cacheStarted;
        if (destroyed) {
            cache.onDestroy();
        }
        runServices();
        if (destroyed) {
            createCache();
        }
        start();
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives a test: the screen's receivers must go with it.
        controller.pause().stop().destroy();
        // Both services are destroyed by hand because they were built directly rather than started
        // by the system.
        audio.onDestroy();
        cache.onDestroy();
    }

    /** Runs every service the app started, in order, as the system would, until none is left. */
    private void runServices() throws Exception {
        Intent intent;
        // Idling first lets main-thread work queued by the last action post its service intents
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each service run may queue more services, so the loop repeats until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A plain bind to the cache carries no action and an audio bind carries START, so an
            // AudioService intent with START and an action-less cache intent are never run as
            // commands here.
            if (intent.getAction() == null ? name.equals(AudioCacheService.class.getName())
                    : intent.getAction().equals("uk.dralarix.sinach.audio.action.START")) {
                continue;    // a binding, which Robolectric lists with the started services
            }
            if (name.contains("PlaylistManager")) {
                // For a playlist manager the action's last segment is logged, so an action ending
                // in "action.SAVE" becomes "SAVE".
                ran.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            } else if (name.contains("Ringtone")) {
                ran.add(name.substring(name.lastIndexOf('.') + 1));
            }
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheStarted = true;
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other service is looked up by class name and run once, synchronously,
                // through its intent-handling method.
                Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds, idling the main looper
        // each pass so results posted from background threads get delivered; the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void start() throws Exception {
        // setup() takes the activity through create, start and resume, after which the queued
        // services are run.
        controller = Robolectric.buildActivity(Audio628636.class).setup();
        screen = controller.get();
        runServices();
    }

    private void restart() throws Exception {
        // Destroys the screen and both services, then builds fresh ones; the restarted screen sees
        // only what was persisted.
        tearDown();
        setUp();
        start();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView creates no child rows, and getChildAt
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** The track menu's items for a row, by group. */
    private List<Integer> trackMenu(int row) {
        List<Integer> groups = new ArrayList<Integer>();
        RoboContextMenu context = new RoboContextMenu();
        screen.onCreateTrackContextMenu(context, row);
        for (int i = 0; i < context.size(); i++) {
            // Group ids are shifted down by Menu.FIRST, so tests name groups by the small numbers
            // the screen adds to it.
            groups.add(context.getItem(i).getGroupId() - Menu.FIRST);
        }
        return groups;
    }

    private void select(int group, int row) throws Exception {
        // The row travels as the item id, and the group is shifted up by Menu.FIRST to match what
        // trackMenu reports.
        MenuItem item = new RoboContextMenu().add(Menu.FIRST + group, row, 0, "");
        screen.onContextItemSelected(item);
        runServices();
    }

    /**
     * RoboMenu lacks ContextMenu's header methods; these are no-ops that return the menu so
     * chained calls still work.
     */
    static class RoboContextMenu extends RoboMenu implements ContextMenu {
        RoboContextMenu() {
            super(RuntimeEnvironment.getApplication());
        }

        public ContextMenu setHeaderTitle(int titleRes) { return this; }
        public ContextMenu setHeaderTitle(CharSequence title) { return this; }
        public ContextMenu setHeaderIcon(int iconRes) { return this; }
        public ContextMenu setHeaderIcon(android.graphics.drawable.Drawable icon) { return this; }
        public ContextMenu setHeaderView(View view) { return this; }
        public void clearHeader() { }
    }

    @Test
    public void trackListIsExpandedSavedAndLoadedBack() throws Exception {
        // Built directly instead of through start(), so the queued load has not run when next is
        // tapped and the screen has no playlist yet.
        controller = Robolectric.buildActivity(Audio628636.class).setup();
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        runServices();
        // The first launch loads, finds nothing saved, and expands the bundled track list.
        assertEquals("[LOAD, EXPAND]", ran.toString());
        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 1 is the second bundled track.
        assertEquals("Evening", ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(app.getFileStreamPath("Audio628636_playlist.json").exists());

        ran.clear();
        // The SAVE queued by the destroyed screen stays in the application's queue and runs first
        // after the restart.
        restart();
        assertEquals("[SAVE, LOAD, SAVE]", ran.toString());    // saved on stop, loaded back fresh, no expansion
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void tappedTrackPlaysAndControlsFollowPlayback() throws Exception {
        start();
        list().getChildAt(0).performClick();
        runServices();
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals("Morning", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Playback puts the service in the foreground with a notification.
        assertTrue(shadowOf(audio).getLastForegroundNotification() != null);

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, audio.getState());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag, with fromUser true; the position is in seconds,
        // so 2 becomes 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, audio.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning", text(R.id.track_title));
        // Stop comes through the options menu, so a bare menu item with the stop id stands in for
        // the user's pick.
        screen.onOptionsItemSelected(new RoboMenu(screen).add(0, R.id.stop, 0, ""));
        runServices();
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndSurviveRestart() throws Exception {
        start();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // Repeat cycles off, then current song, then all songs, and shuffle toggles on and off.
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // After the restart, repeat steps from all songs back to off, and shuffle goes from on to
        // off, so both modes were kept.
        restart();
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w600dp")
    public void refreshReExpandsWithSpinner() throws Exception {
        start();
        ran.clear();
        screen.findViewById(R.id.refresh).performClick();
        // The spinner must already show before the expand service has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WebScreensTest.spinnerShown(screen));
        runServices();
        assertEquals("[EXPAND]", ran.toString());
        assertFalse(WebScreensTest.spinnerShown(screen));
    }

    @Test
    public void trackInfoDialogShowsAssetTags() throws Exception {
        // File-descriptor sources are keyed by their start offset, so metadata registered for this
        // asset matches what the screen's retriever opens from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        android.content.res.AssetFileDescriptor asset = app.getAssets().openFd("Audio628636/morning.ogg");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sinach");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        start();
        // Group 5 is the item the test expects to open the track info dialog.
        assertTrue(trackMenu(0).contains(5));
        select(5, 0);
        // The info is fetched off the main thread, so the dialog is waited for rather than checked
        // at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertEquals("Sinach", ((TextView) info).getText().toString());
        // No album tag was registered, so the album row is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());

        // Turned while a track's info is fetched, before the list has loaded again: the track's own info.
        ShadowDialog.getLatestDialog().dismiss();
        // Asks for row 1's info, then recreates the activity before the answer comes back.
        screen.onContextItemSelected(new RoboContextMenu().add(Menu.FIRST + 5, 1, 0, ""));
        controller.recreate();
        screen = controller.get();
        screen.onPrepareDialog(3, new ProgressDialog(screen)); // as Android restoring its dialog (Robolectric keeps none)
        runServices();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The recreated screen shows the info of the row asked for, row 1, and not of a row from
        // its reloaded list.
        assertEquals("Evening", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void shareSendsNowPlayingTextAndOneTrack() throws Exception {
        start();
        // Tapping row 1 plays the second track, so the share text names that track.
        list().getChildAt(1).performClick();
        runServices();
        screen.onOptionsItemSelected(new RoboMenu(screen).add(0, R.id.share, 0, ""));
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(app.getString(R.string.listening_to, "Evening"), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from the track menu names the chosen row's track, row 0, even while another
        // track plays.
        select(3, 0);
        assertEquals(app.getString(R.string.listening_to, "Morning"),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsNotificationSoundAsksBothPermissionsThenSetsIt() throws Exception {
        start();
        android.app.AppOpsManager appOps = app.getSystemService(android.app.AppOpsManager.class);
        // Denying write-settings access makes the screen ask the user before opening the system
        // settings page.
        appOps.setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                android.app.AppOpsManager.MODE_ERRORED);
        select(1, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings page is started for a result, and the screen is expected to resume the flow
        // when that result arrives.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        appOps.setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result is delivered, so the screen moves on to asking for
        // storage permission.
        screen.onActivityResult(50, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted and mounted, the ringtone service can copy the track into the
        // public notifications folder.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        runServices();
        assertTrue(ran.contains("SetRingtoneService"));
        assertTrue(new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_NOTIFICATIONS), "morning.ogg").exists());
    }

    @Test
    public void downloadPlaysCachedCopyThenResetAndDeleteWork() throws Exception {
        byte[] song = new byte[4096];
        // Port 0 lets the system pick a free port, read back below to build the track's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            // The 4096 zero bytes are sent with a fixed length, so the cached file has real
            // content to store.
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/song.ogg";
        try {
            // The saved playlist holds one remote track; the screen loads it back.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            expander.id = "Audio628636/playlist_2";
            expander.activityClassName = Audio628636.class.getName();
            // Saved under the file name the screen loads on start, so the screen comes up with
            // this single remote track.
            new Playlist.PlaylistLoader(expander.addTracks(new String[]{url}, new String[]{"Song"}, new String[]{""},
                    new String[]{"remote"}).build()).save(app, "Audio628636_playlist.json");
            // Only the downloaded copy can be played: the address itself is unknown to the player.
            DataSource remote = DataSource.toDataSource(url);
            ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(remote) ? null : new ShadowMediaPlayer.MediaInfo(3000, 0));
            start();
            // Group 10 is offered only while the track has no cached copy.
            assertTrue(trackMenu(0).contains(10));

            // Download and play, then leave before the download has run; it ends while the screen is away.
            screen.onContextItemSelected(new RoboContextMenu().add(Menu.FIRST + 10, 0, 0, ""));
            // The download starts only once runServices runs inside leaveAndReturn, after the
            // screen has gone.
            leaveAndReturn();
            waitFor(() -> audio.getState() == AudioService.State.Playing);
            String cached = cache.getCachedPath(url);
            assertTrue(new File(cached).exists());
            assertTrue(cache.isStored(url));
            // Once the copy is stored, the menu swaps group 10 for group 18.
            assertTrue(trackMenu(0).contains(18));
            assertFalse(trackMenu(0).contains(10));

            audio.seekTo(2);
            select(17, 0);
            // Group 17 puts playback back at position 0 from the 2 it was moved to.
            assertEquals(0, audio.getCurrentPosition());
            select(18, 0);
            // Group 18 drops the stored copy; its file is gone once the cache reports it no longer
            // stored.
            waitFor(() -> !cache.isStored(url));
            assertFalse(new File(cached).exists());
        } finally {
            // Stopped in finally, so a failed assert does not leave the port bound.
            server.stop(0);
        }
    }
}
