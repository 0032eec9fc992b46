// Stand-in for Transferee (not served by any reachable registry), written for this project from the app's calls:
// what the image viewer shows (the URL list) and how it loads each picture.
package com.hitomi.tilibrary.transfer;

import com.hitomi.tilibrary.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TransferConfig {
    final ImageLoader imageLoader;
    final List<String> sourceUrlList;

    private TransferConfig(ImageLoader imageLoader, List<String> sourceUrlList) {
        this.imageLoader = imageLoader;
        this.sourceUrlList = sourceUrlList == null ? new ArrayList<String>() : sourceUrlList;
    }

    public static Builder build() {
        return new Builder();
    }

    public static class Builder {
        private ImageLoader imageLoader;
        private List<String> sourceUrlList;

        public Builder setImageLoader(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
            return this;
        }

        public Builder setSourceUrlList(List<String> sourceUrlList) {
            this.sourceUrlList = sourceUrlList;
            return this;
        }

        public TransferConfig create() {
            return new TransferConfig(imageLoader, sourceUrlList);
        }
    }
}
