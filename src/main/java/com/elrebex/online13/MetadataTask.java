/*
 * Fetches a Shoutcast status page on a background thread and parses it into stream metadata.
 * doInBackground derives the page URL, reads the page with a size cap using the Content-Type
 * charset, and keeps any failure as an error code in a field. onPostExecute then passes that code
 * to onTrackError before handing the parsed or empty result to onTrackLoaded.
 */
package com.elrebex.online13;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up what a live stream is playing: for the stream http://host:port/anything it reads the
 * Shoutcast server's status page http://host:port/7.html. The listener is told the figures, or
 * the error and then {@link StreamMetadata#empty()}, on the main thread.
 */
final class MetadataTask extends TrackInfoTask<String, StreamMetadata> {

    /** The server could not be reached or read; it may work another time. */
    static final int ERROR_IO = -2;

    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is a line of text; a longer answer is no status page (e.g. the stream). */
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    /**
     * Takes the charset value with or without a leading quote, up to a quote, semicolon or space:
     * charset="ISO-8859-1" yields ISO-8859-1.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)",
            Pattern.CASE_INSENSITIVE);

    private final AudioListener listener;
    /**
     * Both fields are set in doInBackground and read in onPostExecute, which AsyncTask runs
     * afterwards; errorCode stays 0 on success.
     */
    private String streamUrl;
    private int errorCode;

    MetadataTask(AudioListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Only the first URL is used; with none, statusPageUrl throws and the code becomes
        // ERROR_NOT_A_STATUS_PAGE.
        streamUrl = urls.length > 0 ? urls[0] : null;
        try {
            return StreamMetadata.parse(readPage(statusPageUrl(streamUrl)));
        } catch (StreamMetadata.ParseException e) {
            errorCode = e.errorCode;
        } catch (MalformedURLException e) {
            // No status page can ever be had from this URL.
            errorCode = StreamMetadata.ERROR_NOT_A_STATUS_PAGE;
        } catch (IOException e) {
            errorCode = ERROR_IO;
        }
        return StreamMetadata.empty();
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (listener != null) {
            if (errorCode != 0) {
                listener.onTrackError(streamUrl, errorCode);
            }
            listener.onTrackLoaded(metadata);
        }
    }

    /**
     * The status page sits at the root of the stream's server, whatever the stream's path.
     */
    static URL statusPageUrl(String streamUrl) throws MalformedURLException {
        if (streamUrl == null) {
            throw new MalformedURLException("No stream URL");
        }
        // A port of -1, meaning none given, passes through unchanged, so the page keeps the
        // default port. A stream on port 8000 at /stream gives /7.html on port 8000.
        URL stream = new URL(streamUrl);
        // URL stores protocols in lower case, and any other protocol, such as ftp, can never have
        // a status page.
        if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
            throw new MalformedURLException("Not a http(s) URL: " + streamUrl);
        }
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String readPage(URL url) throws IOException, StreamMetadata.ParseException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast 1 servers answer 7.html only to browsers and send the stream to anyone
            // else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
            // An error status such as 404 makes getInputStream throw an IOException, which becomes
            // ERROR_IO.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                    // The check runs after each buffer, so at most one buffer past the limit is
                    // read. A server that sends the endless stream is cut off here.
                    if (page.size() > MAX_PAGE_BYTES) {
                        throw new StreamMetadata.ParseException(
                                StreamMetadata.ERROR_NOT_A_STATUS_PAGE);
                    }
                }
                // Decoding waits for the whole page, so multi-byte characters split across buffers
                // stay whole.
                return new String(page.toByteArray(), charsetOf(connection.getContentType()));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The charset named in the Content-Type, or UTF-8.
     */
    private static Charset charsetOf(String contentType) {
        // A missing Content-Type is matched as an empty string, which finds nothing and gives
        // UTF-8.
        Matcher matcher = CHARSET.matcher(contentType != null ? contentType : "");
        if (matcher.find()) {
            try {
                return Charset.forName(matcher.group(1));
            } catch (IllegalArgumentException e) {
                // An unknown charset falls back to UTF-8.
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * Told the stream server's figures, or why they could not be had. After an error the task
     * still reports an empty result through onTrackLoaded, so the caller can show the item alone.
     */
    interface AudioListener {

        void onTrackLoaded(StreamMetadata metadata);

        /**
         * @param badHtml the stream URL whose status page failed
         * @param errorCode -1 for a page that is no status page, -2 for a server that could not
         *                  be read, -3 for a status page with too few fields
         */
        void onTrackError(String badHtml, int errorCode);
    }
}
