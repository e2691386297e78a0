package uk.dralarix.sinach;

/**
 * Passes playlist results for one audio item back to the owner.
 */
final class Audio628636$16 implements PlaylistResolver.PlaylistListener {

	private final Audio628636 owner;

	private final AudioItem audioItem;

	Audio628636$16 (Audio628636 owner, AudioItem broadcastingUrl) {
		this.owner =owner;
		this.audioItem = broadcastingUrl;
	}

	@Override
	public void onPlaylistLoaded (final ShoutcastResult result) {
		owner.onPlaylistResolved(audioItem, result);
	}
	
	@Override
	public void onLoadFailed (final String urlOrContent, final int errorType) {
		// Only error types -3 and -1 keep the text as lastErrorMessage. Other failures are
		// dropped.
		if (errorType == -3 || errorType == -1) {
			owner.lastErrorMessage = urlOrContent;
		}
	}

}
