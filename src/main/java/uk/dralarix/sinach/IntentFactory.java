package uk.dralarix.sinach;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns the links a page follows into the URIs that other apps are started with.
 */
public class IntentFactory {

    /**
     * The URI an app link is launched with. The callers pass a code per scheme, which no scheme
     * needs here; the scheme is normalised to lower case.
     */
    public static Uri toLaunchUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /**
     * The URI another app opens for a non-web link: an intent: link gives its data URI, any other
     * link is kept. Throws when an intent: link can't be read.
     */
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
