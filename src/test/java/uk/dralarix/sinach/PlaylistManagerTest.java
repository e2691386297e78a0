/*
 * Runs each playlist manager IntentService through one shared scenario. A bare playlist definition
 * is placed in the manager's static current-playlist slot, and an EXPAND intent fills it from the
 * Audio628636 arrays and saves it as JSON. Three LOAD intents then read it back. A local receiver
 * records each broadcast name with its status extra, and the whole sequence is compared at the
 * end. An AudioService that waits for track 1 checks that the expanded list reaches the player.
 */
package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Both playlist managers, run with the intents their screens send: expand from the four track
 * arrays and save, load back FRESH, STALE past the max age, NOT_FOUND without a file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the intents carry; the receiver also uses it to read the STATUS
     * extra.
     */
    private static final String EXTRA = "uk.dralarix.sinach.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<String>();

    @Test
    public void audioManagerExpandsSavesAndLoadsBack() throws InterruptedException {
        runScenario(Audio628636_PlaylistManager.class, Audio628636_PlaylistManager.getActionPrefix(), "Audio628636");
        // The scenario ends by deleting the saved file, so readStatus is expected to report
        // NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio628636_PlaylistManager.readStatus(app));
    }

    @Test
    public void radioManagerExpandsSavesAndLoadsBack() throws InterruptedException {
        runScenario(Radio267051_PlaylistManager.class, Radio267051_PlaylistManager.getActionPrefix(), "Radio267051");
        assertEquals(PlaylistStatus.NOT_FOUND, Radio267051_PlaylistManager.readStatus(app));
    }

    private void runScenario(Class<? extends IntentService> manager, String prefix, String screen) throws InterruptedException {
        // Every data source reports a 3000 ms duration and no preparation delay, so the player can
        // prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Adding CATEGORY_DEFAULT lets the filter also match broadcasts that carry that category;
        // a filter without it rejects any intent listing one.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Cuts the prefix plus "broadcast." (10 characters), so
                // ".../broadcast.PLAYLIST_NOT_LOADED" with status STALE becomes
                // "PLAYLIST_NOT_LOADED STALE".
                received.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        String file = screen + "_playlist.json";

        // As the screen's expandPlaylist: the definition in the static slot, then EXPAND.
        Playlist.PlaylistExpander definition = new Playlist.PlaylistExpander(app);
        definition.id = screen + "/playlist";
        definition.activityClassName = "uk.dralarix.sinach." + screen;
        // The definition holds no tracks yet; EXPAND is expected to fill it from the arrays.
        setCurrentPlaylist(screen, definition.build());
        // A player waits for the list's second track, as after "download and play".
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // The player is asked to play index 1 of the playlist with this id before that list is
        // expanded. The assertion below checks that it receives the list once expansion publishes
        // it.
        player.onStartCommand(new Intent("uk.dralarix.sinach.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("uk.dralarix.sinach.extra.TRACK_INDEX", 1)
                .putExtra("uk.dralarix.sinach.extra.PLAYLIST_ID", definition.id), 0, 1);
        // Both screens expand from the Audio628636 arrays. The folder and activity class checked
        // below are still expected to follow the screen named in the definition.
        run(manager, new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio628636_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio628636_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio628636_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio628636_track_types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Playlist expanded = getCurrentPlaylist(screen);
        assertEquals("2 tracks in " + screen + " for uk.dralarix.sinach." + screen,
                expanded.size() + " tracks in " + expanded.folder + " for " + expanded.activityClassName);
        assertEquals("the player is handed the expanded list", expanded, player.getPlaylist());
        player.onDestroy();

        run(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
        Playlist loaded = getCurrentPlaylist(screen);
        // Track 1 of the loaded list must match what was saved: title "Evening", uri evening.ogg,
        // and the screen as folder.
        assertEquals("Evening evening.ogg " + screen, loaded.getItem(1).title + " " + loaded.getItemUri(1) + " " + loaded.folder);

        // Sleeping 10 ms makes the saved file older than the 5 ms MAX_AGE below, so this load is
        // expected to report STALE.
        Thread.sleep(10);
        run(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        // With the file gone, the last load must report NOT_FOUND.
        app.deleteFile(file);
        run(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND]",
                received.toString());
    }

    /**
     * A fresh service instance per intent, run synchronously. Idling the main looper then delivers
     * the local broadcasts it sent.
     */
    private void run(Class<? extends IntentService> manager, Intent intent) {
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks the manager by screen name: names starting with "Audio" use
     * Audio628636_PlaylistManager, all others Radio267051_PlaylistManager.
     */
    private static void setCurrentPlaylist(String screen, Playlist playlist) {
        if (screen.startsWith("Audio")) {
            Audio628636_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Radio267051_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private static Playlist getCurrentPlaylist(String screen) {
        return screen.startsWith("Audio") ? Audio628636_PlaylistManager.getCurrentPlaylist()
                : Radio267051_PlaylistManager.getCurrentPlaylist();
    }
}
