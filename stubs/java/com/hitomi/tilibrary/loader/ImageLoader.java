// Stand-in for Transferee (not served by any reachable registry), written for this project from the app's calls:
// how the image viewer loads one picture URL into a page.
package com.hitomi.tilibrary.loader;

import android.widget.ImageView;

public interface ImageLoader {
    void showImage(String imageUrl, ImageView imageView);
}
