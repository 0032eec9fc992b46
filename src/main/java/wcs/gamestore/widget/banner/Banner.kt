/*
 * Keeps a ViewPager built in code and an optional CircleIndicator in one FrameLayout, with the
 * dots following the pager. Auto-advance is a single Runnable reposted on a main-thread Handler.
 * Because start and stop are private, only the lifecycle observer and setLoopTime drive the loop,
 * and isLooping records whether it should be running.
 */
package wcs.gamestore.widget.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import wcs.gamestore.widget.banner.indicator.CircleIndicator

/**
 * Pages through its adapter's items and moves to the next one every loop time while its lifecycle
 * owner is started, wrapping from the last page to the first. The indicator sits at the bottom.
 */
class Banner(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Added in init with MATCH_PARENT, so the pager fills the banner.
     */
    private val mViewPager = ViewPager(context)
    private var mIndicator: CircleIndicator? = null
    private var mLoopTime = 3000L
    private var isLooping = false
    private val mHandler = Handler(Looper.getMainLooper())

    private val mLoopTask = object : Runnable {
        override fun run() {
            val count = mViewPager.adapter?.count ?: 0
            if (count > 1) {
                // Example: with 3 pages and current page 2, (2 + 1) % 3 = 0, so the banner wraps
                // to the first page.
                mViewPager.currentItem = (mViewPager.currentItem + 1) % count
            }
            // The task reposts even with 0 or 1 page, so it keeps checking until stop removes it.
            mHandler.postDelayed(this, mLoopTime)
        }
    }

    init {
        addView(mViewPager, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                mIndicator?.setCurrent(position)
            }
        })
    }

    fun setAdapter(adapter: PagerAdapter?): Banner {
        mViewPager.adapter = adapter
        // The count is read only here and in setIndicator, so a later change in the adapter's item
        // count leaves the dots as they were.
        mIndicator?.setCount(adapter?.count ?: 0)
        mIndicator?.setCurrent(mViewPager.currentItem)
        return this
    }

    fun setLoopTime(loopTime: Long): Banner {
        mLoopTime = loopTime
        // While looping, the restart drops the pending tick, so the next one waits the new time
        // from now.
        if (isLooping) {
            start()
        }
        return this
    }

    /** Starts the loop on the owner's ON_START and stops it on ON_STOP. */
    fun addBannerLifecycleObserver(owner: LifecycleOwner?): Banner {
        // A null owner adds no observer, so the loop never starts.
        owner?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> start()
                Lifecycle.Event.ON_STOP -> stop()
                else -> {}
            }
        })
        return this
    }

    fun setIndicator(indicator: CircleIndicator): Banner {
        mIndicator?.let { removeView(it) }
        mIndicator = indicator
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        // This is 10 dp in pixels, e.g. 20 at density 2.0.
        params.bottomMargin = (10 * resources.displayMetrics.density).toInt()
        addView(indicator, params)
        indicator.setCount(mViewPager.adapter?.count ?: 0)
        indicator.setCurrent(mViewPager.currentItem)
        return this
    }

    private fun start() {
        isLooping = true
        // Removing first keeps a single pending tick when ON_START and setLoopTime both start the
        // loop.
        mHandler.removeCallbacks(mLoopTask)
        mHandler.postDelayed(mLoopTask, mLoopTime)
    }

    private fun stop() {
        isLooping = false
        mHandler.removeCallbacks(mLoopTask)
    }
}
