/*
 * Opens every activity that the app's manifest declares, using Robolectric against Host's
 * ShopServer. It first seeds data over HTTP and over the chat socket: a completed purchase, a
 * favourite, a two-way chat and a listing of the user's own, so the screens have something to
 * show. Each activity gets the extras it reads from the table keyed by its simple name, is set up
 * and settled, then walked, tapping every view wired through android:onClick. Each screen's
 * visible text is then checked for the word null before the activity is torn down. MainActivity
 * has its tabs opened and OrderListActivity has its account dialog opened first. The total tap
 * count is asserted at the end.
 */
package wcs.gamestore

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.xu.tt.dto.GTP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.ui.MainActivity
import wcs.gamestore.ui.my.OrderListActivity
import wcs.gamestore.Host.settle

/** Every screen of the manifest, with what it shows, and every android:onClick tap on it. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Logs in through the server's user/login with the password that Host.listing's addUser sets,
     * copies the returned id and name into prefs, and returns the id.
     */
    private fun login(phone: String): Int {
        val user = Host.post("user/login", mapOf("phone" to phone, "password" to "123456")).getJSONObject("data")
        Host.logIn(user.getIntValue("id"), phone, user.getString("name"))
        return user.getIntValue("id")
    }

    /** Taps each view whose layout names android:onClick and checks every list with items shows rows; counts the taps. */
    private fun walk(view: View): Int {
        // This runs before any tap, so it checks the list as the screen first laid it out: a list
        // with items but no child views never bound its rows.
        if (view is RecyclerView && (view.adapter?.itemCount ?: 0) > 0) assertTrue("no rows: $view", view.childCount > 0)
        var taps = 0
        // DeclaredOnClickListener is the listener Android makes for a layout's android:onClick
        // attribute. Matching on its class name taps only those views and leaves listeners set in
        // code alone.
        if (shadowOf(view).onClickListener?.javaClass?.name?.endsWith("DeclaredOnClickListener") == true) {
            view.performClick()
            taps++
        }
        // Children are walked after the view's own tap, so a tap that changes the hierarchy
        // changes what gets walked next.
        if (view is ViewGroup) for (i in 0 until view.childCount) taps += walk(view.getChildAt(i))
        return taps
    }

    private fun find(view: View, text: String): View? = Host.find(view) { it is TextView && it.text.toString() == text }

    @Test
    fun everyScreenOpensShowsItsListsAndItsTapsReachOnClick() {
        // A bought, paid, sent and received order, a chat about it, a favourite and a listing of one's own.
        val me = "13610000001"
        val seller = "13610000002"
        // The logged-in user's own listing, which GoodsDetailsActivity opens. The bought listing
        // belongs to the second phone.
        val mine = Host.listing(me, "自己的号")
        val bought = Host.listing(seller, "买到的号")
        // The seller logs in first so its id is known for order/send. Logging in the buyer second
        // leaves the buyer's id in prefs.
        val sellerId = login(seller)
        val id = login(me)
        // The order goes through save, paysuccess, send (by the seller, keyed by goods id) and
        // receive, in that order.
        val orderId = Host.post("order/save", mapOf("userId" to id, "goodsId" to bought)).getJSONObject("data").getString("orderId")
        Host.post("order/paysuccess", mapOf("orderId" to orderId, "userId" to id, "actualMoney" to 100))
        Host.post("order/send", mapOf("goodsId" to bought, "userId" to sellerId))
        Host.post("order/receive", mapOf("orderId" to orderId, "userId" to id))
        Host.post("goods/favorite", mapOf("goodsId" to bought, "userId" to id))
        // Each message is written as a length-delimited GTP.GT frame carrying the sender's phone
        // and a MSG addressed to the other phone, one message in each direction.
        java.net.Socket("127.0.0.1", Host.server.chatPort).use { socket ->
            for ((from, to) in listOf(seller to me, me to seller)) {
                GTP.GT.newBuilder().setType(2).setPhone(from).setMsg(GTP.MSG.newBuilder().setType(1).setSendTo(to).setStr("在吗"))
                    .build().writeDelimitedTo(socket.getOutputStream())
            }
            // The socket write returns before the server records anything, so this polls
            // chat/record until both messages are stored, while the socket is still open.
            Host.waitFor { Host.post("chat/record", mapOf("from" to me, "to" to seller)).getJSONObject("data").getJSONArray("record").size == 2 }
        }
        // The parcelable extra read by SubmitOrderActivity and FillActivity. Only the id, area,
        // server, title, price and pic fields carry values.
        val goods = GoodsBean(bought, 0, 0, 4, 0, 0, 0, "一区", "一服", "买到的号", 100, "[\"a.jpg\"]",
            "", "", "", "", "", "", "", "", "", 0, 0, 0, "", "", "")
        // Activities missing from this table are started with a bare intent.
        val extras = mapOf<String, Intent.() -> Unit>(
            "FaceActivity" to { putExtra("phone", me).putExtra("password", "123456") },
            "GoodsDetailsActivity" to { putExtra("goodsId", mine).putExtra("goodsState", 1) },
            "OrderDetailActivity" to { putExtra("goodsId", bought).putExtra("orderId", orderId) },
            "OrderListActivity" to { putExtra("position", 6) },
            "ChatDetailsActivity" to { putExtra("userPhone", seller).putExtra("user1Phone", seller).putExtra("user1Tittle", "卖家")
                .putExtra("user2Phone", me).putExtra("user2Tittle", "买家").putExtra("goodsId", "$bought").putExtra("orderId", orderId) },
            "RecommDetailsActivity" to { putExtra("goodsId", bought) },
            "SubmitOrderActivity" to { putExtra("goodsBean", goods) },
            "AdsActivity" to { putExtra("adIndex", 0) },
            "GameFilterActivity" to { putExtra("name", "梦幻西游").putExtra("id", 4) },
            "TradingActivity" to { putExtra("gameType", 4).putExtra("gameName", "梦幻西游") },
            "GoodsReleasedActivity" to { "gameName sellType saleType deviceType dealType price title area server".split(" ").forEach { putExtra(it, it) } },
            "FillActivity" to { putExtra("goodsBean", goods).putExtra("gameName", "梦幻西游").putExtra("sellType", "出售") })

        var taps = 0
        // GET_ACTIVITIES fills activities with every activity the manifest declares for this
        // package.
        for (info in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES).activities!!) {
            val cls = Class.forName(info.name).asSubclass(Activity::class.java)
            login(me) // PersonalCenterActivity's logout tap clears it
            val intent = Intent(app, cls).apply { extras[cls.simpleName]?.invoke(this) }
            val controller = Robolectric.buildActivity(cls, intent).setup()
            val screen = controller.get()
            // Lets the screen's startup requests finish and their results reach the views before
            // anything is checked.
            settle()
            // Opening each tab creates its fragment, so the walk below also reaches the onClick
            // views inside those tabs.
            if (screen is MainActivity) {
                for (tab in listOf(R.id.main_tv_sell, R.id.main_tv_chat, R.id.main_tv_my)) {
                    screen.findViewById<View>(tab).performClick()
                    settle()
                }
            }
            taps += walk(screen.window.decorView)
            if (screen is OrderListActivity) {
                // 查看账号 opens a dialog that must show the account and password Host.listing posted,
                // acc and pwd followed by the seller's phone.
                find(screen.window.decorView, "查看账号")!!.performClick()
                assertTrue(Host.texts(Host.dialog()!!.window!!.decorView).containsAll(listOf("acc$seller", "pwd$seller")))
            }
            // The full screen dump is the failure message. The check catches a null value
            // formatted into any visible text, the dialog included.
            assertFalse(Host.screen(screen), "null" in Host.screen(screen))
            // Requests started by the taps are answered before the activity is destroyed, so none
            // of them lands on the next screen.
            settle()
            controller.pause().stop().destroy()
        }
        assertEquals(72, taps) // the 71 android:onClick views of the layouts, activity_order_list's on two screens
    }
}
