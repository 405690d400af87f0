/*
 * Stateless static checks on a Uri's scheme, plus formatters for showing links and phone numbers.
 */
package com.elrebex.online13;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the kinds of link apart and formats them for messages.
 */
final class UriUtils {

    private UriUtils() {
    }

    /** A link to one of the app's own screens. */
    static boolean isActivityUri(Uri uri) {
        // The scheme is compared with a fixed string, case-sensitively. A link with no scheme has
        // a null scheme and so gives false.
        return "andromo".equals(uri.getScheme());
    }

    /** Links that the WebView loads itself. */
    static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        // Only lower-case scheme names match, so a link written "HTTP:" is not loaded in the
        // WebView.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    static String toDisplayString(Uri uri) {
        // Percent escapes are decoded for display, so "%20" shows as a space.
        return Uri.decode(uri.toString());
    }

    /** The url without its http(s) scheme and trailing slash. */
    static String formatUrlForDisplay(String url) {
        // Only one trailing slash and a lower-case http or https prefix at the very start are
        // removed.
        String shown = url.replaceFirst("^https?://", "");
        return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
    }

    /** A tel: link with the separators taken out of its number. */
    static Uri cleanUri(Uri uri) {
        // The scheme is kept as given. stripSeparators drops separators such as dashes, spaces and
        // brackets from the number.
        return Uri.parse(uri.getScheme() + ":" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }
}
