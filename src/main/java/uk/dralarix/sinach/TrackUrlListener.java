package uk.dralarix.sinach;

/**
 * Passes playlist results for one audio item back to the owner.
 */
final class TrackUrlListener implements PlaylistResolver.PlaylistListener {

	private final Audio628636 owner;

	private final AudioItem audioItem;

	TrackUrlListener (Audio628636 owner, AudioItem audioItem) {
		this.owner =owner;
		this.audioItem = audioItem;
	}

	@Override
	public void onPlaylistLoaded (final ShoutcastResult result) {
		owner.showTrackInfo(audioItem, result);
	}
	
	@Override
	public void onLoadFailed (final String url, final int errorType) {
		// Only ERROR_NOT_STATUS_PAGE and ERROR_UNREACHABLE keep the url as lastFailedUrl. Either
		// way the item's own info is shown in place of the station's.
		if (errorType == PlaylistResolver.ERROR_NOT_STATUS_PAGE || errorType == PlaylistResolver.ERROR_UNREACHABLE) {
			owner.lastFailedUrl = url;
		}
		owner.showTrackInfo(audioItem, ShoutcastResult.empty());
	}

}
