package uk.dralarix.sinach;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tag data.
 */
final class TrackInfo {

	String artist;
	String album;
	String year;

	/** Reads the tags of the retriever's data source; null when there are none. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return (info.artist == null && info.album == null && info.year == null) ? null : info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException ignored) {
		}
	}
}
