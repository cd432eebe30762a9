/*
 * Holds the title, artist, album, year and genre tags of one audio source, copied once out of a
 * MediaMetadataRetriever, so they no longer depend on the retriever after construction; the
 * getters only return those stored strings.
 */
package com.melderio.primex1jt;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file.
 */
public class AssetInfo {
    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String description;

    /**
     * Reads the tags of the retriever's data source; the genre serves as the description.
     */
    AssetInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the source lacks, so any of these fields, and the
        // getter that returns it, may be null.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getDescription() {
        return description;
    }
}
