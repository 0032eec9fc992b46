package wcs.gamestore.ui.my

import android.os.Bundle
import android.view.View

import wcs.gamestore.R
import wcs.gamestore.ui.BaseActivity

/**
 * The user's listed goods, one tab per goods state. The "position" extra picks the tab.
 */
class MyGoodsListActivity : BaseActivity(), View.OnClickListener {
    // position -> goods state: 0 全部 (-1, where GoodsReleasedActivity shows a new listing), 1 待审核 (0), 2 已上架 (1), 3 出售中 (12), 4 已出售 (2), 5 已修改 (10), 6 未通过 (11)
    private val states = intArrayOf(-1, 0, 1, 12, 2, 10, 11)
    private val titles = arrayOf("全部", "待审核", "已上架", "出售中", "已出售", "已修改", "未通过")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showStateTabs("我的商品", titles) { GoodsChannelFragment(states[it]) }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            //返回
            R.id.titlebar_iv_back -> finish()
        }
    }
}
