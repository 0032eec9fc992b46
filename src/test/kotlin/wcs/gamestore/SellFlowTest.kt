/*
 * Tests the selling path end to end on Robolectric screens against Host's ShopServer. A game is
 * picked in the sell tab, options are chosen in TradingActivity, and FillActivity is filled and
 * published; the listing is then delisted, its sold sibling shipped and the listing edited from
 * the order list. Other tests cover FillActivity's refusals and fee display, a tab kept over
 * recreation, screens destroyed before their answers, photo keys, adapter notices on delete,
 * recycled rows and the index bar. The helpers at the bottom seed logins in prefs, answer pickers,
 * feed the album activity real JPEGs and hand its result back by hand, fill every required field,
 * and wait out the publish guard. Results are checked both on screen and by querying the server
 * over HTTP.
 */
package wcs.gamestore

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.google.android.material.tabs.TabLayout
import com.huantansheng.easyphotos.models.album.entity.Photo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import wcs.gamestore.model.OrderBean
import wcs.gamestore.model.SellGoodsBean
import wcs.gamestore.ui.MainActivity
import wcs.gamestore.ui.my.GoodsDetailsActivity
import wcs.gamestore.ui.my.MyGoodsListActivity
import wcs.gamestore.ui.sell.GoodsStateAdapter
import wcs.gamestore.ui.sell.OrderStateAdapter
import wcs.gamestore.ui.sell.TradingActivity
import wcs.gamestore.widget.bar.IndexBar
import java.io.File
import java.time.Duration
import wcs.gamestore.Host.text
import wcs.gamestore.Host.client

/** Issues 6, 7, 9, 10: selling an account from the sell tab, its pickers, photos, upload and listing. */
@RunWith(RobolectricTestRunner::class)
class SellFlowTest {

    @Test
    fun sellThenEditDelistAndSend() {
        // The login only seeds prefs; no login request is made to the server.
        val seller = login("13800000301")
        val main = sellTab()
        // The tapped row starts TradingActivity, which Host.next builds from the recorded intent.
        tap(main.findViewById(R.id.sell_fm_rv), "梦幻西游")
        val trading = Host.next(main)
        // Each picker row's choice lands in its own row.
        val picked = mapOf(R.id.trading_rl_item_sellType to "出售", R.id.trading_rl_item_saleType to "游戏账号",
            R.id.trading_rl_item_dealType to "寄售", R.id.trading_rl_item_deviceType to "苹果")
        picked.forEach { (row, option) -> choose(trading, row, option) }
        assertEquals(picked.values.toList(), listOf(R.id.trading_tv_sellType, R.id.trading_tv_saleType,
            R.id.trading_tv_dealType, R.id.trading_tv_deviceType).map { text(trading, it) })
        trading.findViewById<View>(R.id.sell_tv_next).performClick()

        val fill = Host.next(trading)
        // The type line joins the picks as sellType, saleType, deviceType, dealType, which is not
        // the order they were picked in. The separators are two spaces, a bar and two spaces.
        assertEquals("梦幻西游 出售  |  游戏账号  |  苹果  |  寄售",
            text(fill, R.id.act_fill_tv_title_gameName) + " " + text(fill, R.id.act_fill_tv_gameType))
        // The 门派 label only appears once a background request has answered, so the test waits for
        // it before going on.
        Host.waitFor { text(fill, R.id.act_fill_tv_profession) == "门派" }
        val fillPicks = mapOf(R.id.act_fill_rl_item_accountType to "QQ", R.id.act_fill_rl_item_isBindCard to "是",
            R.id.act_fill_rl_item_isBindPhone to "否", R.id.act_fill_rl_item_isBindEmail to "是")
        fillPicks.forEach { (row, option) -> choose(fill, row, option) }
        assertEquals(fillPicks.values.toList(), listOf(R.id.act_fill_tv_accountType, R.id.act_fill_tv_isBindCard,
            R.id.act_fill_tv_isBindPhone, R.id.act_fill_tv_isBindEmail).map { text(fill, it) })
        pickPhotos(fill, "s1.jpg", "s2.jpg")
        fillAll(fill, "梦幻175级", "300")
        // The fee is 5 % of the price: 300 × 0.05 = 15, shown with two decimals as 15.00元.
        assertEquals("15.00元", text(fill, R.id.act_fill_tv_service_price))
        publish(fill)

        // Publishing uploads the photos and saves the listing in the background, so the test waits
        // until the next screen has actually been requested.
        val released = nextWhenStarted(fill)
        // The 是 and 否 picks show as 已绑定… and 未绑定… on the released screen.
        assertEquals(listOf("梦幻175级", "￥ 300", "苹果", "已绑定身份证", "未绑定手机", "已绑定邮箱"),
            listOf(R.id.goods_details_tv_title_content, R.id.goods_details_tv_price, R.id.goods_details_tv_deviceType_content,
                R.id.goods_details_tv_isBindCard, R.id.goods_details_tv_isBindPhone, R.id.goods_details_tv_isBindEmail)
                .map { text(released, it) })
        val mine = Host.post("goods/mypage", mapOf("userId" to seller)).getJSONArray("data")
        // single() also asserts that the seller has exactly one listing at this point.
        val goodsId = (mine.single() as JSONObject).getIntValue("id")
        assertEquals(listOf("s1.jpg", "s2.jpg"), storedPhotos(mine.single() as JSONObject))
        assertEquals(2, (mine.single() as JSONObject).getIntValue("accountType")) // QQ

        // A buyer has bought and paid another listing of this seller.
        val soldId = Host.post("goods/save", mapOf("userId" to seller, "gameType" to 4, "title" to "已售账号",
            "price" to 50, "pic" to "[\"x.jpg\"]")).getJSONObject("data").getIntValue("id")
        val buyer = Host.server.addUser("13800000302", "123456", "买家")
        val orderId = Host.post("order/save", mapOf("userId" to buyer, "goodsId" to soldId))
            .getJSONObject("data").getString("orderId")
        Host.post("order/paysuccess", mapOf("userId" to buyer, "orderId" to orderId, "actualMoney" to 50))

        released.findViewById<View>(R.id.released_tv_check_order).performClick()
        val list = Host.next(released)
        val rv = list.findViewById<RecyclerView>(R.id.order_fm_rv)
        Host.waitFor { Host.texts(rv).containsAll(listOf("梦幻175级", "已上架", "已售账号", "出售中")) }

        // Delisting sets the server state to 0, and the row relabels itself 待审核.
        tap(rv, "下架")
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "下架成功" && Host.texts(rv).contains("待审核") }
        assertEquals(0, detail(goodsId).getIntValue("state"))
        // The 待审核 tab, made beside the shown one before the 下架, shows the listing when it is shown.
        val tabs = list.findViewById<TabLayout>(R.id.order_list_tab)
        tabs.getTabAt(1)!!.select()
        Host.waitFor { "梦幻175级" in Host.texts(Host.shownPage(list)) }
        // Going back to tab 0 makes rv's page the shown one again for the taps that follow.
        tabs.getTabAt(0)!!.select()
        tap(rv, "发货")
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "发货成功" }

        // 修改 reopens the fill screen for the listing. The single new photo replaces the stored
        // ones, and publishing sets the state back to 1.
        tap(rv, "修改")
        val edit = Host.next(list)
        pickPhotos(edit, "s3.jpg")
        fillAll(edit, "梦幻175级改", "400")
        publish(edit)
        nextWhenStarted(edit)
        val changed = detail(goodsId)
        // getString reads every field as text, so the price and state are compared as "400" and
        // "1".
        assertEquals(listOf("梦幻175级改", "400", "1"), listOf("title", "price", "state").map { changed.getString(it) })
        assertEquals(listOf("s3.jpg"), storedPhotos(changed))
    }

    @Test
    fun fillRefusesWhatIsMissing() {
        // No user is in prefs yet, so the next tap is refused with a toast.
        val trading = Robolectric.buildActivity(TradingActivity::class.java,
            Intent().putExtra("gameType", 5).putExtra("gameName", "穿越火线")).setup().get()
        val next = trading.findViewById<View>(R.id.sell_tv_next)
        next.performClick()
        assertEquals("请先登录后，再进行下一步", ShadowToast.getTextOfLatestToast())
        val seller = login("13800000303")
        next.performClick()
        val fill = Host.next(trading)
        // Both name views show the gameName extra.
        assertEquals(listOf("穿越火线", "穿越火线"), listOf(R.id.act_fill_tv_title_gameName, R.id.act_fill_tv_gameName).map { text(fill, it) })

        // With no photo, publish is refused before any field is checked.
        publish(fill)
        assertEquals("至少选择一张图片", ShadowToast.getTextOfLatestToast())
        pickPhotos(fill, "refused.jpg")
        val required = mapOf(R.id.act_fill_et_title to "商品标题不能为空", R.id.act_fill_et_area to "所在区不能为空",
            R.id.act_fill_et_server to "所在服务器不能为空", R.id.act_fill_et_price to "价格不能为空",
            R.id.act_fill_tv_account to "游戏账号不能为空", R.id.act_fill_tv_pwd to "游戏密码不能为空",
            R.id.act_fill_tv_notePhone to "交易通知手机号不能为空")
        // Each pass refills every field and then blanks one, so that field is the only one missing
        // and the toast must name it. mapOf keeps insertion order.
        for ((id, message) in required) {
            fillAll(fill, "标题", "100")
            fill.findViewById<EditText>(id).setText("")
            publish(fill)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // The price must lie in 10..20000; the fee is 5 % up to 10000 and 500 above.
        val price = fill.findViewById<EditText>(R.id.act_fill_et_price)
        // 9 is just below the 10 minimum and 20001 just above the 20000 maximum.
        for ((value, message) in mapOf("9" to "请输入大于等于10元价格", "20001" to "最大出售价格为20000元，请调整")) {
            fillAll(fill, "标题", value)
            publish(fill)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        val service = fill.findViewById<View>(R.id.trading_rl_service)
        // 200 gives 5 % = 10.00元. 15000 is over 10000, so the fee is the flat 500元. An empty price
        // hides the service row, and the last fee text stays.
        val fees = listOf("200", "15000", "").map {
            price.setText(it)
            text(fill, R.id.act_fill_tv_service_price) + (service.visibility == View.VISIBLE)
        }
        assertEquals(listOf("10.00元true", "500元true", "500元false"), fees)
        // None of the refused attempts created a listing or uploaded its photo.
        assertEquals(0, Host.post("goods/mypage", mapOf("userId" to seller)).getJSONArray("data").size)
        assertEquals(null, Host.server.getObject("example-bucket", "refused.jpg"))
        // The server's refusal is shown: here the stored login names no user it knows.
        RuntimeEnvironment.getApplication().getSharedPreferences("User", 0).edit().putInt("userId", 999999).commit()
        fillAll(fill, "标题", "100")
        publish(fill)
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "请先登录" }
    }

    @Test
    fun goodsListKeepsItsTabOverARecreation() {
        val seller = login("13800000304")
        Host.post("goods/save", mapOf("userId" to seller, "gameType" to 4, "title" to "重建的号", "price" to 50, "pic" to "[\"x.jpg\"]"))
        // Tab 2 lists state 1 (已上架), where a new listing is.
        val ctrl = Robolectric.buildActivity(MyGoodsListActivity::class.java, Intent().putExtra("position", 2)).setup()
        ctrl.recreate()
        Host.waitFor { "重建的号" in Host.texts(Host.shownPage(ctrl.get())) }
    }

    @Test
    fun goodsScreensClosedBeforeTheirAnswer() {
        val seller = login("13800000305")
        val goodsId = Host.post("goods/save", mapOf("userId" to seller, "gameType" to 4, "title" to "早关的号", "price" to 50,
            "pic" to "[\"x.jpg\"]")).getJSONObject("data").getIntValue("id")
        // The stand-in answers under its own lock, so holding it keeps both answers back until the screens are gone.
        synchronized(Host.server) {
            val list = Robolectric.buildActivity(MyGoodsListActivity::class.java).setup()
            val details = Robolectric.buildActivity(GoodsDetailsActivity::class.java, Intent().putExtra("goodsId", goodsId)).setup()
            // Both requests are in flight here, so the screens are destroyed while their answers
            // are still pending.
            Host.waitFor { client.dispatcher().runningCallsCount() == 2 }
            list.pause().stop().destroy()
            details.pause().stop().destroy()
        }
        // The answers now arrive for destroyed screens. The test passes if handling them on the
        // main looper throws nothing.
        Host.waitFor { client.dispatcher().runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
    }

    @Test
    fun photosOfOneFileNameFromTwoSellersAreKeptApart() {
        // Two sellers each upload a photo with the same file name. storedPhotos still recovers
        // IMG_0001.jpg, but the stored keys must differ.
        val keys = listOf("13800000307", "13800000308").map { phone ->
            val seller = login(phone)
            val fill = fillScreen()
            pickPhotos(fill, "IMG_0001.jpg")
            fillAll(fill, "同名图$phone", "100")
            publish(fill)
            nextWhenStarted(fill)
            val listing = Host.post("goods/mypage", mapOf("userId" to seller)).getJSONArray("data").single() as JSONObject
            assertEquals(listOf("IMG_0001.jpg"), storedPhotos(listing))
            listing.getString("pic")
        }
        assertNotEquals(keys[0], keys[1])
    }

    @Test
    fun deletingOneOfTwelvePhotosAnnouncesTheAddTile() {
        login("13800000309")
        val fill = fillScreen()
        val pics = fill.findViewById<RecyclerView>(R.id.act_fill_rv_pic)
        Host.waitFor { pics.childCount > 0 }
        pics.getChildAt(0).findViewById<View>(R.id.sell_item_iv_add).performClick()
        // Twelve photos are delivered as the album's result under keyOfEasyPhotosResult, without
        // running the album.
        val twelve = ArrayList((1..12).map { Photo("p$it.jpg", null, "/p$it.jpg", 0, 0, 0, 0, 0, "image/jpeg") })
        shadowOf(fill).receiveResult(shadowOf(fill).nextStartedActivity, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("keyOfEasyPhotosResult", twelve))
        // With twelve photos the list has exactly twelve items: no add tile, unlike pickPhotos
        // where the count is names + 1.
        Host.waitFor { pics.adapter!!.itemCount == 12 }
        // The list's count as the adapter's notices tell it, checked against the adapter's at each full refresh.
        val adapter = pics.adapter!!
        // told follows the count implied by the insert and remove notices. Each full refresh
        // records any gap against the real count, which exposes an insert or removal that was
        // never announced.
        var told = adapter.itemCount
        val mismatches = ArrayList<Pair<Int, Int>>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { told += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { told -= itemCount }
            override fun onChanged() {
                if (told != adapter.itemCount) mismatches.add(told to adapter.itemCount)
                told = adapter.itemCount
            }
        })
        // The compile toggle shows the delete icons.
        fill.findViewById<View>(R.id.trading_tv_compile).performClick()
        Host.waitFor { pics.getChildAt(0).findViewById<View>(R.id.sell_item_iv_delete).visibility == View.VISIBLE }
        pics.getChildAt(0).findViewById<View>(R.id.sell_item_iv_delete).performClick()
        // Gives posts delayed up to one second a chance to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Eleven photos plus the returning add tile make twelve again, and the add tile's
        // insertion must have been announced.
        assertEquals(12, adapter.itemCount)
        assertEquals(emptyList<Pair<Int, Int>>(), mismatches)
    }

    @Test
    fun sellTabLeftBeforeItsGamesArrive() {
        // The stand-in answers only once the screen is gone.
        synchronized(Host.server) {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            main.get().findViewById<View>(R.id.main_tv_sell).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            main.pause().stop().destroy()
        }
        // The request completes only after the activity is destroyed; the final idle runs whatever
        // callback it posted.
        Host.waitFor { client.dispatcher().runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recycledRowsWithoutPicturesShowNone() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The second item of each adapter has an empty pic.
        val goods = GoodsStateAdapter(activity, arrayListOf(SellGoodsBean(1, 1, "[\"a.jpg\"]", "有图", "一区", "一服", "100", 4),
            SellGoodsBean(2, 1, "", "无图", "一区", "一服", "100", 4)))
        fun order(pic: String) = OrderBean("1", "1", 0, "", 1, "号", 1, "", 2, "", 100, 0, "", 0, pic, "号", "一区", "一服", "", "")
        val orders = OrderStateAdapter(activity, arrayListOf(order("[\"a.jpg\"]"), order("")))
        // rebound leaves a drawable from item 0 in the row. A null drawable after binding item 1
        // means a pictureless item clears the image instead of keeping the recycled one.
        assertEquals(listOf(null, null), listOf(goods to R.id.item_iv_game_icon, orders to R.id.item_store_hot_recommend_img)
            .map { (adapter, image) -> Host.rebound(adapter, image).getView<ImageView>(image).drawable })
    }

    @Test
    @Config(qualifiers = "h240dp")
    fun indexBarJumpsToItsGroup() {
        val main = sellTab()
        val rv = main.findViewById<RecyclerView>(R.id.sell_fm_rv)
        Host.waitFor { rv.childCount > 0 }
        // Each initial's group lists only its own games.
        assertEquals(listOf("穿越火线"), Host.texts(rv.getChildAt(0)))
        val bar = main.findViewById<IndexBar>(R.id.sell_fm_indexBar)
        val hint = main.findViewById<TextView>(R.id.sell_fm_tv_indexBarHint)
        // The bar holds the initials C M W Y; touch W.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, bar.height * 2.5f / 4, 0))
        assertEquals("W" to View.VISIBLE, hint.text.toString() to hint.visibility)
        // Position 2 is the W group, the third group after C and M.
        Host.waitFor { (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 2 }
        assertEquals(listOf("王者荣耀"), Host.texts(rv.getChildAt(0)))
        // Lifting the finger hides the hint.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 0f, 0))
        assertEquals(View.GONE, hint.visibility)
    }

    /** The file names of the photos a listing's pic names, each stored under its key (seller_time_path_name). */
    private fun storedPhotos(goods: JSONObject): List<String> = JSON.parseArray(goods.getString("pic")).map { key ->
        assertNotNull(Host.server.getObject("example-bucket", "$key"))
        "$key".split("_", limit = 4)[3]
    }

    /** FillActivity for a 梦幻西游 listing, reached from TradingActivity by a logged-in user. */
    private fun fillScreen(): Activity {
        // The caller must have logged in first; otherwise the next tap is refused and Host.next
        // fails.
        val trading = Robolectric.buildActivity(TradingActivity::class.java,
            Intent().putExtra("gameType", 4).putExtra("gameName", "梦幻西游")).setup().get()
        trading.findViewById<View>(R.id.sell_tv_next).performClick()
        return Host.next(trading)
    }

    /** Seeds the prefs LoginActivity writes for a new user; returns the user id. */
    private fun login(phone: String): Int {
        // The user is created directly on the server; no login request is made.
        val id = Host.server.addUser(phone, "123456", "卖家")
        Host.logIn(id, phone, "卖家")
        return id
    }

    private fun sellTab(): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_tv_sell).performClick()
        // The index bar becomes visible once the games list has loaded.
        Host.waitFor { main.findViewById<View>(R.id.sell_fm_indexBar)?.visibility == View.VISIBLE }
        return main
    }

    private fun find(v: View, text: String): View? = Host.find(v) { it is TextView && it.text.toString() == text }

    /** Taps the nearest clickable view holding [text]. */
    private fun tap(root: View, text: String) {
        Host.waitFor { find(root, text) != null }
        var v = find(root, text)!!
        // The matched text view often has no listener of its own, so the tap goes to the nearest
        // ancestor that has one, such as the row.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /** Opens the picker of [row], picks [option] and confirms. */
    private fun choose(a: Activity, row: Int, option: String) {
        a.findViewById<View>(row).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The option is found by its label. Confirming afterwards applies it.
        shadowOf(dialog).clickOnItem(shadowOf(dialog).items.indexOfFirst { it.toString() == option })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Puts [names] as JPEGs in the pictures folder, opens the album from the add tile, ticks them and returns. */
    private fun pickPhotos(fill: Activity, vararg names: String) {
        // The album activity lists the public pictures folder, so real 8×8 JPEGs are written there
        // for it to find.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        names.forEach { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, 1), "jpg", File(dir, it)) }
        val pics = fill.findViewById<RecyclerView>(R.id.act_fill_rv_pic)
        Host.waitFor { pics.childCount > 0 }
        // The add tile is the last child.
        pics.getChildAt(pics.childCount - 1).findViewById<View>(R.id.sell_item_iv_add).performClick()
        val album = Host.next(fill)
        names.forEach { tap(album.window.decorView, it) }
        tap(album.window.decorView, "完成")
        // Robolectric does not pass the album's result back by itself, so its result code and
        // intent are delivered to the fill screen here.
        shadowOf(fill).receiveResult(album.intent, shadowOf(album).resultCode, shadowOf(album).resultIntent)
        // The list holds one tile per photo plus the add tile.
        Host.waitFor { pics.childCount == names.size + 1 }
    }

    private fun fillAll(fill: Activity, title: String, price: String) =
        mapOf(R.id.act_fill_et_title to title, R.id.act_fill_et_area to "一区", R.id.act_fill_et_server to "一服",
            R.id.act_fill_et_price to price, R.id.act_fill_tv_account to "acc", R.id.act_fill_tv_pwd to "pwd",
            R.id.act_fill_tv_notePhone to "13800000000").forEach { (id, v) -> fill.findViewById<EditText>(id).setText(v) }

    /** Taps 发布 once the app's 500 ms guard against double taps lets a tap through. */
    private fun publish(fill: Activity) {
        // Waiting 500 ms from now ensures any earlier tap is at least 500 ms old.
        val start = System.currentTimeMillis()
        Host.waitFor { System.currentTimeMillis() - start > 500 }
        fill.findViewById<View>(R.id.trading_bt_ok).performClick()
    }

    private fun nextWhenStarted(from: Activity): Activity {
        // peek leaves the intent in place; Host.next then takes it.
        Host.waitFor { shadowOf(from).peekNextStartedActivity() != null }
        return Host.next(from)
    }

    private fun detail(goodsId: Int) = Host.post("goods/detail", mapOf("goodsId" to goodsId)).getJSONObject("data")
}
