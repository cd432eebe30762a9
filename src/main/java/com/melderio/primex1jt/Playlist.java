/*
 * Holds a list of tracks with a current index and its repeat and playback modes. next and previous
 * walk a playing order that is the shuffle order in SHUFFLE mode and list order otherwise.
 * PlaylistExpander turns four parallel arrays into a PlaylistBuilder, whose build makes the
 * Playlist. PlaylistIo saves a list as JSON and loads it back, and the Playlist(PlaylistIo,
 * Context) constructor takes over a loaded list. Shuffling draws on one static Random that
 * initialize creates on first need.
 */
package com.melderio.primex1jt;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current index, modes and shuffle order. The playlist manager names
 * the list by id and name, which are the playlistId and path that the activity uses.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackMode { SEQUENTIAL, SHUFFLE }

    public enum CreationMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    private static Random random;

    /**
     * id mirrors playlistId and name mirrors path in every list built by the builder or taken from
     * PlaylistIo; load itself fills only path and playlistId.
     */
    String id;
    String name;
    String path;
    String playlistId;
    CreationMode creationMode;
    String folder;
    PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    String title;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** when the list was built from its sources */
    long lastUpdated;
    List<AudioItem> items;
    /**
     * A permutation of item indexes; indexAt uses it only while its length equals the item count.
     */
    List<Integer> shuffleOrder;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * These pass from the expander through the builder; PlaylistIo neither writes nor reads them,
     * so a list taken from a load has their defaults.
     */
    String sourceName;
    boolean sourceFlag;
    long sourceTime;
    int sourceOrder;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    public Playlist(PlaylistIo io, Context context) {
        // io must hold a list, from load or from the PlaylistIo(Playlist) constructor; its items
        // and shuffleOrder lists are taken as the same objects, not copied.
        Playlist p = io.playlist;
        path = name = p.path;
        playlistId = id = p.playlistId;
        creationMode = p.creationMode;
        folder = p.folder;
        playbackMode = p.playbackMode;
        title = p.title;
        repeatMode = p.repeatMode;
        lastUpdated = io.loadedAt;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
    }

    /**
     * Sets up the random source that shuffle uses.
     */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the track list holds a playlist link, so that the playlist manager has to expand
     * it.
     */
    public static boolean isExpandable(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio129916_track_types))
                .contains(AudioItem.TrackType.PLAYLIST.name());
    }

    public int size() {
        // A list with null items counts as empty, so every index is invalid and getItem returns
        // null.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range input clears the current track: 7 in a five-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The guard keeps -1 from ever matching, so no row counts as current while nothing is
        // selected.
        return index >= 0 && index == currentIndex;
    }

    /**
     * The same logical list: the same playlist id, whatever the contents.
     */
    public boolean isSameAs(Playlist other) {
        // Two lists whose playlistId values are both null count as the same.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    public void shuffle() {
        initialize();
        // Builds the identity order 0..size-1, then permutes it; currentIndex and playbackMode
        // stay as they are.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); ++i) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    // the track at a position of the playing order
    private int indexAt(int position) {
        // An order whose length no longer matches the items falls back to list order. Example:
        // SHUFFLE with order [2,0,1] maps position 1 to track 0.
        boolean shuffled = playbackMode == PlaybackMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
        return shuffled ? shuffleOrder.get(position) : position;
    }

    private int positionOf(int index) {
        // Linear search through the playing order: with order [2,0,1], track 1 is at position 2,
        // and a track that is not found gives -1.
        for (int position = 0; position < size(); ++position) {
            if (indexAt(position) == index) return position;
        }
        return -1;
    }

    /**
     * Moves back in the playing order; before the first track it wraps only when repeating all.
     */
    public void previous() {
        if (size() == 0) return;
        // With no current track this starts at position 0; otherwise it steps back one, and a
        // current index that is not found gives -2, handled below like running off the start.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            // Example with three tracks at position 0: ALL_TRACKS goes to position 2, and the
            // other modes stay at 0.
            position = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves on in the playing order. A completed track stays current when repeating one track;
     * after the last track it wraps when repeating all and otherwise stays there and returns false.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) return false;
        if (currentIndex == -1) {
            // With nothing current, the first track of the playing order becomes current whatever
            // the reason or repeat mode.
            currentIndex = indexAt(0);
            return true;
        }
        // Only a natural finish repeats the track; a MANUAL next in ONE_TRACK still advances.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) return true;
        int position = positionOf(currentIndex) + 1;
        // Example with three tracks at position 2: position 3 is past the end, so ALL_TRACKS wraps
        // to 0, while OFF and ONE_TRACK return false with the current track unchanged.
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    public static class PlaylistBuilder {
        public enum BuilderState { BUILDING, CANCELLED, COMPLETE, ERROR }

        String path;
        BuilderState state = BuilderState.BUILDING;
        List<AudioItem> items;
        long timestamp;
        CreationMode creationMode;
        PlaybackMode playbackMode;
        RepeatMode repeatMode;
        String playlistId;
        String sourceName;
        boolean sourceFlag;
        long sourceTime;
        int sourceOrder;

        public PlaylistBuilder(Context context) {
        }

        /**
         * The list, or null when building was cancelled or failed.
         */
        public Playlist build() {
            // BUILDING and COMPLETE both produce a list; only the two failure states give null.
            if (state == BuilderState.CANCELLED || state == BuilderState.ERROR) return null;
            Playlist p = new Playlist();
            p.path = p.name = path;
            p.playlistId = p.id = playlistId;
            p.creationMode = creationMode;
            // Null modes keep the defaults SEQUENTIAL and OFF; the expander sets neither, so
            // expanded lists start with them.
            if (playbackMode != null) p.playbackMode = playbackMode;
            if (repeatMode != null) p.repeatMode = repeatMode;
            p.lastUpdated = timestamp;
            // The item list is shared with the builder; the new list has no current track and no
            // shuffle order.
            p.items = items;
            p.sourceName = sourceName;
            p.sourceFlag = sourceFlag;
            p.sourceTime = sourceTime;
            p.sourceOrder = sourceOrder;
            return p;
        }
    }

    /**
     * Reads and writes a list as JSON. loadedAt is the time the list was built, so saving a
     * loaded list keeps its age.
     */
    public static class PlaylistIo {
        public enum IoState { LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by the read loop in load.
         */
        volatile IoState state;
        long loadedAt;
        private Playlist playlist;

        public PlaylistIo() {
        }

        public PlaylistIo(Playlist playlist) {
            this.playlist = playlist;
            // Keeps the list's build time, so write stores it and a later load restores it.
            loadedAt = playlist.lastUpdated;
        }

        /**
         * True when the load was cancelled before it finished.
         */
        public boolean isFinished() {
            return state == IoState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            state = IoState.LOADING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // Reads the app-private file of that name fully into memory before parsing.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Cancelling stops at the next buffer; the finally block closes the file, and
                    // playlist keeps its earlier value.
                    if (state == IoState.CANCELLED) return;
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                // A missing required key (playbackMode, repeatMode, currentIndex, items, loadedAt
                // or an item's trackType) raises JSONException, and an unknown enum name raises
                // IllegalArgumentException from valueOf; both end below as ERROR.
                JSONObject o = new JSONObject(text.toString("UTF-8"));
                Playlist p = new Playlist();
                // Optional text fields fall back to null. write omits null values because put with
                // null removes the key, so nulls survive a round trip.
                p.path = o.optString("path", null);
                p.playlistId = o.optString("playlistId", null);
                if (o.has("creationMode")) p.creationMode = CreationMode.valueOf(o.getString("creationMode"));
                p.folder = o.optString("folder", null);
                p.playbackMode = PlaybackMode.valueOf(o.getString("playbackMode"));
                p.title = o.optString("title", null);
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.currentIndex = o.getInt("currentIndex");
                JSONArray a = o.getJSONArray("items");
                p.items = new ArrayList<>();
                for (int i = 0; i < a.length(); ++i) {
                    JSONObject j = a.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.url = j.optString("url", null);
                    item.title = j.optString("title", null);
                    item.artist = j.optString("artist", null);
                    item.album = j.optString("album", null);
                    item.year = j.optString("year", null);
                    item.description = j.optString("description", null);
                    item.trackType = AudioItem.TrackType.valueOf(j.getString("trackType"));
                    p.items.add(item);
                }
                if (o.has("shuffleOrder")) {
                    a = o.getJSONArray("shuffleOrder");
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < a.length(); ++i) {
                        p.shuffleOrder.add(a.getInt(i));
                    }
                }
                loadedAt = o.getLong("loadedAt");
                // Assigned only after the whole parse has succeeded, so a failed load leaves the
                // earlier list in place.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = IoState.ERROR;
                throw new IOException("unreadable playlist file " + filename, e);
            }
            // Only LOADING moves to LOADED, so a state changed meanwhile by another thread is
            // kept.
            if (state == IoState.LOADING) state = IoState.LOADED;
        }

        public void write(DataOutputStream out) throws IOException {
            // Needs a list from load or from the constructor, with non-null playbackMode,
            // repeatMode and item trackType, since name() is called on each of them.
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                o.put("path", p.path).put("playlistId", p.playlistId).put("folder", p.folder).put("title", p.title);
                if (p.creationMode != null) o.put("creationMode", p.creationMode.name());
                o.put("playbackMode", p.playbackMode.name()).put("repeatMode", p.repeatMode.name());
                o.put("currentIndex", p.currentIndex).put("loadedAt", loadedAt);
                JSONArray a = new JSONArray();
                for (int i = 0; i < p.size(); ++i) {
                    AudioItem item = p.items.get(i);
                    a.put(new JSONObject().put("url", item.url).put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("description", item.description)
                            .put("trackType", item.trackType.name()));
                }
                o.put("items", a);
                if (p.shuffleOrder != null) o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                // Writes UTF-8 bytes and leaves flushing and closing out to the caller.
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds the list from the four track arrays. A playlist link is replaced by the tracks it
     * lists, fetched over HTTP; a link that cannot be fetched is left out.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { STARTED, EXPANDING, EXPANDED, CANCELLED }

        private final String id;
        private final String name;
        String sourceName;
        boolean sourceFlag;
        long sourceTime;
        int sourceOrder;
        volatile ExpanderState state = ExpanderState.STARTED;
        /**
         * Read before each track in expand; a fetch that is already running is not interrupted.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            cancelled = true;
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.playlistId = id;
            builder.path = name;
            builder.creationMode = CreationMode.AUTOMATIC;
            builder.sourceName = sourceName;
            builder.sourceFlag = sourceFlag;
            builder.sourceTime = sourceTime;
            builder.sourceOrder = sourceOrder;
            if (!cancelled) state = ExpanderState.EXPANDING;
            // Null files gives -1, so the check below fails; empty arrays fail too. Example: three
            // files with two titles gives an ERROR builder with null items.
            int n = files != null ? files.length : -1;
            if (titles == null || descriptions == null || trackTypes == null || n <= 0
                    || titles.length != n || descriptions.length != n || trackTypes.length != n) {
                builder.state = PlaylistBuilder.BuilderState.ERROR;
                return builder;
            }
            builder.items = new ArrayList<>();
            for (int i = 0; i < n; ++i) {
                // The partly filled items stay in the builder, but build returns null for
                // CANCELLED.
                if (cancelled) {
                    builder.state = PlaylistBuilder.BuilderState.CANCELLED;
                    return builder;
                }
                AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                // An unknown type name throws IllegalArgumentException out of expand.
                item.trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                if (item.trackType == AudioItem.TrackType.PLAYLIST) {
                    // The link's own row is replaced by the fetched entries, or by nothing when
                    // the fetch fails.
                    builder.items.addAll(fetchLink(files[i]));
                } else {
                    builder.items.add(item.build());
                }
            }
            builder.timestamp = System.currentTimeMillis();
            builder.state = PlaylistBuilder.BuilderState.COMPLETE;
            if (!cancelled) state = ExpanderState.EXPANDED;
            return builder;
        }

        /**
         * Reads the whole body as UTF-8 and parses it as M3U; any IOException, including a
         * malformed entry url, gives an empty list.
         */
        private static List<AudioItem> fetchLink(String url) {
            try {
                InputStream in = new URL(url).openStream();
                try {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        text.write(buffer, 0, n);
                    }
                    return parseM3u(url, text.toString("UTF-8"));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return new ArrayList<>();
            }
        }

        /**
         * The entries of an M3U list: each line that is not a comment is a url, relative ones
         * resolved against the list's own url; an #EXTINF line gives the next entry its title.
         */
        static List<AudioItem> parseM3u(String listUrl, String text) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // #EXTINF:215,Artist - Song gives the title Artist - Song; with no comma the
                    // title is null.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                    // A relative line is resolved against the list url: for a list ending in
                    // /dir/list.m3u, the line song.mp3 becomes the same base ending in
                    // /dir/song.mp3. An absolute line stays as it is.
                    item.url = new URL(new URL(listUrl), line).toString();
                    // Without an #EXTINF title the last path segment is used: sub/track.mp3 gives
                    // track.mp3.
                    item.title = title != null ? title : line.substring(line.lastIndexOf('/') + 1);
                    item.trackType = AudioItem.TrackType.FILE;
                    entries.add(item.build());
                    // Reset so that a title applies to the next entry only.
                    title = null;
                }
            }
            return entries;
        }
    }
}
