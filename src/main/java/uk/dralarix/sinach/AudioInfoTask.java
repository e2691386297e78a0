/*
 * Reads the tag data of a track at a URL or file path and hands the TrackInfo, or null on failure,
 * to the listener.
 */
package uk.dralarix.sinach;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tag data of a file or URL track.
 */
final class AudioInfoTask extends InfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	AudioInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A scheme separator marks a URL, which goes through the header-map overload; anything
			// else is taken as a local path.
			if (uris[0].contains("://")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// Failure gives the listener null instead of a TrackInfo.
			return null;
		} finally {
			TrackInfo.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
