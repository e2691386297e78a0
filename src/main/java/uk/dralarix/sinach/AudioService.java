/*
 * Plays a playlist's tracks with one MediaPlayer at a time and reports every change as a local
 * broadcast. onStartCommand dispatches PLAY, PAUSE, STOP, PREVIOUS and NEXT; a PLAY naming a
 * playlist other than the current one is parked in the awaited fields until a manager reports the
 * loaded list through handOver, which moves to the main thread and then plays. startTrack builds a
 * fresh player and prepares it asynchronously, and onPrepared, onCompletion and onError move the
 * state on. Every state change goes through setState, which also copies it into the playlist and
 * refreshes the notification.
 */
package uk.dralarix.sinach;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the playlist's folder, remote files
 * and live streams by their address. Screens bind to it and send it the actions below; it reports
 * each change as a local broadcast. Positions and durations are in seconds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no player is held, since releasePlayer runs before each switch to it;
     * Preparing lasts from prepareAsync until onPrepared or onError.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "uk.dralarix.sinach.audio.action.PLAY";
    private static final String ACTION_PAUSE = "uk.dralarix.sinach.audio.action.PAUSE";
    private static final String ACTION_STOP = "uk.dralarix.sinach.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "uk.dralarix.sinach.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "uk.dralarix.sinach.audio.action.NEXT";
    /**
     * EXTRA and BROADCAST are prefixes; names such as TRACK_INDEX or STATE_CHANGED are appended,
     * so receivers must match the joined strings.
     */
    private static final String EXTRA = "uk.dralarix.sinach.extra.";
    private static final String BROADCAST = "uk.dralarix.sinach.broadcast.";
    private static final String CHANNEL_ID = "playback";
    /**
     * startForeground and notify both use this id, so playing and paused states update one
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers hand loaded playlists to. */
    private static AudioService running;

    /** The PLAYER_TYPE of the screen that last handed over its playlist (0 audio, 3 radio). */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** A PLAY for another playlist waits for the manager to load it, then plays this track. */
    private boolean autoPlay;
    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared again in onDestroy, so handOver finds no service once it is gone.
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action and matches none of the branches.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Keeps the last player type when the extra is missing; it is echoed in every
            // STATE_CHANGED broadcast.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Only a differing playlist id waits for a load; no id, or the current id, plays in
            // the playlist already held. Example: holding "a", a PLAY with "b" and index 3 stores
            // b and 3 and sends the load intent.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // Skips are ignored with no playlist or an empty one; otherwise the playlist moves its
            // own index, and startTrack always builds a fresh player, even for the same track.
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.SkipReason.MANUAL);
                } else {
                    playlist.previous();
                }
                startTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Asks the playlist's manager to load it (the sender's PLAYLIST_LOAD_INTENT). */
    private void awaitPlaylist(Intent intent, String playlistId, int index) {
        // With no load intent autoPlay stays true, so any later hand-over of this id with a valid
        // index starts playback.
        autoPlay = true;
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = index;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            // The sender's title is shown while waiting, as no track is loaded yet to name.
            setNowPlayingText(title);
        }
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try {
            if (load != null) load.send();
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
        }
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Gets the expanded list; it plays only if it holds the awaited track. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on a manager's worker thread. */
    private static void handOver(final Playlist loaded) {
        // Posting to the main looper runs the check and playback on the same thread as
        // onStartCommand, so the awaited fields are not read while it changes them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Every condition must hold: another playlist's id, or an index outside the loaded
                // list, leaves the request waiting for a later hand-over.
                if (service != null && service.autoPlay && loaded != null && loaded.id != null
                        && loaded.id.equals(service.awaitedPlaylistId) && loaded.isValidIndex(service.awaitedTrackIndex)) {
                    // Clearing autoPlay first makes the request play at most once, even if the
                    // same list is handed over again.
                    service.setAutoPlay(false);
                    service.setPlaylist(loaded);
                    service.play(service.awaitedTrackIndex);
                }
            }
        });
    }

    /** Resumes or keeps the track at index if it is the one loaded, else starts it; -1 = first. */
    private void play(int index) {
        // Nothing to play: the request is dropped without a state change or broadcast.
        if (playlist == null || playlist.size() == 0) return;
        // An index the playlist rejects falls back to 0, which is how -1 selects the first track.
        if (!playlist.isValidIndex(index)) index = 0;
        // For the same track while preparing, playing or paused there is no restart: only a paused
        // player resumes, and one still preparing is left to onPrepared.
        if (state != State.Stopped && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // Releasing first means at most one MediaPlayer is held; each call builds a new one
        // instead of reusing the old.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder "songs" and uri "a.mp3"
                // open "songs/a.mp3"; with no folder the uri is opened as is.
                AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                // Offset and length select the asset's slice of the packaged file; the descriptor
                // can be closed once setDataSource returns.
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                // A copy the players downloaded to their cache is played instead of the network.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // An empty path means no usable copy (no cache registered, entry not stored, or
                // file gone), so the network address is used.
                String cached = cache != null ? cache.getCachedPath(currentItem.uri) : "";
                player.setDataSource(cached.length() > 0 ? cached : currentItem.uri);
            }
            // TRACK_CHANGED goes out before Preparing, so receivers learn the new item first.
            broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
            setState(State.Preparing);
            // Returns at once, so a slow stream does not block; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException while setting the source ends like a player error: released, Stopped
            // and an ERROR broadcast.
            fail();
        }
    }

    private void pause() {
        // Ignored unless playing; a track still preparing keeps preparing and will start.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // A screen still bound keeps the service alive until it unbinds.
        stopSelf();
    }

    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        // The message names nowPlayingText: the failed track's title or uri, or the title shown
        // while a playlist was awaited.
        broadcaster.sendBroadcast(broadcast("ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, nowPlayingText)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.Playing);
    }

    /** Plays the next track as the repeat and shuffle modes give it, or stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.SkipReason.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    private Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so holders of the playlist can read it
            // without the service.
            playlist.state = newState;
        }
        broadcaster.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    /** While a track is loaded: a notification that opens the playlist's screen. */
    private void updateNotification() {
        if (state == State.Stopped) {
            // Leaving the foreground with true also removes the notification.
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android O on; this one is created on the first notification that
        // finds it missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(state == State.Paused ? R.string.playback_paused : R.string.playback_playing));
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent whose extras are
            // replaced each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // While paused the service leaves the foreground but keeps the notification, posted by
        // notify; playing or preparing puts it back in the foreground.
        if (state == State.Paused) {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false drops a PLAY that waits for its playlist (the screen has taken over). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** True while a track is loaded in the player: playing or paused. */
    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** In seconds, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        // The division truncates: 65,400 ms played reads as 65 seconds.
        return isPrepared() ? player.getCurrentPosition() / 1000 : -1;
    }

    /** In seconds, or -1 when no track is loaded or it has no length (a live stream). */
    public int getDuration() {
        int millis = isPrepared() ? player.getDuration() : -1;
        // A duration that is not positive becomes -1; 90,999 ms gives 90 seconds.
        return millis > 0 ? millis / 1000 : -1;
    }

    public void seekTo(int seconds) {
        if (isPrepared()) {
            // Seconds become milliseconds for MediaPlayer; the broadcast carries the requested
            // seconds, not the position reached.
            player.seekTo(seconds * 1000);
            broadcaster.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", seconds));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode
        // changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Clients read the action strings from the service, so they send exactly the values
     * onStartCommand compares against.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
