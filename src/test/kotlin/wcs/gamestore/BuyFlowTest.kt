/*
 * Exercises the buyer's screens under Robolectric against Host.server: each test seeds users,
 * listings and orders through Host.post, builds an activity, taps its views and then checks both
 * the text on screen and the server's own records. Replies arrive asynchronously, so the helpers
 * row and tap wait for the row or toast they need before reading it. PaidPayTask replaces
 * PayTask.payV2 for the whole run. Tests that turn its paid flag on must turn it off again in a
 * finally block, because every later test in the same sandbox sees that flag. Tests that close a
 * screen early hold the server's lock so that its replies stay pending until the screen is gone.
 */
package wcs.gamestore

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSON
import com.alipay.sdk.app.PayTask
import com.google.android.material.tabs.TabLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.hitomi.tilibrary.transfer.TransferActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadows.ShadowToast
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.ui.MainActivity
import wcs.gamestore.ui.my.OrderDetailActivity
import wcs.gamestore.ui.my.OrderListActivity
import wcs.gamestore.ui.sell.FilterStoreAdapter
import wcs.gamestore.ui.store.GameTypeActivity
import wcs.gamestore.ui.store.RecommDetailsActivity
import wcs.gamestore.ui.store.StoreLikeAdapter
import wcs.gamestore.ui.store.StoreRecommAdapter
import wcs.gamestore.ui.store.SubmitOrderActivity
import java.net.URLDecoder
import wcs.gamestore.Host.text
import wcs.gamestore.Host.client
import wcs.gamestore.Host.settle

/**
 * Alipay answering paid while [paid] is on: the order the app asked to pay, as the SDK reports it back; otherwise the
 * stand-in's own answer. Registered for the whole run in robolectric.properties, so every test shares one sandbox.
 */
@Implements(PayTask::class)
class PaidPayTask {
    /**
     * The flag lives in the companion rather than on the shadow, so every PayTask's shadow reads
     * the same value that a test sets.
     */
    companion object {
        @JvmStatic
        var paid = false
    }

    /**
     * Robolectric injects the PayTask being shadowed, which directlyOn needs in order to run the
     * real payV2 while paid is off.
     */
    @RealObject
    lateinit var realPayTask: PayTask

    /**
     * Replaces payV2 on every PayTask in the sandbox, because the shadow is registered for the
     * whole run.
     */
    @Implementation
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> {
        // With paid off, the real method runs and this shadow is bypassed. The ClassParameter list
        // has to match the signature exactly, String and primitive boolean, or the method lookup
        // fails.
        if (!paid) return Shadow.directlyOn(realPayTask, PayTask::class.java, "payV2",
            ClassParameter.from(String::class.java, orderInfo), ClassParameter.from(Boolean::class.javaPrimitiveType, showLoading))
        // orderInfo is an &-joined query string. The first biz_content= pair is taken, its value
        // is URL-decoded as UTF-8 and the result is parsed as JSON; for example, an encoded
        // {"total_amount":"100.00",...} yields total_amount 100.00. If there is no such pair,
        // first throws NoSuchElementException.
        val biz = JSON.parseObject(URLDecoder.decode(orderInfo.split("&").first { it.startsWith("biz_content=") }
            .substringAfter("="), "UTF-8"))
        // Echoes the amount and out_trade_no from the app's own request, so the reply describes
        // exactly the order that was asked for; trade_no and timestamp are fixed values.
        val response = mapOf("total_amount" to biz.getString("total_amount"), "out_trade_no" to biz.getString("out_trade_no"),
            "timestamp" to "2024-01-01 12:00:00", "trade_no" to "2024010122001")
        // The result value is itself a JSON string with the response nested under
        // alipay_trade_app_pay_response. paidOrderShowsUnderDelivery expects this reply to end in
        // the 支付成功 toast.
        return mapOf("resultStatus" to "9000", "memo" to "",
            "result" to JSON.toJSONString(mapOf("alipay_trade_app_pay_response" to response)))
    }
}

/** Issue 10 (buying) and issue 7 (payment, order rows, picture viewer), from the buyer's side. */
@RunWith(RobolectricTestRunner::class)
class BuyFlowTest {
    /** A new user on the server, logged in as LoginActivity stores it; returns its id. */
    private fun buyer(phone: String): Int {
        // Every buyer gets the same password and nickname; only the phone number tells them apart
        // on the server.
        val id = Host.server.addUser(phone, "123456", "买家")
        // Stores the login the way the app reads it, so every screen built afterwards acts as this
        // user.
        Host.logIn(id, phone, "买家")
        return id
    }

    /** A listing of game [gameType] on sale; returns its id. */
    private fun goods(seller: String, title: String, gameType: Int, device: Int, pic: String = "[\"a.jpg\"]", price: Int = 100): Int =
        Host.post("goods/save", mapOf("userId" to Host.server.addUser(seller, "123456", "卖家"), "gameType" to gameType,
            "title" to title, "price" to price, "deviceType" to device, "area" to "一区", "server" to "一服", "pic" to pic,
            "account" to "acc$seller", "pwd" to "pwd$seller")).getJSONObject("data").getIntValue("id")

    /** The buyer's orders on the server, by goods title. */
    private fun orders(me: Int) = Host.post("order/page", mapOf("userId" to me, "state" to -1)).getJSONArray("data")
        .map { it as com.alibaba.fastjson.JSONObject }.associateBy { it.getString("goodsName") }

    /** The shown row of [rv] holding [text], once it is there. */
    private fun row(rv: RecyclerView, text: String): View {
        // Rows are bound only after the server answers, so this waits. Only children attached to
        // the RecyclerView are searched, which means a row that was never laid out is never found.
        Host.waitFor { (0 until rv.childCount).any { text in Host.texts(rv.getChildAt(it)) } }
        // Scans again after the wait, and first throws if the row has been detached in the
        // meantime.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { text in Host.texts(it) }
    }

    /**
     * Takes the first text of each attached row, or null for a row with none. In the filter list
     * that first text is the title, so the result gives the order of titles on screen.
     */
    private fun rowTexts(rv: RecyclerView) = (0 until rv.childCount).map { Host.texts(rv.getChildAt(it)).firstOrNull() }

    /** Taps [v] and returns the toast that follows. */
    private fun tap(v: View): String {
        // Counting before the click keeps a toast from an earlier step from being taken for this
        // tap's answer.
        val shown = ShadowToast.shownToastCount()
        v.performClick()
        // Waits for the count to grow rather than for the text to change, so a toast whose text
        // repeats the previous one is still caught.
        Host.waitFor { ShadowToast.shownToastCount() > shown }
        // If several toasts arrive, only the most recent one is returned.
        return ShadowToast.getTextOfLatestToast()
    }

    /** The order list of the tab on screen. */
    private fun shownRows(list: FragmentActivity): RecyclerView = Host.shownPage(list).findViewById(R.id.order_fm_rv)

    /** A listing as the app's screens hand it on. */
    private fun bean(title: String, pic: String, server: String = "一服") = GoodsBean(1, 0, 0, 4, 0, 0, 0, "一区", server, title, 100, pic,
        "", "", "", "", "", "", "", "", "", 0, 1, 0, "", "", "")

    @Test
    fun gameTypesListEachGameUnderItsOwnInitial() {
        val types = Robolectric.buildActivity(GameTypeActivity::class.java).setup().get()
        val rv = types.findViewById<RecyclerView>(R.id.sell_fm_rv)
        Host.waitFor { rv.childCount > 0 }
        // The first row's texts must be exactly this one game name, with nothing else in that row.
        assertEquals(listOf("穿越火线"), Host.texts(rv.getChildAt(0)))
    }

    @Test
    fun storeTabLeftBeforeItsRepliesArrive() {
        // The stand-in answers only once the screen is gone.
        synchronized(Host.server) {
            // The whole lifecycle runs while the server lock is held, so the tab's requests are
            // sent but not answered until after destroy.
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        }
        // Once the lock is released the replies come in. The test waits for OkHttp's dispatcher to
        // have no running calls, then drains the main looper so that callbacks aimed at the
        // destroyed activity run. The test passes if none of them throws.
        Host.waitFor { client.dispatcher().runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recycledStoreRowsShowOnlyTheirOwnItem() {
        // The first item has a picture; the second has an empty pic and an empty server.
        val items = listOf(bean("有图", "[\"a.jpg\"]"), bean("无图", "", server = ""))
        val adapters = listOf(StoreLikeAdapter(items) to R.id.item_store_new_like_img,
            StoreRecommAdapter(items) to R.id.item_store_hot_recommend_img, FilterStoreAdapter(items) to R.id.item_iv_game_icon)
        // One row each, bound to the first item, its picture loaded, then bound to the second.
        val rows = adapters.map { (adapter: BaseQuickAdapter<GoodsBean, BaseViewHolder>, image) -> Host.rebound(adapter, image) to image }
        // After each row is rebound to the picture-less item, none of the three image views may
        // still hold the first item's picture. The recommend row's add text comes from the second
        // item's empty server, so it is "".
        assertEquals(listOf(null, null, null, ""), rows.map { (row, image) -> row.getView<ImageView>(image).drawable } +
            rows[1].first.getView<TextView>(R.id.item_store_hot_recommend_add).text.toString())
    }

    @Test
    fun orderOfGoodsWithoutPicturesShowsItsFacts() {
        // SubmitOrderActivity takes its listing from the goodsBean extra and never asks the server
        // for it, so an empty pic must not stop the facts from showing.
        val submit = Robolectric.buildActivity(SubmitOrderActivity::class.java, Intent().putExtra("goodsBean", bean("无图号", ""))).setup().get()
        // Price 100 is shown as "￥ 100" and totalled as "合计： ￥100", and area and server are joined
        // by a space.
        assertEquals(listOf("无图号", "￥ 100", "一区 一服", "安卓", "合计： ￥100"), listOf(R.id.submit_order_tv_title_content,
            R.id.submit_order_tv_price, R.id.submit_order_tv_server_content, R.id.submit_order_tv_deviceType_content,
            R.id.submit_order_tv_total).map { text(submit, it) })
    }

    @Test
    fun buyFromHotGameWaitsUnpaid() {
        val me = buyer("13700000401")
        // 穿越火线 (game 5) listings for 安卓 0, 苹果 1 and 苹果 1, and one of another game; the buyer favours CF号0.
        val ids = listOf(0 to 356, 1 to 99, 1 to 1288).mapIndexed { i, (device, price) -> goods("1380000040$i", "CF号$i", 5, device, price = price) }
        // A listing of another game, which must not appear in the filtered list.
        Host.listing("13800000409", "梦幻号")
        // Marks CF号0 as the buyer's favourite before any screen opens.
        Host.post("goods/favorite", mapOf("userId" to me, "goodsId" to ids[0], "isMark" to 1))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tapping the 穿越火线 entry in the hot-games row opens the filter screen for game 5.
        row(main.findViewById(R.id.top_rv), "穿越火线").performClick()

        val filter = Host.next(main)
        val list = filter.findViewById<RecyclerView>(R.id.filter_rv)
        // Waits for the first result before checking the order of the list.
        row(list, "CF号0")
        // By default the three CF listings appear in reverse order of listing, and the other
        // game's listing is absent.
        assertEquals(listOf("CF号2", "CF号1", "CF号0"), rowTexts(list))
        // Opens the popup, clicks entry number item in its pw_lv list with no item view, then
        // waits until the rows reach the expected order.
        fun pick(popup: Int, item: Int, rows: List<String>) {
            filter.findViewById<View>(popup).performClick()
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<ListView>(R.id.pw_lv)
                .performItemClick(null, item, item.toLong())
            Host.waitFor { rowTexts(list) == rows }
        }
        // Sort entry 3 puts CF号0 first, then CF号2, then CF号1.
        pick(R.id.filter_ll_sort, 3, listOf("CF号0", "CF号2", "CF号1"))
        // Sort entry 1 orders by price: 99 (CF号1), 356 (CF号0), 1288 (CF号2).
        pick(R.id.filter_ll_sort, 1, listOf("CF号1", "CF号0", "CF号2"))
        // Server entry 2 keeps only the device-1 listings, CF号1 and CF号2, and the price order
        // holds.
        pick(R.id.filter_ll_server, 2, listOf("CF号1", "CF号2"))
        // Both labels show the last choice made in each popup.
        assertEquals("苹果 价格升序", text(filter, R.id.filter_tv_server) + " " + text(filter, R.id.filter_tv_sort))
        row(list, "CF号1").performClick()

        val details = Host.next(filter)
        // Waits on the title first, then on the game-specific level label, because the two may be
        // filled by separate replies.
        Host.waitFor { text(details, R.id.goods_details_tv_title_content) == "CF号1" }
        Host.waitFor { text(details, R.id.recomm_details_tv_level) == "军衔" }
        assertEquals("苹果", text(details, R.id.goods_details_tv_deviceType_content))
        // Reads the favourite mark from the server for this buyer, so the check does not rely on
        // what the screen shows.
        fun isMark() = Host.post("goods/detail", mapOf("goodsId" to ids[1], "userId" to me)).getJSONObject("data").getIntValue("isMark")
        val collect = details.findViewById<View>(R.id.recomm_details_ll_collection)
        // The same view toggles the mark: the first tap sets isMark to 1 and the second clears it
        // back to 0.
        assertEquals("收藏成功", tap(collect))
        assertEquals(1, isMark())
        assertEquals("取消成功", tap(collect))
        assertEquals(0, isMark())

        details.findViewById<View>(R.id.recomm_details_tv_submit).performClick()
        val submit = Host.next(details)
        // The total is taken from CF号1's price of 99.
        assertEquals("合计： ￥99", text(submit, R.id.submit_order_tv_total))
        // paid is off here, so the real PayTask answers and the app reports 用户中途取消.
        assertEquals("用户中途取消", tap(submit.findViewById(R.id.submit_order_tv_pay)))
        // The order was still created, and it stays in state 0.
        assertEquals(0, orders(me).getValue("CF号1").getIntValue("state"))
    }

    @Test
    fun paidOrderShowsUnderDelivery() {
        val me = buyer("13700000402")
        // Host.listing returns the goods id, which the details screen takes as its goodsId extra.
        val intent = Intent().putExtra("goodsId", Host.listing("13800000402", "付款号"))
        val details = Robolectric.buildActivity(RecommDetailsActivity::class.java, intent).setup().get()
        Host.waitFor { text(details, R.id.goods_details_tv_title_content) == "付款号" }
        details.findViewById<View>(R.id.recomm_details_tv_submit).performClick()
        val submit = Host.next(details)
        // Turned on only around the tap, and reset in finally so that a failed assertion cannot
        // leave later tests with a paid answer.
        PaidPayTask.paid = true
        try {
            assertEquals("支付成功", tap(submit.findViewById(R.id.submit_order_tv_pay)))
        } finally {
            PaidPayTask.paid = false
        }
        // After paying, the app starts the order list by itself.
        Host.waitFor { shadowOf(submit).peekNextStartedActivity() != null }
        val list = Host.next(submit) as OrderListActivity
        val order = orders(me).getValue("付款号")
        // After a paid answer the server records state 10, and the actual money equals the 100
        // price.
        assertEquals(10, order.getIntValue("state"))
        assertEquals(100, order.getIntValue("actualMoney"))
        // The list opens on tab 1, the tab that holds this order's state.
        assertEquals(1, list.findViewById<ViewPager>(R.id.order_list_vp).currentItem)
        // The first two texts of a row are the title and the state label.
        assertEquals(listOf("付款号", "待发货"), Host.texts(row(shownRows(list), "付款号")).take(2))

        // Each tab shows its list anew: the seller sends, the buyer receives, and the order moves along the tabs.
        val goodsId = order.getIntValue("goodsId")
        // The seller's id comes from the listing, because order/send must be posted as the seller.
        val seller = Host.post("goods/detail", mapOf("goodsId" to goodsId)).getJSONObject("data").getIntValue("userId")
        Host.post("order/send", mapOf("goodsId" to goodsId, "userId" to seller))
        val tabs = list.findViewById<TabLayout>(R.id.order_list_tab)
        // Selecting a tab reloads its list from the server, so the row appears there with a
        // receive button.
        tabs.getTabAt(2)!!.select()
        assertEquals("收货成功", tap(row(shownRows(list), "付款号").findViewById(R.id.item_store_hot_recommend_leftbutton)))
        // After receipt the order appears on tab 3 as a completed trade.
        tabs.getTabAt(3)!!.select()
        assertEquals(listOf("付款号", "交易成功"), Host.texts(row(shownRows(list), "付款号")).take(2))
    }

    @Test
    fun paymentTheServerRefusesToRecordIsShown() {
        val me = buyer("13700000407")
        val goodsId = Host.listing("13800000407", "撤单号")
        val seller = Host.post("goods/detail", mapOf("goodsId" to goodsId)).getJSONObject("data").getIntValue("userId")
        val submit = Robolectric.buildActivity(SubmitOrderActivity::class.java, Intent().putExtra("goodsBean", bean("撤单号", "")
            .apply { id = goodsId })).setup().get()
        // The private handler is read so the test can see when the pay result is queued as message
        // 1, before the main looper handles it.
        val handler = SubmitOrderActivity::class.java.getDeclaredField("mHandler").apply { isAccessible = true }.get(submit) as Handler
        PaidPayTask.paid = true
        try {
            submit.findViewById<View>(R.id.submit_order_tv_pay).performClick()
            // Alipay has answered paid, its result waiting on the main looper, when the seller cancels the order.
            val end = System.currentTimeMillis() + 10000
            // Polls every 10 ms on the test thread for up to ten seconds; check throws
            // IllegalStateException if the deadline passes. The main looper is not run here, so
            // the queued message stays pending.
            while (!handler.hasMessages(1)) check(System.currentTimeMillis() < end).also { Thread.sleep(10) }
        } finally {
            // The flag is reset before the cancel, so that nothing which follows receives a paid
            // answer.
            PaidPayTask.paid = false
        }
        // The seller cancels the order while the paid result is still unhandled, so the payment
        // the app reports next is refused by the server.
        Host.post("order/cancel", mapOf("orderId" to orders(me).getValue("撤单号").getString("orderId"), "userId" to seller))
        // The server's refusal reaches the user as a toast.
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "订单不是待付款状态" }
        // The earlier payment toast was shown as well; showedToast checks every toast shown so
        // far, not only the latest.
        assertTrue(ShadowToast.showedToast("支付成功"))
    }

    /**
     * The tall screen qualifier lets all five seeded rows be laid out at once, since row only
     * finds attached rows.
     */
    @Test
    @Config(qualifiers = "h1500dp")
    fun orderRowButtons() {
        val me = buyer("13700000403")
        // Orders in each state the rows act on: 0 待付款 (twice), 10 待发货, 11 待收货, 1 交易成功.
        val steps = listOf("order/paysuccess", "order/send", "order/receive")
        // The index n makes each seller's phone unique, so 成交号 at index 4 is listed by
        // 13800000414, whose account and password the dialog shows at the end.
        val seeded = listOf("未付号" to 0, "过期号" to 0, "已付号" to 1, "已发号" to 2, "成交号" to 3).withIndex().associate { (n, it) ->
            val goodsId = Host.listing("1380000041$n", it.first)
            val seller = Host.post("goods/detail", mapOf("goodsId" to goodsId)).getJSONObject("data").getIntValue("userId")
            // order/save creates the order unpaid, in state 0.
            val orderId = Host.post("order/save", mapOf("goodsId" to goodsId, "userId" to me)).getJSONObject("data").getString("orderId")
            // send is posted as the seller and the other steps as the buyer, each with the same
            // actualMoney.
            for (step in steps.take(it.second)) Host.post(step, mapOf("orderId" to orderId, "goodsId" to goodsId,
                "userId" to if (step == "order/send") seller else me, "actualMoney" to "100.00"))
            // The seller's id is kept so that 过期号 can later be cancelled as the seller.
            it.first to mapOf("orderId" to orderId, "userId" to seller)
        }
        val list = Robolectric.buildActivity(OrderListActivity::class.java, Intent().putExtra("position", 6)).setup().get()
        val rv = shownRows(list)
        fun button(title: String, id: Int) = row(rv, title).findViewById<TextView>(id)
        fun state(title: String) = orders(me).getValue(title).getIntValue("state")
        val left = R.id.item_store_hot_recommend_leftbutton
        val right = R.id.item_store_hot_recommend_rightbutton

        assertEquals("继续付款", button("未付号", left).text)
        // paid is off, so paying again gets the real PayTask's answer.
        assertEquals("用户中途取消", tap(button("未付号", left)))
        // The right button cancels the order; the server then reports state 2, and the row is
        // relabelled 已取消 once the list reloads.
        assertEquals("取消成功", tap(button("未付号", right)))
        assertEquals(2, state("未付号"))
        Host.waitFor { Host.texts(row(rv, "未付号")).contains("已取消") }
        // The seller cancels while the row still shows 待付款: paying it again says why it can't.
        Host.post("order/cancel", seeded.getValue("过期号"))
        assertEquals("订单不是待付款状态", tap(button("过期号", left)))

        assertEquals("申请换绑", button("已付号", left).text)
        // On a paid order the left button asks for the account to be rebound.
        assertEquals("申请成功", tap(button("已付号", left)))
        assertEquals("申请退款", button("已发号", right).text)
        // On a sent order the right button asks for a refund, and the server sets refundApply to
        // 1.
        assertEquals("申请成功", tap(button("已发号", right)))
        assertEquals(1, orders(me).getValue("已发号").getIntValue("refundApply"))
        // Confirming receipt moves the order to state 1.
        assertEquals("收货成功", tap(button("已发号", left)))
        assertEquals(1, state("已发号"))

        // On a completed order the left button opens a dialog holding the account and password
        // from the listing.
        button("成交号", left).performClick()
        val dialog = Host.dialog()!!
        assertEquals("acc13800000414", dialog.findViewById<TextView>(R.id.account_pwd_tv_account).text.toString())
        assertEquals("pwd13800000414", dialog.findViewById<TextView>(R.id.account_pwd_tv_pwd).text.toString())
    }

    @Test
    fun orderRowOpensDetailAndPictureViewer() {
        val me = buyer("13700000404")
        // A listing with two pictures, so that the viewer has to receive both of them in order.
        val goodsId = goods("13800000404", "看图号", 4, 0, "[\"a.jpg\",\"b.jpg\"]")
        Host.post("order/save", mapOf("goodsId" to goodsId, "userId" to me))
        // With no extras the list opens on its default tab, where the new unpaid order is shown.
        val list = Robolectric.buildActivity(OrderListActivity::class.java).setup().get()
        row(shownRows(list), "看图号").performClick()

        val detail = Host.next(list)
        val pager = detail.findViewById<ViewPager>(R.id.goods_details_vp)
        // The pager's picture page is created only after the details arrive.
        Host.waitFor { pager.findViewById<View>(R.id.pic_iv) != null }
        assertEquals("看图号", text(detail, R.id.goods_details_tv_title_content))
        pager.findViewById<View>(R.id.pic_iv).performClick()
        val viewer = Host.next(detail)
        assertTrue(viewer is TransferActivity)
        // The viewer's config is a static field, which is why get is called with null; its source
        // URL list is then read by reflection.
        val config = TransferActivity::class.java.getDeclaredField("config").apply { isAccessible = true }.get(null)
        val urls = config.javaClass.getDeclaredField("sourceUrlList").apply { isAccessible = true }.get(config)
        // Each stored picture name gets the same storage prefix, and the order of the pictures is
        // kept.
        assertEquals(listOf("https://storage.example/a.jpg", "https://storage.example/b.jpg"), urls)
    }

    @Test
    fun orderListKeepsItsTabOverARecreation() {
        val me = buyer("13700000405")
        Host.post("order/save", mapOf("goodsId" to Host.listing("13800000405", "重建号"), "userId" to me))
        val ctrl = Robolectric.buildActivity(OrderListActivity::class.java).setup()
        // Recreating the activity rebuilds its fragments, and the shown tab must list the order
        // again.
        ctrl.recreate()
        assertEquals(listOf("重建号", "待付款"), Host.texts(row(shownRows(ctrl.get()), "重建号")).take(2))
    }

    @Test
    fun orderScreensClosedBeforeTheirAnswer() {
        buyer("13700000406")
        val intent = Intent().putExtra("goodsId", Host.listing("13800000406", "早关号")).putExtra("orderId", "1")
        // The stand-in answers under its own lock, so holding it keeps both answers back until the screens are gone.
        synchronized(Host.server) {
            val list = Robolectric.buildActivity(OrderListActivity::class.java).setup()
            val detail = Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup()
            // Waits until both requests are in flight, so the screens are destroyed after sending
            // and before any answer.
            Host.waitFor { client.dispatcher().runningCallsCount() == 2 }
            list.pause().stop().destroy()
            detail.pause().stop().destroy()
        }
        // Once the lock is released the answers reach screens that are already destroyed; the test
        // passes if nothing throws.
        settle()
    }
}
