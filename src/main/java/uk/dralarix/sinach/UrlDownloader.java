package uk.dralarix.sinach;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file, reporting progress to a callback that can stop it.
 */
public class UrlDownloader {

    public interface ProgressCallback {
        /** Bytes between two progress reports; read after setTotalBytes. */
        int getReportInterval();

        /** Reports the bytes fetched so far; returns true to stop the download. */
        boolean onProgress(long bytes);

        /** The length of the download, 0 when the server does not give it. */
        void setTotalBytes(long size);
    }

    /**
     * Returns the file, or null when the callback stopped the download (the partial file is then
     * removed). Throws IOException with a readable message on a connection or HTTP error, or when
     * the response is of one of the unacceptable MIME types.
     */
    public static File download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int interval = callback.getReportInterval();
            boolean stopped = false;
            boolean complete = false;
            long bytes = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= interval) {
                        reported = bytes;
                        stopped = callback.onProgress(bytes);
                    }
                }
                if (!stopped && reported < bytes) {
                    stopped = callback.onProgress(bytes);
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
            return complete ? toFile : null;
        } finally {
            connection.disconnect();
        }
    }
}
