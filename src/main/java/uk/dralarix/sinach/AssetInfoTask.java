/*
 * Reads the tag data of one asset track: the descriptor's byte range feeds a
 * MediaMetadataRetriever, TrackInfo.read builds the result, and onPostExecute hands it to the
 * listener.
 */
package uk.dralarix.sinach;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tag data of an asset track through its AssetFileDescriptor, which it closes.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset descriptor covers only a slice of
			// the packaged file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// A retriever failure yields null instead of an exception, so the listener must accept
			// null.
			return null;
		} finally {
			// Runs on success and failure alike, so each call releases its retriever and closes
			// the descriptor; a close failure is ignored since the result is already decided.
			TrackInfo.release(retriever);
			try {
				file.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
