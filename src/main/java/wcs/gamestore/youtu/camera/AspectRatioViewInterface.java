package wcs.gamestore.youtu.camera;

/**
 * Ratio is width divided by height, so 16:9 gives about 1.78.
 */
public interface AspectRatioViewInterface {

    /**
     * Set the ratio of width to height.
     */
    void setAspectRatio(double ratio);

    void onResume();

    void onPause();

}
