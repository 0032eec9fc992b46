package wcs.gamestore.widget.banner.listener

/**
 * Called when a banner page is tapped, with that page's item and position.
 */
interface OnBannerListener<T> {
    fun OnBannerClick(data: T?, position: Int)
}
