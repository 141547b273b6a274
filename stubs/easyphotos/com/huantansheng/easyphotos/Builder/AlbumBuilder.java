/*
 * Small replacement of EasyPhotos' AlbumBuilder on the system's intents. start() adds a headless
 * fragment to the activity, which launches MediaStore.ACTION_IMAGE_CAPTURE (writing to a
 * FileProvider uri of a new file in the app's external Pictures folder) or ACTION_PICK for image/*,
 * and turns the result into one Photo for the callback.
 */
package com.huantansheng.easyphotos.Builder;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.util.ArrayList;

public class AlbumBuilder {

    private static final String TAG = "EasyPhotosHolder";

    private final FragmentActivity activity;
    private final boolean camera;
    private String fileProviderAuthority;

    public AlbumBuilder(FragmentActivity activity, boolean camera) {
        this.activity = activity;
        this.camera = camera;
    }

    public AlbumBuilder setFileProviderAuthority(String authority) {
        fileProviderAuthority = authority;
        return this;
    }

    public void start(SelectCallback callback) {
        HolderFragment fragment = new HolderFragment();
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        Intent intent;
        if (camera) {
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            fragment.file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            fragment.uri = FileProvider.getUriForFile(activity, fileProviderAuthority, fragment.file);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, fragment.uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_PICK).setType("image/*");
        }
        fragment.startActivityForResult(intent, HolderFragment.REQUEST);
    }

    /** Waits for the camera's or picker's answer; public so the fragment manager can recreate it. */
    public static class HolderFragment extends Fragment {

        static final int REQUEST = 1;

        SelectCallback callback;
        File file;
        Uri uri;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST || callback == null) {
                return;
            }
            Photo photo = null;
            if (resultCode == Activity.RESULT_OK && file != null) {
                photo = new Photo(uri, file.getAbsolutePath());
            } else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                photo = new Photo(data.getData(), pathOf(data.getData()));
            }
            requireFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (photo == null) {
                callback.onCancel();
                return;
            }
            ArrayList<Photo> photos = new ArrayList<>();
            photos.add(photo);
            // isOriginal is always false in this stub, whereas EasyPhotos passes whether the user
            // ticked its album's original-image option.
            callback.onResult(photos, false);
        }

        private String pathOf(Uri picked) {
            String[] column = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = requireContext().getContentResolver().query(picked, column, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
            return picked.getPath();
        }
    }
}
