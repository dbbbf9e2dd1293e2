/*
 * Downloads one file per start intent on the IntentService worker thread, reporting each stage
 * through local broadcasts built by response, send and sendError. onHandleIntent first refuses an
 * existing target unless OVERWRITE is set. It then connects and turns away non-2xx answers and
 * unacceptable MIME types before any byte is written, and only then streams the body into the
 * file. The cancelled flag is the one piece of state crossing threads: onDestroy sets it and the
 * copy loop polls it.
 */
package com.valdelio.lgurayolaofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * IntentService that fetches FROM_URI over HTTP into the file TO_PATH. Broadcasts DOWNLOADING when
 * the transfer starts, PROGRESS as bytes arrive, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or
 * CANCELLED when the service is stopped first; each carries the start intent's extras. On ERROR
 * and CANCELLED the partial file is removed.
 */
public class FileDownloader extends IntentService {

    // Least time between two PROGRESS broadcasts, in milliseconds.
    private static final long       PROGRESS_INTERVAL               = 250;

    // Set when the service is stopped; the running transfer stops at its next read.
    private volatile boolean        cancelled                       = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A broadcast of the given result, with the start intent's extras.
     */
    private Intent response(String result, Intent intent) {
        Intent response = new Intent("com.valdelio.lgurayolaofln.FileDownloader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the start intent is copied, so receivers can tell which download a
        // broadcast belongs to.
        response.putExtras(intent);
        return response;
    }

    private void send(Intent response) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    private void sendError(Intent intent, String message) {
        send(response("ERROR", intent).putExtra("com.valdelio.lgurayolaofln.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String path = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.TO_PATH");
        File file = new File(path);
        // This check happens before any connection is opened.
        if (file.exists() && !intent.getBooleanExtra("com.valdelio.lgurayolaofln.extra.OVERWRITE", false)) {
            sendError(intent, "File already exists: " + path);
            return;
        }
        HttpURLConnection connection = null;
        // Stays false until the file is about to be opened for writing, so a failure while
        // connecting never deletes a file that was already there, even with OVERWRITE set.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.valdelio.lgurayolaofln.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.valdelio.lgurayolaofln.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the class of the code: 200 and 206 give 2 and pass, 304
            // gives 3 and 404 gives 4, and both are reported as ERROR.
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(
                    "com.valdelio.lgurayolaofln.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, "Unacceptable MIME type: " + type);
                return;
            }
            send(response("DOWNLOADING", intent));
            // HttpURLConnection gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                // The flag is checked before each read, so a cancel takes effect after at most one
                // more buffer; read returns -1 at the end of the body.
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends a PROGRESS
                    // broadcast.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        send(response("PROGRESS", intent)
                                .putExtra("com.valdelio.lgurayolaofln.extra.PROGRESS_BYTES", done)
                                .putExtra("com.valdelio.lgurayolaofln.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                file.delete();
                send(response("CANCELLED", intent));
            } else {
                send(response("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                // The finally block also runs on the early returns after the HTTP and MIME checks,
                // so the connection is released on every path.
                connection.disconnect();
            }
        }
    }
}
