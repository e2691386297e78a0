package uk.dralarix.sinach;

/**
 * A stream server's status, as UrlInfoTask reads it from the server's status page.
 */
final class ShoutcastResult {

	private static final ShoutcastResult EMPTY = new ShoutcastResult();

	/** 0 = offline (no source streaming), otherwise online. */
	int serverStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/** kbit/s */
	int bitrate;
	String songTitle = "";

	/** The one result that stands for "no server figures"; callers compare with it by identity. */
	static ShoutcastResult empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
