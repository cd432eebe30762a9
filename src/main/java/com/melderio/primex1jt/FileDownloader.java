/*
 * Fetches remote files in the background and reports each step by local broadcast. CANCEL requests
 * are caught in onStartCommand on the main thread and stored per url with a time in a concurrent
 * map. Plain requests with no action queue on the IntentService worker, which checks that map
 * before connecting and after every buffer read. A request's broadcasts run DOWNLOADING, then a
 * PROGRESS per chunk, then one of DOWNLOADED, CANCELLED or ERROR; a request cancelled before it
 * starts sends only CANCELLED.
 */
package com.melderio.primex1jt;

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
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time. Every broadcast echoes the
 * extras of the request. The file is written beside the target and moved there only when
 * complete, so a cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.melderio.primex1jt.FileDownloader.broadcast.";
    /** the time of the last CANCEL for each url; requests made before it are cancelled */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, so a running download stops at once.
        if (intent != null && "com.melderio.primex1jt.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.melderio.primex1jt.extra.FROM_URI");
            if (uri != null) {
                // A CANCEL without its own TIMESTAMP counts from now, so every request for that
                // url stamped up to now is stopped; the entry stays, so later requests stamped no
                // later are refused too.
                cancelledAt.put(uri, intent.getLongExtra("com.melderio.primex1jt.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent still goes on to the queue, where onHandleIntent ignores it because it
        // has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long at = cancelledAt.get(uri);
        // Example: a request stamped 1000 is cancelled by a CANCEL stamped 1500 but not by one
        // stamped 900; a request with no TIMESTAMP extra gets 0 and so is cancelled by any
        // recorded CANCEL for its url.
        return at != null && at >= timestamp;
    }

    private void send(Intent request, String event) {
        // Copies all extras of the request into the broadcast, so a listener can tell which url
        // and path it is about.
        broadcastManager.sendBroadcast(new Intent(BROADCAST + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) return;
        String uri = intent.getStringExtra("com.melderio.primex1jt.extra.FROM_URI");
        String path = intent.getStringExtra("com.melderio.primex1jt.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.melderio.primex1jt.extra.TIMESTAMP", 0);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.melderio.primex1jt.extra.UNACCEPTABLE_MIME_TYPES");
        File part = new File(path + ".part");
        if (isCancelled(uri, timestamp)) {
            send(intent, "CANCELLED");
            return;
        }
        send(intent, "DOWNLOADING");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.melderio.primex1jt.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // Any final status but 200 ends as an ERROR broadcast whose message is the
                // exception's toString, such as java.io.IOException: HTTP 404 Not Found.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Not an audio file: " + type);
                }
                // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
                // unchanged.
                long total = connection.getContentLengthLong();
                long done = 0;
                byte[] buffer = new byte[16384];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        if (isCancelled(uri, timestamp)) {
                            // Closing before the delete lets the partial file be removed; the
                            // finally block closes the stream again, which has no further effect.
                            out.close();
                            part.delete();
                            send(intent, "CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Sends one PROGRESS per chunk of at most 16384 bytes, carrying the
                        // running byte count.
                        send(new Intent(intent).putExtra("com.melderio.primex1jt.extra.PROGRESS_BYTES", done)
                                .putExtra("com.melderio.primex1jt.extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Runs after the connection is released; a failed move takes the same ERROR path as a
            // network failure.
            if (!part.renameTo(new File(path))) {
                throw new IOException("Unable to write " + path);
            }
            send(intent, "DOWNLOADED");
        } catch (IOException e) {
            part.delete();
            send(new Intent(intent).putExtra("com.melderio.primex1jt.extra.ERROR_MESSAGE", e.toString()), "ERROR");
        }
    }
}
