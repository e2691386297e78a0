package uk.dralarix.sinach;

/**
 * Receives the tag data AssetInfoTask or AudioInfoTask read, on the UI thread.
 */
interface TrackInfoListener {
	/** trackInfo is null when the track has no tag data or could not be read. */
	void onTrackInfo(TrackInfo trackInfo);
}
