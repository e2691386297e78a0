package uk.dralarix.sinach;

/**
 * What a stream's status lookup (UrlInfoTask) reports back, with its error codes.
 */
interface PlaylistResolver {

	/** The server could not be reached or read. */
	int ERROR_UNREACHABLE = -1;
	/** The server answered with something other than a status page. */
	int ERROR_NOT_STATUS_PAGE = -3;

	interface PlaylistListener {
		void onPlaylistLoaded(ShoutcastResult result);

		/** url is the looked-up stream url; errorType one of the ERROR_ codes. */
		void onLoadFailed(String url, int errorType);
	}
}
