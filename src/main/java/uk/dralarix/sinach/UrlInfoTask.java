/*
 * Fetches a stream server's status page, parses it into a ShoutcastResult and reports the outcome
 * to the listener. doInBackground stores the url and any error code in fields that onPostExecute
 * reads, so both must run on the same instance in that order. A null result always means failure.
 */
package uk.dralarix.sinach;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream's station status from the stream's server: its Shoutcast status page /7.html,
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
final class UrlInfoTask extends InfoTask<String, ShoutcastResult> {

	private final PlaylistResolver.PlaylistListener listener;
	private String url;
	private int errorType;

	UrlInfoTask(PlaylistResolver.PlaylistListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastResult doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// Shoutcast servers send the status page to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
				page = body.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Any I/O failure, from connecting to reading, counts as unreachable.
			errorType = PlaylistResolver.ERROR_UNREACHABLE;
			return null;
		}
		// Html.fromHtml strips the page's markup; the limit of 7 keeps commas in the song title,
		// the last field, inside fields[6]: "5,1,9,100,4,128,A, B" gives the title "A, B".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		try {
			ShoutcastResult result = new ShoutcastResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.serverStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.songTitle = fields[6];
			return result;
		} catch (RuntimeException e) {
			errorType = PlaylistResolver.ERROR_NOT_STATUS_PAGE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastResult result) {
		if (result != null) {
			listener.onPlaylistLoaded(result);
		} else {
			listener.onLoadFailed(url, errorType);
		}
	}
}
