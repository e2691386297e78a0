/*
 * Sends AudioService the same start intents the player screens send and checks the state,
 * now-playing text and broadcasts that result. setUp creates the service, takes it from its own
 * binder, and gives it a two-track playlist built from resource arrays. A local receiver logs each
 * broadcast as its action suffix plus one extra, and tests compare that log or the state after
 * idling the main looper. Track lengths come from Robolectric's MediaPlayer shadow, so the main
 * looper's clock decides when a track ends.
 */
package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService with the intents the player screens send, the MediaPlayer host playing
 * 3-second assets.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these five broadcast actions; others the service may send are
        // not logged.
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("uk.dralarix.sinach.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The first extra present is logged, tried in this order; when none of the strings
                // is set, the seek position is logged, so a TRACK_CHANGED without one appears as
                // -1.
                String extra = intent.getStringExtra("uk.dralarix.sinach.extra.STATE");
                if (extra == null) extra = intent.getStringExtra("uk.dralarix.sinach.extra.NOW_PLAYING_TEXT");
                if (extra == null) extra = intent.getStringExtra("uk.dralarix.sinach.extra.ERROR_MESSAGE");
                if (extra == null) extra = "" + intent.getIntExtra("uk.dralarix.sinach.extra.SEEK_POSITION", -1);
                // 29 is the length of "uk.dralarix.sinach.broadcast.", so only the short action
                // name such as STATE_CHANGED remains.
                broadcasts.add(intent.getAction().substring(29) + " " + extra);
            }
        }, filter);

        // As the screen does: bind with START, hand over the playlist built from its arrays.
        Intent bind = new Intent("uk.dralarix.sinach.audio.action.START", null, app, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder's reference may point to a different object than the one created, so the
        // tests drive whichever service it hands out.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio628636/playlist_2";
        expander.activityClassName = "uk.dralarix.sinach.Audio628636";
        playlist = expander.fromResources(app, R.array.Audio628636_track_files, R.array.Audio628636_track_titles,
                R.array.Audio628636_track_descriptions, R.array.Audio628636_track_types).build();
        service.setPlaylist(playlist);
        service.playerType = 0;
        // With auto-play off, setting the playlist starts nothing, so each test begins with no
        // playback.
        service.setAutoPlay(false);
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 means no track extra, so any other value, -1 included, is sent as given.
        if (track != -2) intent.putExtra("uk.dralarix.sinach.extra.TRACK_INDEX", track);
        service.onStartCommand(intent, 0, 1);
        // Idling runs the player's prepare and start callbacks, so the state is settled when send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nowPlaying() {
        return service.getState() + " " + service.getNowPlayingText();
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStopsAsTheScreensAsk() {
        send(service.getPlayAction(), 0);
        assertEquals("Playing Morning", nowPlaying());
        // The 3000 ms track is reported as 3, so durations and positions are in seconds.
        assertEquals(3, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("uk.dralarix.sinach.Audio628636", open.getComponent().getClassName());
        // The notification's tap reopens the screen named in the playlist, with a flag marking it
        // as from the notification.
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -2);
        assertEquals("Paused Morning", nowPlaying());
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("Playing Morning", nowPlaying());
        service.seekTo(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.getCurrentPosition());

        send(service.getNextAction(), -2);
        assertEquals("Playing Evening", nowPlaying());
        send(service.getPreviousAction(), -2);
        assertEquals("Playing Morning", nowPlaying());
        send(service.getStopAction(), -2);
        assertEquals("Stopped Morning", nowPlaying());
        // After stop the service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("[NOW_PLAYING_TEXT_CHANGED Morning, TRACK_CHANGED -1, STATE_CHANGED Preparing, STATE_CHANGED Playing,"
                + " STATE_CHANGED Paused, STATE_CHANGED Playing, POSITION_CHANGED 2,"
                + " NOW_PLAYING_TEXT_CHANGED Evening, TRACK_CHANGED -1, STATE_CHANGED Preparing, STATE_CHANGED Playing,"
                + " NOW_PLAYING_TEXT_CHANGED Morning, TRACK_CHANGED -1, STATE_CHANGED Preparing, STATE_CHANGED Playing,"
                + " STATE_CHANGED Stopped]", broadcasts.toString());
    }

    private void playToEnd() {
        // 3100 ms runs the 3000 ms track just past its completion event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        send(service.getPlayAction(), 1);
        playToEnd();
        // Track 1 is the last of the two, so with repeat off playback stops there.
        assertEquals("repeat off stops after the last track", "Stopped Evening", nowPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        playToEnd();
        // Repeat-all wraps from the last track to track 0.
        assertEquals("Playing Morning", nowPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd();
        assertEquals("Playing Morning", nowPlaying());
        send(service.getNextAction(), -2);
        assertEquals("a skip leaves the repeated track", "Playing Evening", nowPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The order lists track 1 before track 0; playing track 1, the service moves to 0, and
        // after 0, the order's last entry, it stops.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<Integer>(List.of(1, 0));
        playToEnd();
        assertEquals("Playing Morning", nowPlaying());
        playToEnd();
        assertEquals("the shuffle order's last track ends the play", "Stopped Morning", nowPlaying());
    }

    @Test
    public void playsLiveStreamByUrlAndReportsAFailedSource() {
        String url = "http://localhost:8000/live";
        // -1 as the length makes the service report duration -1 and treat the source as a stream.
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        live.events.clear(); // a live stream has no length and never completes
        live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), live);
        // Appended after the two resource tracks, so this item is index 2 and the next one is
        // index 3.
        playlist.items.add(new AudioItem(url, "Live", "", AudioItem.Type.parse("stream")));
        send(service.getPlayAction(), 2);
        assertEquals("Playing Live", nowPlaying());
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());

        String missing = "http://localhost:8000/missing";
        // Opening this source throws, which leaves the service stopped and broadcasting an error
        // naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new java.io.IOException("gone"));
        playlist.items.add(new AudioItem(missing, "Gone", "", AudioItem.Type.REMOTE));
        send(service.getPlayAction(), 3);
        assertEquals("Stopped Gone", nowPlaying());
        assertEquals("ERROR Unable to play Gone", broadcasts.get(broadcasts.size() - 1));
    }
    @Test
    public void playForAPlaylistItDoesNotHoldWaitsForItsManagerToLoadIt() {
        String file = "Audio628636_playlist.json";
        Audio628636_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager's SAVE writes the current playlist to the file the later load reads.
        Robolectric.buildIntentService(Audio628636_PlaylistManager.class,
                new Intent(Audio628636_PlaylistManager.getActionPrefix() + "action.SAVE")
                        .putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", file)).create().handleIntent();
        // With no playlist held, the play request cannot be served at once.
        service.setPlaylist(null);

        // As the cache sends it once a download is done (the screen's "download and play").
        Intent play = new Intent("uk.dralarix.sinach.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("uk.dralarix.sinach.extra.TRACK_INDEX", 1)
                .putExtra("uk.dralarix.sinach.extra.PLAYLIST_ID", playlist.id)
                .putExtra("uk.dralarix.sinach.extra.TITLE", "Evening")
                .putExtra("uk.dralarix.sinach.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio628636_PlaylistManager.createLoadIntent(app, file), 0));
        // A start id of 2 follows the one used by setUp's bind.
        service.onStartCommand(play, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Until the playlist arrives the service stays stopped but already shows the title sent
        // with the request.
        assertEquals("Stopped Evening", nowPlaying());

        // The service fired the load pending intent, which queued the manager's load as a started
        // service.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio628636_PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the manager loads the file, the waiting request plays track 1 of the loaded
        // playlist.
        assertEquals("Playing Evening", nowPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
    }
}
