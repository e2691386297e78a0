package uk.dralarix.sinach;

import android.net.Uri;

/**
 * Tells the kinds of links apart and formats them for messages.
 */
public class UriUtils {

    /** The longest display string a message shows. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    /** True for an in-app link to one of the sections. */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** True for a link the WebView loads itself: http, https, or a page of the app's files. */
    public static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme);
    }

    /** A tel: URI the dialer takes: tel://123 and tel:123 both give tel:123. */
    public static Uri normalizeTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** The URI as a reader sees it, without percent escapes. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a display string to the length a message shows. */
    public static String formatDisplayString(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
