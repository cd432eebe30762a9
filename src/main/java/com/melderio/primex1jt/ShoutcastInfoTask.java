package com.melderio.primex1jt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches a live stream's statistics from the 7.html page of its SHOUTcast server. An unreachable
 * server or a page of another kind gives ShoutcastMetadata.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
    public interface OnDone {
        void process(ShoutcastMetadata metadata);
    }

    private final OnDone onDone;

    public ShoutcastInfoTask(OnDone onDone) {
        this.onDone = onDone;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        try {
            URLConnection connection = new URL(new URL(urls[0]), "/7.html").openConnection();
            // the server gives its statistics only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    page.write(buffer, 0, n);
                }
                return ShoutcastMetadata.parse(page.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        onDone.process(metadata);
    }
}
