/*
 * Small replacement of EasyPhotos' SelectCallback: gets the photos, or hears that the user backed out.
 */
package com.huantansheng.easyphotos.callback;

import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;

public abstract class SelectCallback {

    public abstract void onResult(ArrayList<Photo> photos, boolean isOriginal);

    public void onCancel() {
    }
}
