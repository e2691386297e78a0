/*
 * Checks the background info lookups end to end: each task goes through the helper run, which
 * waits for the background work, drains the main looper so the callback posted to the UI thread is
 * delivered, and returns the one value the listener recorded. Station lookups query a
 * LocalRadioStation serving a file on a local port, with open sockets acting as listeners. Track
 * lookups read tags that the test registers with Robolectric's metadata shadow for an asset.
 */
package uk.dralarix.sinach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {

    /**
     * Relative path, so it resolves against the test's working directory. It serves as the
     * station's audio and, in the tag test, as a path with no registered tags.
     */
    private static final File STATION_FILE = new File("stubs/uk/dralarix/sinach/station.ogg");
    /**
     * Shared sink for both kinds of listener; run clears it first, so each call sees only its own
     * result.
     */
    private final List<Object> results = new ArrayList<>();

    private final PlaylistResolver.PlaylistListener stationListener = new PlaylistResolver.PlaylistListener() {
        public void onPlaylistLoaded(ShoutcastResult result) {
            results.add(result);
        }

        public void onLoadFailed(String url, int errorType) {
            // A failure is flattened to "url errorType", so a test can compare it with one string.
            results.add(url + " " + errorType);
        }
    };

    /** Runs the task as the screens do and returns what reached the listener on the UI thread. */
    @SafeVarargs
    private final <P> Object run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        results.clear();
        // get blocks until the background work ends, but the listener is reached from the main
        // looper, hence the idle on the next line.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback per run; a task that reported twice or never fails here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    /**
     * Opens a listener connection: sends a minimal HTTP/1.0 request for the mount and reads once,
     * so the server has answered this client before a lookup runs. The socket is returned open
     * because closing it would end the listener.
     */
    private static Socket listen(int port) throws Exception {
        Socket socket = new Socket("localhost", port);
        socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = socket.getInputStream();
        in.read(new byte[1024]);
        return socket;
    }

    @Test
    public void stationInfoComesFromTheServerAndAnUnreachableStationFails() throws Exception {
        LocalRadioStation station = new LocalRadioStation(0, STATION_FILE, "Tone, 440 Hz").start();
        String url = "http://localhost:" + station.getPort() + "/stream";
        try (Socket first = listen(station.getPort())) {
            // With one socket open, the server is expected to report one current listener.
            assertEquals(1, ((ShoutcastResult) run(new UrlInfoTask(stationListener), url)).currentListeners);
            try (Socket second = listen(station.getPort())) {
                ShoutcastResult result = (ShoutcastResult) run(new UrlInfoTask(stationListener), url);
                // Two sockets are open now: current and peak are expected at 2, unique listeners
                // at 1.
                assertEquals(1, result.serverStatus);
                assertEquals(2, result.currentListeners);
                assertEquals(1, result.uniqueListeners);
                assertEquals(2, result.peakListeners);
                assertEquals(LocalRadioStation.MAX_LISTENERS, result.maxListeners);
                assertEquals(10, result.bitrate);
                assertEquals("Tone, 440 Hz", result.getSongTitle());
            }
        }
        station.close();
        // After close the port no longer answers, so the same URL must come back through
        // onLoadFailed with ERROR_UNREACHABLE.
        assertEquals(url + " " + PlaylistResolver.ERROR_UNREACHABLE, run(new UrlInfoTask(stationListener), url));
    }

    @Test
    public void assetTrackTagDataComesBackAndNoneGivesNull() throws Exception {
        // The tag listener feeds the same results list, so run serves both task kinds.
        TrackInfoListener listener = results::add;
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio628636/morning.ogg");
        // Robolectric's shadow looks metadata up by DataSource, so the key is built from the
        // asset's descriptor, start offset and length.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        TrackInfo info = (TrackInfo) run(new AssetInfoTask(listener), asset);
        assertEquals("Artist Album 2020", info.artist + " " + info.album + " " + info.year);

        // No tags were registered for the stub file's path, so the task is expected to deliver
        // null.
        assertNull(run(new AudioInfoTask(listener), STATION_FILE.getAbsolutePath()));
    }
}
