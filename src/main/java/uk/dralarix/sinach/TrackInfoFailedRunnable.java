package uk.dralarix.sinach;

/**
 * Shows the track-info dialog from the audio item alone. The scroll position is reset before the
 * fields are filled.
 */
final class TrackInfoFailedRunnable implements Runnable {

	private final Audio628636 owner;
	
	private final AudioItem audioItem;
	
	TrackInfoFailedRunnable (Audio628636 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	public void run () {
		owner.removeDialog(Audio628636.FETCHING_INFO_DIALOG);
		owner.clearPendingFetch();
		owner.resetTrackInfoScroll();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.removeTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio628636.TRACK_INFO_DIALOG);
	}
}
