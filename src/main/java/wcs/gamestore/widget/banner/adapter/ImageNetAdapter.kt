/*
 * Builds each banner page in code from a BannerBean: a FrameLayout holding an ImageView filled
 * with the bean's colour and a centred white title. The page view itself is the key object
 * ViewPager keeps for each position, which is why isViewFromObject compares identity and
 * destroyItem removes that same view.
 */
package wcs.gamestore.widget.banner.adapter

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import wcs.gamestore.widget.banner.BannerBean
import wcs.gamestore.widget.banner.listener.OnBannerListener

/**
 * Banner pages: each item is an image filled with its colour, its title on top. A tap on a page
 * reports that item and position to the listener.
 */
class ImageNetAdapter(private val mDatas: List<BannerBean>) : PagerAdapter() {

    /**
     * The "in" projection accepts a listener of a supertype, such as OnBannerListener<Any>.
     */
    private var mListener: OnBannerListener<in BannerBean>? = null

    fun setOnBannerListener(listener: OnBannerListener<in BannerBean>?) {
        mListener = listener
    }

    override fun getCount(): Int = mDatas.size

    /**
     * True only for the exact view that instantiateItem returned for that position.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        val bean = mDatas[position]
        val page = FrameLayout(context)
        val image = ImageView(context)
        image.setBackgroundColor(bean.color)
        page.addView(image, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val title = TextView(context)
        title.text = bean.title
        title.setTextColor(Color.WHITE)
        title.textSize = 18f
        page.addView(title, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // The tap reports the bean and position this page was built from. With no listener set,
        // the tap does nothing.
        page.setOnClickListener { mListener?.OnBannerClick(bean, position) }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is always the page returned by instantiateItem, so the cast holds.
        container.removeView(`object` as View)
    }
}
