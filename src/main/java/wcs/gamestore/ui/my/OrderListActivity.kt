package wcs.gamestore.ui.my

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import wcs.gamestore.R
import wcs.gamestore.ui.BaseActivity

/**
 * The user's orders, one tab per order state. The "position" extra picks the tab.
 */
class OrderListActivity : BaseActivity(), View.OnClickListener {
    // position -> order state: 0 待付款, 1 待发货 (10, where SubmitOrderActivity shows a just-paid order), 2 待收货 (11), 3 交易成功 (1), 4 已取消 (2), 5 已退款 (3), 6 全部订单 (-1)
    private val states = intArrayOf(0, 10, 11, 1, 2, 3, -1)
    private val titles = arrayOf("待付款", "待发货", "待收货", "交易成功", "已取消", "已退款", "全部订单")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showStateTabs("我的订单", titles) { OrderChannelFragment(states[it]) }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            //返回
            R.id.titlebar_iv_back -> finish()
        }
    }
}

/** Shows activity_order_list with a tab per title, the page of each made by [page]; the "position" extra picks the tab. */
internal fun BaseActivity.showStateTabs(title: String, titles: Array<String>, page: (Int) -> Fragment) {
    setContentView(R.layout.activity_order_list)
    findViewById<TextView>(R.id.order_list_tv_title).text = title
    val viewPager = findViewById<ViewPager>(R.id.order_list_vp)
    viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment = page(position)
        override fun getCount(): Int = titles.size
        override fun getPageTitle(position: Int): CharSequence = titles[position]
    }
    val tabLayout = findViewById<TabLayout>(R.id.order_list_tab)
    tabLayout.tabMode = TabLayout.MODE_SCROLLABLE
    tabLayout.setupWithViewPager(viewPager)
    viewPager.currentItem = intent.getIntExtra("position", 0)
}
