/*
 * Stand-in for an outside radio station (a Shoutcast-style stream server), on this machine's
 * loopback address. Any path streams the placeholder audio file station.ogg (beside this file),
 * looped in real time, to each listener; /7.html is the station's status page, which UrlInfoTask
 * reads: "current listeners,status,peak,max,unique listeners,bitrate,song title", every figure from
 * this server's own state (open listener connections, the most it has seen, its maximum, the file's
 * bitrate, the title it streams).
 * Start (after mvn compile): java -cp target/classes uk.dralarix.sinach.LocalRadioStation [port] [file]
 */
package uk.dralarix.sinach;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LocalRadioStation implements Runnable {

    static final int MAX_LISTENERS = 32;

    private final ServerSocket server;
    private final byte[] audio;
    private final long durationMillis;
    private final String title;
    private final List<Socket> listeners = new ArrayList<>();
    private int peakListeners;

    public static void main(String[] args) throws IOException {
        new LocalRadioStation(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
                new File(args.length > 1 ? args[1] : "stubs/uk/dralarix/sinach/station.ogg"),
                "Placeholder tone").run();
    }

    /** Opens the station on port (0: any free port); call run() or start() to serve. */
    public LocalRadioStation(int port, File oggVorbisFile, String title) throws IOException {
        audio = Files.readAllBytes(oggVorbisFile.toPath());
        ByteBuffer bytes = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        // Length from the sample rate in the Vorbis header and the last Ogg page's granule position
        int lastPage = new String(audio, StandardCharsets.ISO_8859_1).lastIndexOf("OggS");
        durationMillis = bytes.getLong(lastPage + 6) * 1000 / bytes.getInt(40);
        this.title = title;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public LocalRadioStation start() {
        Thread thread = new Thread(this, "LocalRadioStation");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** kbit/s, the file's length in bits over its playing time in ms */
    int bitrate() {
        return (int) (audio.length * 8L / durationMillis);
    }

    @Override
    public void run() {
        System.out.println("LocalRadioStation on http://localhost:" + getPort() + "/");
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                if (server.isClosed()) {
                    // Came in while close() was waking this thread
                    socket.close();
                    return;
                }
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private synchronized String status() {
        Set<InetAddress> unique = new HashSet<>();
        for (Socket listener : listeners) {
            unique.add(listener.getInetAddress());
        }
        return listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + unique.size() + ","
                + bitrate() + "," + title;
    }

    private synchronized boolean join(Socket socket) {
        if (listeners.size() >= MAX_LISTENERS) {
            return false;
        }
        listeners.add(socket);
        peakListeners = Math.max(peakListeners, listeners.size());
        return true;
    }

    private synchronized void leave(Socket socket) {
        listeners.remove(socket);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = request; header != null && !header.isEmpty(); ) {
                header = in.readLine();
            }
            OutputStream out = s.getOutputStream();
            if (request != null && request.startsWith("GET /7.html")) {
                byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                        + page.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(page);
            } else if (!join(s)) {
                out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                try {
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/ogg\r\nicy-name: " + title
                            + "\r\nicy-br: " + bitrate() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    while (true) {
                        out.write(audio);
                        out.flush();
                        Thread.sleep(durationMillis);
                    }
                } finally {
                    leave(s);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left
        }
    }
}
