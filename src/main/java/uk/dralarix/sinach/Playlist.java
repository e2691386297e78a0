package uk.dralarix.sinach;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, the current one and the order they play in.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the expander loads the tracks; AUTOMATIC, all at once from the arrays, is its one way. */
    public enum LoadMode { AUTOMATIC }

    /** Why a playlist moves to the next track: the user's skip, or the end of a track. */
    public enum SkipReason { MANUAL, AUTOMATIC }

    /** "Screen/playlist"; the part before the slash is the playlist's asset folder. */
    public String id;
    public String name;
    public String folder;
    public String activityClassName;
    public String author;
    public String artwork;
    public String description;
    public String category;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state for this playlist. */
    public AudioService.State state = AudioService.State.Stopped;
    private int currentIndex = -1;

    /**
     * Called before a newly read list replaces the service's one. Playlists share no static state
     * (each holds its own order and index), so there is nothing to drop.
     */
    public static void invalidate() {
    }

    /** True when the resource arrays name tracks for the manager to expand into a playlist. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        return resources.getStringArray(typesRes).length > 0 && resources.getStringArray(filesRes).length > 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public void shuffle() {
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).isSameTrack(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** Moves to the track before the current one in play order, from the first to the last. */
    public void previous() {
        if (size() == 0) return;
        int position = playPosition();
        currentIndex = trackAt(position <= 0 ? size() - 1 : position - 1);
    }

    /**
     * Moves to the next track in play order. At the end of a track (AUTOMATIC) ONE_TRACK keeps the
     * track, and after the last one only ALL_TRACKS starts again; a skip always moves on.
     *
     * @return false when there is no track to play next
     */
    public boolean next(SkipReason reason) {
        if (size() == 0) return false;
        boolean ended = reason == SkipReason.AUTOMATIC;
        if (ended && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
        int position = playPosition() + 1;
        if (position >= size()) {
            if (ended && repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private int playPosition() {
        if (!isValidIndex(currentIndex)) return -1;
        return shuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        return shuffled() ? shuffleOrder.get(position) : position;
    }

    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return false;
        if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
        return true;
    }

    /** Builds a playlist from the track arrays of a screen. */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String author;
        public String artwork;
        public String description;
        public String category;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one track per file, with the title, description and type at the same index. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.IN_PROGRESS;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : null;
            playlist.activityClassName = activityClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            playlist.items.addAll(items);
            if (!isCancelled()) state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isInProgress() {
            return state == PlaylistLoader.LoaderState.IN_PROGRESS;
        }
    }

    /** Reads and writes a playlist as JSON in the app's private files, with the time it was saved. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, IN_PROGRESS, DONE, FAILED, CANCELLED }

        /** Written by the manager's main thread to cancel. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when no such file was saved */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.IN_PROGRESS;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.IN_PROGRESS;
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private void finish() {
            if (state != LoaderState.CANCELLED) state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isInProgress() {
            return state == LoaderState.IN_PROGRESS;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name()));
            }
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                playlist.items.add(new AudioItem(item.getString("uri"), item.optString("title"),
                        item.optString("description"), AudioItem.Type.valueOf(item.getString("type"))));
            }
            return playlist;
        }
    }
}
