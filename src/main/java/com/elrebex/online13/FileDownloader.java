/*
 * Downloads queued http(s) requests one at a time on the service's worker thread, continues
 * partial files with a Range header and reports each stage as a local broadcast. onStartCommand
 * runs on the main thread and either counts each URL's pending requests or records a cancel.
 * onHandleIntent later uses those counts, drops requests that a later cancel covers, and marks the
 * running URL so that a cancel can stop its read loop through cancelCurrent. The maps and
 * currentUri are only touched under the service's lock.
 */
package com.elrebex.online13;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A service that downloads one URL at a time over http(s) (FROM_URI) to a temporary path
 * (TO_PATH) and renames the file to its final path when it is complete. It broadcasts
 * ...FileDownloader.broadcast.DOWNLOADING, PROGRESS (TOTAL_BYTES, PROGRESS_BYTES), DOWNLOADED
 * (TO_PATH is then the final path), CANCELLED and ERROR (ERROR_MESSAGE); each broadcast carries
 * the request's extras. ...FileDownloader.action.CANCEL stops a running or queued download of
 * FROM_URI that was requested before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.elrebex.online13.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.elrebex.online13.FileDownloader.broadcast.";
    private static final String EXTRA = "com.elrebex.online13.extra.";
    /**
     * The least gap between progress broadcasts, so a fast connection sends about two a second
     * rather than one per buffer.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    // Guarded by this: URLs waiting in the queue (with their counts), and cancel times of queued URLs
    private final Map<String, Integer> queued = new HashMap<>();
    private final Map<String, Long> cancelledAt = new HashMap<>();
    private String currentUri;               // the download running now, if any
    /**
     * Volatile because the main thread sets it in cancel while the worker's read loop polls it
     * without the lock.
     */
    private volatile boolean cancelCurrent;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels act at once; the intent still goes through the queue (where it is ignored) so
        // the service stops only after its last request.
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) cancel(intent, uri);
            else if (uri != null) synchronized (this) {
                Integer count = queued.get(uri);
                // Duplicates are counted so a cancel time outlives the first handled request for a
                // URL: two requests give 2, and handling the first drops it to 1.
                queued.put(uri, count == null ? 1 : count + 1);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void cancel(Intent intent, String uri) {
        boolean idle = false;
        synchronized (this) {
            // A cancel without FROM_URI does nothing, not even a CANCELLED broadcast.
            if (uri == null) return;
            if (uri.equals(currentUri)) cancelCurrent = true;
            // A missing TIMESTAMP gives Long.MAX_VALUE, which cancels every queued request for the
            // URL.
            if (queued.containsKey(uri))
                cancelledAt.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
            else if (!uri.equals(currentUri)) idle = true;
        }
        // Nothing to stop: the caller still hears that the URL is not downloading.
        if (idle) report(intent, "CANCELLED");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Such a request is dropped without any broadcast.
        if (uri == null || toPath == null) return;
        synchronized (this) {
            Integer count = queued.remove(uri);
            if (count != null && count > 1) queued.put(uri, count - 1);
            // While other requests for this URL stay queued, the cancel time is kept for them; the
            // last one removes it.
            Long cancelTime = (count != null && count > 1) ? cancelledAt.get(uri) : cancelledAt.remove(uri);
            // A request is dropped if the cancel is stamped at or after it. For example, a request
            // at 100 with a cancel at 150 is dropped, but a request at 200 runs. A request without
            // TIMESTAMP counts as 0.
            if (cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0)) {
                report(intent, "CANCELLED");
                return;
            }
            // Set under the lock so a cancel arriving from now on sees this URL as running, and
            // cleared of any cancel meant for an earlier download.
            currentUri = uri;
            cancelCurrent = false;
        }
        try {
            download(intent, uri, toPath);
        }
        finally {
            // Cleared even after an exception, so later cancels no longer flag a finished
            // download.
            synchronized (this) { currentUri = null; }
        }
    }

    private void download(Intent request, String uri, String toPath) {
        // TO_PATH is the temporary file; the final path comes from AudioCacheMap.getFinalPath once
        // all data is in.
        File temp = new File(toPath);
        HttpURLConnection connection = null;
        try {
            File dir = temp.getParentFile();
            if (dir != null) dir.mkdirs();
            // Without OVERWRITE, a part left by an earlier attempt is continued
            long existing = (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) &&
                    temp.exists()) ? temp.length() : 0;
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (existing > 0) connection.setRequestProperty("Range", "bytes=" + existing + "-");
            int code = connection.getResponseCode();
            // Any non-2xx answer deletes the part, so the next attempt starts from zero.
            if (code / 100 != 2) {
                temp.delete();
                fail(request, getString(R.string.unable_to_download_file, uri,
                        "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused =
                    request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the lower-cased media type before any parameters is compared, e.g. "Text/HTML;
            // charset=utf-8" becomes "text/html".
            if (type != null && refused != null &&
                    refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                temp.delete();
                fail(request, getString(R.string.unable_to_download_file, uri, type));
                return;
            }
            // Only a 206 continues the part; a 200 means the Range was ignored, so the file is
            // rewritten from its start.
            boolean append = (code == HttpURLConnection.HTTP_PARTIAL);
            long done = append ? existing : 0;
            long length = connection.getContentLengthLong();
            // For example, 4096 bytes kept plus a Content-Length of 10000 for the rest gives
            // 14096.
            long total = (length >= 0) ? done + length : 0;  // 0 = unknown

            report(request, "DOWNLOADING");
            sendProgress(request, total, done);
            long lastProgress = SystemClock.uptimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp, append)) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                // The flag is checked only after a read returns, so a blocked read holds off the
                // stop until data comes or the read times out; the chunk read then is not written.
                while ((count = in.read(buffer)) >= 0) {
                    if (cancelCurrent) break;
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        sendProgress(request, total, done);
                        lastProgress = now;
                    }
                }
            }
            if (cancelCurrent) {
                // A cancelled download leaves no part behind, unlike a failed one.
                temp.delete();
                report(request, "CANCELLED");
                return;
            }
            // A short body of known length becomes an IOException, so the part is kept for
            // resuming. With an unknown length, any end counts as complete.
            if (total > 0 && done < total)
                throw new IOException("Connection closed after " + done + " of " + total + " bytes");
            sendProgress(request, total, done);

            String finalPath = AudioCacheMap.getFinalPath(toPath);
            File target = new File(finalPath);
            // When getFinalPath returns the same path, the file is already in place and is not
            // renamed.
            if (!finalPath.equals(toPath)) {
                if (target.exists()) target.delete();
                if (!temp.renameTo(target)) {
                    fail(request, getString(R.string.unable_to_download_file, uri,
                            "cannot write " + finalPath));
                    return;
                }
            }
            Intent downloaded = message(request, "DOWNLOADED");
            downloaded.putExtra(EXTRA + "TO_PATH", finalPath);
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        }
        catch (IOException | RuntimeException e) {
            // The part already written stays for a later attempt to continue
            fail(request, getString(R.string.unable_to_download_file, uri, e.toString()));
        }
        finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void sendProgress(Intent request, long total, long done) {
        Intent progress = message(request, "PROGRESS");
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void fail(Intent request, String message) {
        Intent error = message(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private void report(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message(request, name));
    }

    /**
     * Every broadcast carries all of the request's extras, so receivers can match it to their
     * request. Its action is BROADCAST followed by the event name.
     */
    private static Intent message(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) intent.putExtras(request.getExtras());
        return intent;
    }
}
