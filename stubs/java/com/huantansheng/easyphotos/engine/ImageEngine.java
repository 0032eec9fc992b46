// Stand-in for EasyPhotos (not served by any reachable registry), written for this project from the app's calls:
// the image loader the app hands to the album, used for its thumbnails.
package com.huantansheng.easyphotos.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    void loadPhoto(Context context, Uri uri, ImageView imageView);
}
