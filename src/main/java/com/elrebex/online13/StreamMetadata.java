/*
 * Turns a Shoutcast 7.html page into a fixed set of figures. parse takes the first body, splits it
 * into at most seven comma-separated fields, reads the first six as integers and keeps the rest as
 * the title. Every failure is a ParseException carrying one of the two error codes, never a partly
 * filled object. empty() returns one shared instance with every figure 0 and an empty title. All
 * fields are final, so an instance never changes after it is built.
 */
package com.elrebex.online13;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The figures of a live stream's Shoutcast server, read from its status page (7.html), whose
 * body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE.
 */
final class StreamMetadata {

    /** The page holds no status figures at all. */
    static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The figures start as they should but the page has fewer than seven fields. */
    static final int ERROR_WRONG_FIELD_COUNT = -3;

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");
    /**
     * The pattern is non-greedy with DOTALL, so the first body span is taken even when it runs
     * over several lines. A page with no body tag fails.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The stream status: 1 while a source is sending to the server, 0 when it is off the air. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbps. */
    final int bitrate;
    private final String title;

    StreamMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
                   int maxListeners, int bitrate, String title) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getTitle never returns null.
        this.title = title != null ? title : "";
    }

    /**
     * The one instance that stands for "no figures"; callers compare with it by reference.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song playing now, "" when the server gives none.
     */
    String getTitle() {
        return title;
    }

    /**
     * Reads a status page. The title is the rest of the body after the sixth comma, so it may
     * hold commas itself; its HTML entities are decoded.
     *
     * @throws ParseException with {@link #ERROR_NOT_A_STATUS_PAGE} or
     *                        {@link #ERROR_WRONG_FIELD_COUNT}
     */
    static StreamMetadata parse(String page) throws ParseException {
        // A null page is read as "" and so fails as not a status page.
        Matcher body = BODY.matcher(page != null ? page : "");
        if (!body.find()) {
            throw new ParseException(ERROR_NOT_A_STATUS_PAGE);
        }
        // A limit of seven leaves any further commas inside the title field.
        String[] fields = body.group(1).trim().split(",", 7);
        int[] figures = new int[6];
        for (int i = 0; i < figures.length; i++) {
            // The count is checked before each parse. "12,1" fails with ERROR_WRONG_FIELD_COUNT,
            // while "hello" or an empty body fails parsing first with ERROR_NOT_A_STATUS_PAGE.
            if (i >= fields.length) {
                throw new ParseException(ERROR_WRONG_FIELD_COUNT);
            }
            try {
                figures[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                throw new ParseException(ERROR_NOT_A_STATUS_PAGE);
            }
        }
        // Six numbers with no seventh field still fail. A trailing comma after the bitrate gives
        // an empty seventh field, and so an empty title.
        if (fields.length < 7) {
            throw new ParseException(ERROR_WRONG_FIELD_COUNT);
        }
        @SuppressWarnings("deprecation")
        String title = Html.fromHtml(fields[6]).toString().trim();
        // The figures move here from page order to constructor order. For
        // "12,1,40,100,9,128,Morning Show" this gives online 1, current 12, unique 9, peak 40, max
        // 100 and bitrate 128.
        return new StreamMetadata(figures[1], figures[0], figures[4], figures[2], figures[3],
                figures[5], title);
    }

    /**
     * A status page that could not be read; the code is the one the listener is given.
     */
    static final class ParseException extends Exception {

        final int errorCode;

        ParseException(int errorCode) {
            super("Not a Shoutcast status page (" + errorCode + ")");
            this.errorCode = errorCode;
        }
    }
}
