package uk.dralarix.sinach;

final class TrackInfoCallback implements TrackInfoListener {

	private final Audio628636 owner;
	
	private final AudioItem audioItem;
	
	TrackInfoCallback (Audio628636 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public void onTrackInfo (final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearPendingFetch();
		owner.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// Runs only after every track-info field has been set.
		owner.removeTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoScroll();
		owner.showDialog(2);
	}
}
