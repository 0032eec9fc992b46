/*
 * Drives the app's screens under Robolectric: the start screen's privacy dialog, permission
 * request and delayed hand-off to the guide or main screen, then the main tabs and banner, then
 * the order and goods list screens. The helpers build activities through their full lifecycle and
 * advance the main looper's clock so posted delays run. They also tap views in the dialog Host
 * reports and find the single visible fragment. The tests write the "User" shared preferences
 * (FIRST_START, userId, phone) before opening screens that depend on them, and Host.server is
 * touched before each test.
 */
package wcs.gamestore

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wcs.gamestore.ui.MainActivity
import wcs.gamestore.ui.StartActivity
import wcs.gamestore.ui.chat.ChatFragment
import wcs.gamestore.ui.guide.GuideActivity
import wcs.gamestore.ui.my.MyFragment
import wcs.gamestore.ui.my.MyGoodsListActivity
import wcs.gamestore.ui.my.OrderListActivity
import wcs.gamestore.ui.my.PrivacyPolicyActivity
import wcs.gamestore.ui.sell.SellFragment
import wcs.gamestore.ui.store.StoreFragment
import java.time.Duration

/** The start (privacy dialog, permissions, guide), the home tabs and the screens they lead to. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Moves the main looper's clock forward by ms and runs whatever comes due; with 0 it runs only
     * what is due now, such as a pending fragment transaction.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The !! fails the test at once when Host reports no dialog.
     */
    private fun tap(id: Int) = Host.dialog()!!.findViewById<TextView>(id).performClick()
    /**
     * setup takes the activity through create, start and resume. A plain open still puts one Int
     * extra, 0 under the key "".
     */
    private fun open(cls: Class<out Activity>, extra: String = "", value: Int = 0): Activity =
        Robolectric.buildActivity(cls, Intent(app, cls).putExtra(extra, value)).setup().get()
    /**
     * single fails when no fragment or more than one is visible, so a tab switch must hide the
     * previous fragment.
     */
    private fun shown(main: Activity) =
        (main as AppCompatActivity).supportFragmentManager.fragments.single { it.isVisible }.javaClass

    /** The app reads the server's address once, so the stand-in runs before any screen. */
    @Before
    fun server() {
        Host.server
    }

    @Test
    fun firstStartAgreesGrantsThenGuideThenMain() {
        val start = open(StartActivity::class.java)
        // Host.screen must list the privacy dialog's title and end with its two buttons, decline
        // first.
        assertTrue(Host.screen(start).run { contains("dialog: 用户协议及隐私政策 |") && endsWith("不同意 | 同意并继续") })
        tap(R.id.dialog_privacy_tv_agreement)
        val asked = shadowOf(start).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Robolectric doesn't deliver the permission result by itself, so the test calls the
        // handler directly; the all-zero array means every permission is PERMISSION_GRANTED.
        start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // 2000 ms covers the start screen's delay, which laterStartSkipsDialogAndGuide places
        // between 1900 and 2000 ms.
        idle(2000)
        val guide = Host.next(start)
        assertTrue(guide is GuideActivity && start.isFinishing)
        guide.findViewById<View>(R.id.guide_fm_fouerth_iv_into).performClick()
        assertTrue(Host.next(guide) is MainActivity && guide.isFinishing)
        // The default is true, so this passes only if the flow wrote false.
        assertFalse(app.getSharedPreferences("User", 0).getBoolean("FIRST_START", true))
    }

    @Test
    fun laterStartSkipsDialogAndGuide() {
        // commit writes at once, so the activity created next already reads false.
        app.getSharedPreferences("User", 0).edit().putBoolean("FIRST_START", false).commit()
        // With all three permissions granted in advance, the start screen shows no dialog and asks
        // for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val start = open(StartActivity::class.java)
        assertNull(Host.dialog())
        idle(1900)
        // At 1900 ms nothing has started yet; 100 ms more brings the main screen.
        assertNull(shadowOf(start).peekNextStartedActivity())
        idle(100)
        assertTrue(Host.next(start) is MainActivity && start.isFinishing)
        // Leaving during the delay and coming back opens the main screen once; backing out opens none.
        val again = Robolectric.buildActivity(StartActivity::class.java).setup()
        idle(1000)
        again.pause().stop().restart().resume()
        idle(3000)
        assertTrue(Host.next(again.get()) is MainActivity)
        // After Host.next there must be no further started activity queued, so the lifecycle round
        // trip did not schedule a second start.
        assertNull(shadowOf(again.get()).nextStartedActivity)
        val back = Robolectric.buildActivity(StartActivity::class.java).setup()
        back.get().onBackPressed()
        back.pause().stop().destroy()
        idle(3000)
        // Backing out and destroying during the delay must cancel the pending start, even 3000 ms
        // later.
        assertNull(shadowOf(back.get()).nextStartedActivity)
    }

    @Test
    fun disagreeHintOpensPolicyOrExits() {
        // The controller is kept so the test can drive the lifecycle again after the policy screen
        // opens.
        val ctrl = Robolectric.buildActivity(StartActivity::class.java).setup()
        val start = ctrl.get()
        tap(R.id.dialog_privacy_tv_disagree)
        // A first decline swaps in the hint dialog: the hint text, then exit, then view agreement,
        // in that order.
        assertEquals(listOf(app.getString(R.string.dialog_privacy_isagree_hint), "退出应用", "查看协议"),
            Host.texts(Host.dialog()!!.window!!.decorView))
        // The hint dialog reuses the agreement id for its view-agreement button, so this tap opens
        // the policy screen.
        tap(R.id.dialog_privacy_tv_agreement)
        val policy = Host.next(start)
        assertTrue(policy is PrivacyPolicyActivity && Host.screen(policy).contains("本应用是游戏账号交易平台"))
        // Back from the policy the privacy dialog shows again; declining twice leaves the app.
        ctrl.pause().stop().restart().resume()
        tap(R.id.dialog_privacy_tv_disagree)
        assertFalse(start.isFinishing)
        // On the hint dialog, declining again finishes the start screen.
        tap(R.id.dialog_privacy_tv_disagree)
        assertTrue(start.isFinishing)
    }

    @Test
    fun mainTabsShowTheirFragmentsAndBannerOpensAds() {
        // With no itemId the store tab shows first.
        val main = open(MainActivity::class.java)
        assertEquals(StoreFragment::class.java, shown(main))
        // The loop ends on the store tab, so the banner checks below run with the store fragment
        // visible.
        for ((tab, cls) in listOf(R.id.main_tv_sell to SellFragment::class.java, R.id.main_tv_chat to ChatFragment::class.java,
                R.id.main_tv_my to MyFragment::class.java, R.id.main_tv_store to StoreFragment::class.java)) {
            main.findViewById<View>(tab).performClick()
            idle()
            assertEquals(cls, shown(main))
        }
        // itemId 1 opens the main screen on the sell tab.
        assertEquals(SellFragment::class.java, shown(open(MainActivity::class.java, "itemId", 1)))
        // A recreation (as on rotation) keeps the user's tab, not the one itemId picked.
        val again = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("itemId", 3)).setup()
        again.get().findViewById<View>(R.id.main_tv_sell).performClick()
        // The test waits until the sell fragment's index bar is visible, so the switch has taken
        // effect before the recreate.
        Host.waitFor { again.get().findViewById<View>(R.id.sell_fm_indexBar)?.visibility == View.VISIBLE }
        assertEquals(SellFragment::class.java, shown(again.recreate().get()))

        // The banner's first child holds the page views.
        val pager = main.findViewById<ViewGroup>(R.id.store_fm_banner).getChildAt(0) as ViewGroup
        // Finds the one page whose texts contain the title; single fails if none or several match.
        fun page(title: String) = (0 until pager.childCount).map { pager.getChildAt(it) }.single { title in Host.texts(it) }
        page("安全交易 担保到账").performClick()
        // The first page starts its screen with adIndex 1; the -1 default would expose a missing
        // extra.
        assertEquals(1, shadowOf(main).nextStartedActivity.getIntExtra("adIndex", -1))
        page("热门游戏账号").performClick()
        val ads = Host.next(main)
        // The second page opens a screen that must come to show all three coupon titles.
        Host.waitFor { Host.texts(ads.window.decorView).containsAll(listOf("新人优惠券", "满减优惠券", "手续费抵扣券")) }
    }

    @Test
    fun orderAndGoodsListsOpenOnTheTabOfTheirPosition() {
        val me = "13610000011"
        Host.listing(me, "刚上架的号")
        val bought = Host.listing("13610000012", "已付款的号")
        // The login with 123456 relies on Host.listing registering its seller with that password.
        val id = Host.post("user/login", mapOf("phone" to me, "password" to "123456")).getJSONObject("data").getIntValue("id")
        // The user's id and phone go into the "User" preferences before the list screens open.
        app.getSharedPreferences("User", 0).edit().putInt("userId", id).putString("phone", me).commit()
        val orderId = Host.post("order/save", mapOf("userId" to id, "goodsId" to bought)).getJSONObject("data").getString("orderId")
        // Paying leaves the bought goods under the orders list's 待发货 tab.
        Host.post("order/paysuccess", mapOf("orderId" to orderId, "userId" to id, "actualMoney" to 100))

        // Position 1 opens the orders list on 待发货 and position 0 opens the goods list on 全部.
        for ((screen, tab, title) in listOf(Triple(open(OrderListActivity::class.java, "position", 1), "待发货", "已付款的号"),
                Triple(open(MyGoodsListActivity::class.java, "position", 0), "全部", "刚上架的号"))) {
            // Both screens use the same tab and pager ids.
            val tabs = screen.findViewById<TabLayout>(R.id.order_list_tab)
            assertEquals(tab, tabs.getTabAt(screen.findViewById<ViewPager>(R.id.order_list_vp).currentItem)!!.text)
            // The pager's current page and the selected tab must both land on the expected tab.
            assertEquals(tab, tabs.getTabAt(tabs.selectedTabPosition)!!.text)
            // Waits until the expected listing title shows on screen.
            Host.waitFor { title in Host.texts(screen.window.decorView) }
        }
    }
}
