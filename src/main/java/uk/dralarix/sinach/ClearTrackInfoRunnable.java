package uk.dralarix.sinach;

import android.widget.Toast;

/**
 * Removes the fetching-info dialog and shows a long toast when track info cannot be fetched.
 */
final class ClearTrackInfoRunnable implements Runnable {

	private final Audio628636 owner;
	
	ClearTrackInfoRunnable (Audio628636 owner) {
		this.owner = owner;
	}
	
	public void run () {
		owner.removeDialog(Audio628636.FETCHING_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
