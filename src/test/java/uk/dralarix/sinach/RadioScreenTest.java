/*
 * Before each test, the station URLs are registered as endless streams, and AudioService and
 * AudioCacheService are created once and wired to answer bind requests. The screen is then set up
 * and settled; after each test the screen and every created service are torn down. Tests act
 * through row clicks, buttons, options menu items and row context menus, calling settle after each
 * step so that started services and posted work run. Where work runs on other threads, they poll
 * with await. The scenarios cover the playback controls and reattaching to a playing station, the
 * info dialog with the server up and down, and sharing, refresh, modes and the row menu.
 */
package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The radio screen started as a user starts it. The test plays Android's part: it binds the
 * screen's service connections to the real services, hands each started service its intent and
 * plays the station streams (ShadowMediaPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services created so far, keyed by class name, so a bind and a later start reach the same
     * instance; closeScreen destroys every one.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Intents used for binding; settle skips them when Robolectric reports them again among
     * started services.
     */
    private final List<Intent> binds = new ArrayList<>();
    private ActivityController<Radio267051> screen;
    private Radio267051 activity;
    private AudioService audio;
    /**
     * The station list, looked up once after the first settle.
     */
    private RecyclerView list;

    @Before
    public void startScreen() throws Exception {
        for (String url : app.getResources().getStringArray(R.array.Radio267051_track_files)) {
            // Duration -1 and no preparation delay for every station URL.
            ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
            live.events.clear(); // a live stream never completes
            // Replaces the cleared default events with a single no-op at Integer.MAX_VALUE
            // milliseconds, an offset no test reaches.
            live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), live);
        }
        // Registered before setup, so binds made while the screen starts are answered at once.
        audio = (AudioService) bindable(new Intent("uk.dralarix.sinach.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
        screen = Robolectric.buildActivity(Radio267051.class).setup();
        activity = screen.get();
        // Settling runs the started services and posted work, so the station list exists before it
        // is looked up.
        settle();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Leaves no receiver or running service behind for the next test (they are process-wide). */
    @After
    public void closeScreen() {
        // The controller walks pause, stop and destroy in that order before the services go.
        screen.pause().stop().destroy();
        services.values().forEach(Service::onDestroy);
    }

    /** The service the intent names, created once and bound to whoever binds with that intent. */
    private Service bindable(Intent intent) throws Exception {
        // Goes through service, so the bound instance is the same one that settle hands start
        // intents to.
        Service service = service(intent.getComponent().getClassName());
        binds.add(intent);
        // Robolectric will answer a bindService with this intent by connecting to the binder
        // returned from onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    private Service service(String name) throws Exception {
        Service service = services.get(name);
        if (service == null) {
            // Robolectric's create calls onCreate once; later lookups reuse the stored instance.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, service);
        }
        return service;
    }

    /** Runs the main looper and hands each started service its intent until none is left. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no started service is left. Anything a handled service starts in turn is
        // picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (binds.stream().anyMatch(intent::filterEquals)) {
                continue; // Robolectric lists binds among the started services
            }
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // An IntentService gets a fresh instance per intent and runs synchronously, as
                // with the playlist managers.
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                // Other services are kept alive, so their start commands reach the bound instance;
                // the startId is always 1.
                service(cls.getName()).onStartCommand(intent, 0, 1);
            }
            // Idle after each intent, so broadcasts and callbacks it posted run before the next
            // one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(View view) throws Exception {
        view.performClick();
        settle();
    }

    /** Long-presses the station's row and picks the item of its context menu. */
    private void choose(int row, String label) throws Exception {
        list.getChildAt(row).performLongClick();
        // The context menu shows as a framework AlertDialog, unlike the support AlertDialog used
        // for track info.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                settle();
                return;
            }
        }
        // Fails the test when no item carries the label.
        throw new AssertionError(label + " not offered");
    }

    /** Settles until the check holds: info lookups and cache syncs run on worker threads. */
    private void await(BooleanSupplier done) throws Exception {
        // Polls every 5 ms for at most 10 seconds, settling each time so results posted from
        // worker threads reach the screen.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle();
        }
    }

    @Test
    public void stationListPlaysPausesStopsAndSkips() throws Exception {
        // The station array gives two rows, and both are laid out.
        assertEquals(2, list.getChildCount());
        assertEquals("Local Station", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // A row click starts playback; settle delivers the resulting start intent to AudioService.
        click(list.getChildAt(0));
        assertEquals("Playing Local Station", audio.getState() + " " + text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The pause and play buttons swap visibility with the player state.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(activity.findViewById(R.id.pause));
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity.findViewById(R.id.play));
        assertEquals(AudioService.State.Playing, audio.getState());
        click(activity.findViewById(R.id.next));
        assertEquals("Playing Local Station, second mount", audio.getState() + " " + text(R.id.track_title));
        click(activity.findViewById(R.id.prev));
        assertEquals("Playing Local Station", audio.getState() + " " + text(R.id.track_title));
        click(activity.findViewById(R.id.stop));
        // After stop the title is empty, leaving "Stopped " with a trailing space.
        assertEquals("Stopped ", audio.getState() + " " + text(R.id.track_title));

        click(list.getChildAt(0));
        // The options-menu stop has the same effect as the stop button.
        shadowOf(activity).clickMenuItem(R.id.stop);
        settle();
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Opened again from the drawer while its second station plays, the player connecting only
        // once the station list has loaded: that station plays on.
        click(list.getChildAt(1));
        ComponentName player = new ComponentName(app, AudioService.class);
        // Robolectric will now not call onServiceConnected for the new screen on its own, so the
        // test can connect it after the list has loaded.
        shadowOf(app).declareComponentUnbindable(player); // its connection is handed over below
        // Count of connections before the second screen; the new screen's connection is the next
        // one, at index bound.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        ActivityController<Radio267051> again = Robolectric.buildActivity(Radio267051.class).setup();
        settle();
        // binds.get(0) is the START intent registered first in startScreen.
        shadowOf(app).getBoundServiceConnections().get(bound).onServiceConnected(player, audio.onBind(binds.get(0)));
        settle();
        // The second screen must neither restart nor switch the playing station.
        assertEquals("Playing Local Station, second mount", audio.getState() + " " + audio.getCurrentItem().title);
        again.pause().stop().destroy();
    }

    @Test
    public void stationInfoShowsTheServersStatusOrOnlyTheStationWhenItIsDown() throws Exception {
        // Port 0 is passed, and the port actually in use is read back through getPort.
        LocalRadioStation station = new LocalRadioStation(0, new File("stubs/uk/dralarix/sinach/station.ogg"), "Tone").start();
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).uri = "http://localhost:" + station.getPort() + "/stream";
        // One open listener, as in the info task test, so every listener count is expected to be
        // 1.
        try (Socket listener = new Socket("localhost", station.getPort())) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            listener.getInputStream().read(new byte[1024]);
            choose(0, "Track info");
            // The lookup runs on a worker thread, so the test waits for the dialog to appear.
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Local Station\n\nTone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Station is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 32\nBitrate: 10 kbit/s",
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
        // Dismissed, so the same dialog can be shown again for the case where the station is down.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        station.close();
        choose(0, "Track info");
        await(dialog::isShowing);
        activity.onPrepareDialog(2, dialog); // as Android at each showDialog (Robolectric: only at the first)
        assertEquals("Local Station", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // With the station down only the title remains; the server section is hidden and the
        // item's description is shown instead.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A placeholder tone from the local station stand-in",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void shareRefreshModesAndTrackMenuWorkOnThePlayingStation() throws Exception {
        // Plays the second station, so share and the menus act on it.
        click(list.getChildAt(1));
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text joins a fixed phrase, the playing station's title and its URL.
        assertEquals("Listening to Local Station, second mount http://localhost:8000/tone", share.getStringExtra(Intent.EXTRA_TEXT));

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While reloading, refresh shows an action view; settle runs the reload, after which it
        // collapses.
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        // The reload again yields the two stations.
        assertEquals(2, list.getAdapter().getItemCount());
        // The re-expanded list starts a cache sync, which marks the playing station's entry.
        AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class.getName());
        // The cache sync runs on a worker thread, so the test polls until the entry for the second
        // station's URL is STREAMING.
        await(() -> cache.getCacheItem("http://localhost:8000/tone").state == CacheItem.State.STREAMING);

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Both modes are passed straight to the player.
        assertEquals("SHUFFLE ALL_TRACKS", audio.getShuffleMode() + " " + audio.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.refresh); // the saved shuffle mode outlives a reload
        settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // The row menu offers Pause, Resume and Stop for the playing row and Play for another row;
        // choose fails if a label is missing.
        choose(1, "Pause");
        assertEquals(AudioService.State.Paused, audio.getState());
        choose(1, "Resume");
        assertEquals(AudioService.State.Playing, audio.getState());
        choose(1, "Stop");
        assertEquals(AudioService.State.Stopped, audio.getState());
        choose(0, "Play");
        // Play on row 0 switches playback to the first station.
        assertEquals("Playing Local Station", audio.getState() + " " + text(R.id.track_title));
    }
}
