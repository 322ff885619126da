/*
 * Holds a URL and playback details and converts them into a Cast MediaInfo with title metadata.
 * Values are set only through Builder, which fills in one MediaData instance. Stream type defaults
 * to buffered and media type to movie, while content type and title stay null unless set.
 */
package com.callevex.component.casting.casty;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

/**
 * What the receiver needs to play one item; createMediaInfo turns it into the Cast SDK's MediaInfo.
 */
public class MediaData {
    private final String url;
    private int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
    private String contentType;
    private int mediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
    private String title;

    private MediaData(String url) {
        this.url = url;
    }

    public MediaInfo createMediaInfo() {
        // The metadata type is fixed at creation, so mediaType decides which kind of metadata the
        // receiver gets.
        MediaMetadata metadata = new MediaMetadata(mediaType);
        metadata.putString(MediaMetadata.KEY_TITLE, title);
        return new MediaInfo.Builder(url)
                .setStreamType(streamType)
                .setContentType(contentType)
                .setMetadata(metadata)
                .build();
    }

    public static class Builder {
        /**
         * Builder writes into this one instance and build returns it without copying, so setters
         * called after build change the object already returned.
         */
        private final MediaData data;

        public Builder(String url) {
            data = new MediaData(url);
        }

        public Builder setStreamType(int streamType) {
            data.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            data.contentType = contentType;
            return this;
        }

        public Builder setMediaType(int mediaType) {
            data.mediaType = mediaType;
            return this;
        }

        public Builder setTitle(String title) {
            data.title = title;
            return this;
        }

        /** Artwork is not sent: the receiver here shows none (callers pass "" for local files). */
        public Builder addPhotoUrl(String photoUrl) {
            return this;
        }

        public MediaData build() {
            return data;
        }
    }
}
