package wcs.gamestore.widget.banner

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The picture pager of the detail screens, a plain ViewPager usable from XML.
 */
class AutoViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
