/*
 * Holds one video's URI, image string and title for casting. CastVideoController reads the URI to
 * choose between serving a local file and sending the URL directly, and puts title and image into
 * the Cast metadata.
 */
package com.callevex.component.casting;

import android.net.Uri;

public class CastVideoItem {
    private Uri videoUri;
    private String image;
    private String title;

    public CastVideoItem(Uri uri, String image, String title) {
        this.videoUri = uri;
        this.image = image;
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }
}
