// Stand-in for EasyPhotos (not served by any reachable registry), written for this project from the app's calls:
// opens a small picker over the pictures folder; the puzzle feature is not available and does nothing.
package com.huantansheng.easyphotos;

import android.app.Activity;

import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.huantansheng.easyphotos.ui.EasyPhotosActivity;

import java.util.ArrayList;

public class EasyPhotos {
    /** Result extra: ArrayList&lt;Photo&gt; of the ticked pictures. */
    public static final String RESULT_PHOTOS = "keyOfEasyPhotosResult";

    public static AlbumBuilder createAlbum(Activity activity, boolean isShowCamera, ImageEngine imageEngine) {
        return new AlbumBuilder(activity, imageEngine);
    }

    /** The puzzle is not available here: returns at once without starting anything, so no result arrives. */
    public static void startPuzzleWithPhotos(Activity activity, ArrayList<Photo> photos, String puzzleSaveDirPath,
                                             String puzzleSaveNamePrefix, int requestCode, boolean replaceCustom,
                                             ImageEngine imageEngine) {
    }

    public static class AlbumBuilder {
        private final Activity activity;
        private final ImageEngine imageEngine;
        private int count = 1;
        private ArrayList<Photo> selectedPhotos = new ArrayList<>();

        AlbumBuilder(Activity activity, ImageEngine imageEngine) {
            this.activity = activity;
            this.imageEngine = imageEngine;
        }

        public AlbumBuilder setCount(int count) {
            this.count = count;
            return this;
        }

        /** Pictures ticked when the album opens (matched by path; entries without a path are ignored). */
        public AlbumBuilder setSelectedPhotos(ArrayList<Photo> selectedPhotos) {
            this.selectedPhotos = selectedPhotos;
            return this;
        }

        public void start(int requestCode) {
            EasyPhotosActivity.start(activity, requestCode, count, selectedPhotos, imageEngine);
        }
    }
}
