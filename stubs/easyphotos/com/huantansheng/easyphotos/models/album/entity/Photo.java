/*
 * Small replacement of EasyPhotos' Photo: the picked or taken image.
 */
package com.huantansheng.easyphotos.models.album.entity;

import android.net.Uri;

public class Photo {

    public final Uri uri;
    /** File path of the image; the uri's own path when the provider gives no file. */
    public final String path;

    public Photo(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
