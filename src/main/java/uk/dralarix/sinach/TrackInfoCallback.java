/*
 * Receives fetched track info and shows it. It removes the fetching dialog and clears the pending
 * fetch, then fills the owner's track-info fields from the audio item and the info. It then shows
 * the track-info dialog. When the info is null, the artist, album and year are left blank, while
 * the title and description still come from the item.
 */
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
		// The fetching dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio628636.FETCHING_INFO_DIALOG);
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
		// Shoutcast text is always blank here, because this path handles track info, not station
		// results.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// The previous track-info dialog is removed before the flag is set and the scroll is reset
		// for the new one.
		owner.removeTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoScroll();
		owner.showDialog(Audio628636.TRACK_INFO_DIALOG);
	}
}
