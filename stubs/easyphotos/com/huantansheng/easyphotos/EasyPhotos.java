/*
 * Small replacement of EasyPhotos: the camera and the album are the system's own (see AlbumBuilder).
 */
package com.huantansheng.easyphotos;

import androidx.fragment.app.FragmentActivity;

import com.huantansheng.easyphotos.Builder.AlbumBuilder;
import com.huantansheng.easyphotos.engine.ImageEngine;

public class EasyPhotos {

    public static AlbumBuilder createCamera(FragmentActivity activity) {
        return new AlbumBuilder(activity, true);
    }

    /**
     * The system picker draws its own thumbnails and offers no camera, so isShowCamera and
     * imageEngine change nothing here.
     */
    public static AlbumBuilder createAlbum(FragmentActivity activity, boolean isShowCamera, ImageEngine imageEngine) {
        return new AlbumBuilder(activity, false);
    }
}
