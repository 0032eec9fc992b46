/*
 * Checks the server's rules for login, listings, the order lifecycle, cancel and refund,
 * favourites and transport failure, sending each request through the app's RequestManager and
 * asserting on the JSON answers. Every request goes through send, which blocks until the callback
 * hands over a body or an exception. The get and post helpers parse that body with fastjson, and
 * goods, order, pay and states wrap the endpoints the order tests chain. All tests share
 * Host.server, and each registers its own phone numbers there. The order tests must run their
 * steps in sequence (listing, buyer, order, payment), since each step's states are asserted before
 * the next step.
 */
package wcs.gamestore

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import okhttp3.Call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The server rules the jobs rest on, asked the way the app asks: through its RequestManager. */
@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {
    /**
     * Taken from Host; each test adds its own users to it through addUser, which returns the new
     * user's id.
     */
    private val server = Host.server

    /** What the callback got for one request: the body text, or the transport error. */
    private fun send(url: String, get: Boolean, params: Array<out Pair<String, Any>>): Any {
        // The queue carries the result from the callback thread to the test thread.
        val got = LinkedBlockingQueue<Any>()
        // Every value is sent as its string form, so 4 goes as "4" and 520 as "520". When a key
        // repeats, associate keeps the last pair, which is how a trailing "pic" to "[]" replaces
        // the listing's picture list.
        val map = params.associate { (k, v) -> k to "$v" }
        val manager = RequestManager()
        (if (get) manager.doGet(url, HashMap(), map) else manager.doPost(url, HashMap(), map))
            .execute(object : BasicCallback() {
                // A success queues the raw body and a failure queues the exception, so a caller
                // can tell them apart by type, as closedPortCallsFailed does.
                override fun succeed(call: Call, result: String) { got.add(result) }
                override fun failed(call: Call, e: Exception) { got.add(e) }
            })
        // poll waits up to 10 seconds and returns null on a timeout; !! turns that into a
        // NullPointerException instead of a silent pass.
        return got.poll(10, TimeUnit.SECONDS)!!
    }

    /**
     * The cast throws ClassCastException when the callback got an exception, so get and post only
     * suit requests expected to reach the server.
     */
    private fun get(url: String, vararg p: Pair<String, Any>) = JSON.parseObject(send(url, true, p) as String)
    private fun post(url: String, vararg p: Pair<String, Any>) = JSON.parseObject(send(url, false, p) as String)

    /**
     * userId defaults to 0; passing a user makes the detail's isMark reflect that user's mark.
     */
    private fun goods(id: Int, userId: Int = 0) = get(Url.GOODS_DETAIL, "goodsId" to id, "userId" to userId).getJSONObject("data")
    private fun order(goodsId: Int, buyer: Int) =
        post(Url.ORDER_SAVE, "goodsId" to goodsId, "userId" to buyer).getJSONObject("data").getString("orderId")
    /**
     * The pay answer isn't checked; callers confirm the payment through states. The third-party id
     * is the orderId prefixed with "T".
     */
    private fun pay(orderId: String, buyer: Int) = post(Url.ORDER_PAYSUCCESS, "actualMoney" to "100.00", "isUseCard" to 0,
        "orderId" to orderId, "payTime" to "2024-01-01 10:00:00", "thirdOrderId" to "T$orderId", "userId" to buyer)

    /** The order's state and the goods' state, as the buyer's list and the detail show them. */
    private fun states(buyer: Int, orderId: String): List<Int> {
        // Page 1 with length 10000 has to hold all the buyer's orders, and state -1 must let
        // through every state the tests expect (0, 10, 11, 1, 2, 3). single fails if the order is
        // missing or listed twice.
        val o = get(Url.ORDER_PAGE, "length" to 10000, "page" to 1, "state" to -1, "userId" to buyer).getJSONArray("data")
            .map { it as JSONObject }.single { it["orderId"] == orderId }
        // Yields [order state, goods state], for example [10, 12] right after payment.
        return listOf(o.getIntValue("state"), goods(o.getIntValue("goodsId")).getIntValue("state"))
    }

    @Test
    fun loginNeedsTheRightPassword() {
        val id = server.addUser("13600000001", "123456", "登录者")
        // In these answers code 1 means refused and 0 means accepted.
        assertEquals(1, post(Url.USER_LOGIN, "phone" to "13600000001", "password" to "654321").getIntValue("code"))
        val answer = post(Url.USER_LOGIN, "phone" to "13600000001", "password" to "123456")
        assertEquals(0, answer.getIntValue("code"))
        val user = answer.getJSONObject("data")
        // totalMoney comes back as the string "0.0", not a number.
        assertEquals(listOf(id, "13600000001", "登录者", "0.0"), listOf(user["id"], user["phone"], user["name"], user["totalMoney"]))
        assertTrue(user.getString("token").isNotEmpty())
    }

    @Test
    fun savedListingIsOnSaleAndOneWithoutPicturesIsRefused() {
        val seller = server.addUser("13600000002", "123456", "发布者")
        val listing = arrayOf<Pair<String, Any>>("userId" to seller, "gameType" to 4, "saleType" to 0, "dealType" to 0,
            "deviceType" to 1, "pic" to "[\"IMG_1.jpg\"]", "name" to "新发布的号", "title" to "新发布的号", "accountType" to 0,
            "price" to 520, "area" to "二区", "server" to "二服", "extraInfo" to "{\"level\":\"90\"}", "isBindCard" to 1,
            "isBindPhone" to 0, "isBindEmail" to 0, "account" to "a", "pwd" to "p", "notePhone" to "13600000002",
            "isNeedChangeaccount" to 1)
        val id = post(Url.GOODS_SAVE, *listing).getJSONObject("data").getIntValue("id")
        // Filtering on state 1 must already include the new id, so a saved listing is on sale at
        // once.
        val shown = get(Url.GOODS_PAGE, "length" to 10000, "state" to 1).getJSONArray("data").map { it as JSONObject }
            .single { it.getIntValue("id") == id }
        // The price 520 was sent as text but returns as an Int, and extraInfo returns as its raw
        // JSON string rather than a parsed object.
        assertEquals(listOf("新发布的号", 520, "二服", 1, "{\"level\":\"90\"}"),
            listOf(shown["title"], shown["price"], shown["server"], shown["deviceType"], shown["extraInfo"]))
        val noPicture = post(Url.GOODS_SAVE, *listing, "pic" to "[]")
        assertEquals(listOf(1, "请上传图片"), listOf(noPicture["code"], noPicture["msg"]))
    }

    @Test
    fun orderIsPaidSentAndReceivedWithNotices() {
        val goodsId = Host.listing("13600000003", "走完全程的号")
        val seller = goods(goodsId).getIntValue("userId")
        val buyer = server.addUser("13600000004", "123456", "买家")
        val orderId = order(goodsId, buyer)
        // Ordering moves the goods from on-sale state 1 to 12 while the order sits at 0.
        assertEquals(listOf(0, 12), states(buyer, orderId))
        // A second order on goods with an open order is refused.
        assertEquals(1, post(Url.ORDER_SAVE, "goodsId" to goodsId, "userId" to buyer).getIntValue("code"))
        // Sending is refused before payment. It is keyed by goodsId and seller, not by orderId.
        assertEquals(1, post(Url.ORDER_SEND, "goodsId" to goodsId, "userId" to seller).getIntValue("code"))
        pay(orderId, buyer)
        assertEquals(listOf(10, 12), states(buyer, orderId))
        post(Url.ORDER_SEND, "goodsId" to goodsId, "userId" to seller)
        assertEquals(listOf(11, 12), states(buyer, orderId))
        post(Url.ORDER_RECEIVE, "orderId" to orderId, "userId" to buyer)
        // Receiving closes the order at 1 and sets the goods to 2.
        assertEquals(listOf(1, 2), states(buyer, orderId))

        assertTrue(get(Url.MSG_LATESTMSG, "userId" to seller).getBooleanValue("data"))
        val notices = get(Url.MSG_PAGE, "length" to 10000, "page" to 1, "state" to -1, "userId" to seller).getJSONArray("data")
        // The seller receives exactly three notices over the whole flow.
        assertEquals(3, notices.size)
        for (n in notices) {
            assertEquals("success", get(Url.MSG_READED, "msgId" to (n as JSONObject)["id"]!!, "userId" to seller).getString("data"))
        }
        // Once every notice is marked read, the unread flag turns false.
        assertFalse(get(Url.MSG_LATESTMSG, "userId" to seller).getBooleanValue("data"))
    }

    @Test
    fun cancelAndRefundPutTheGoodsBackOnSale() {
        val goodsId = Host.listing("13600000005", "退回上架的号")
        val seller = goods(goodsId).getIntValue("userId")
        val buyer = server.addUser("13600000006", "123456", "买家")
        val cancelled = order(goodsId, buyer)
        post(Url.ORDER_CANCEL, "orderId" to cancelled, "userId" to buyer)
        // Cancelling gives order state 2 and puts the goods back at 1, so they can be ordered
        // again below.
        assertEquals(listOf(2, 1), states(buyer, cancelled))
        val refunded = order(goodsId, buyer)
        pay(refunded, buyer)
        // The buyer cannot refund; the seller's refund then leaves [3, 1].
        assertEquals(1, post(Url.ORDER_REFUND, "orderId" to refunded, "userId" to buyer).getIntValue("code"))
        post(Url.ORDER_REFUND, "orderId" to refunded, "userId" to seller)
        assertEquals(listOf(3, 1), states(buyer, refunded))
    }

    @Test
    fun favouriteTogglesTheMarkAndTheList() {
        val goodsId = Host.listing("13600000007", "收藏的号")
        val buyer = server.addUser("13600000008", "123456", "收藏者")
        // This is a lambda so that each call re-reads the list after a toggle.
        val favourites = {
            get(Url.GOODS_FAVORITE_LIST, "length" to 10000, "start" to 0, "userId" to buyer).getJSONArray("data")
                .map { (it as JSONObject).getIntValue("id") }
        }
        get(Url.GOODS_FAVORITE, "goodsId" to goodsId, "isMark" to 1, "userId" to buyer)
        // The mark shows only in the detail fetched with the buyer's id.
        assertEquals(1, goods(goodsId, buyer).getIntValue("isMark"))
        assertEquals(listOf(goodsId), favourites())
        get(Url.GOODS_FAVORITE, "goodsId" to goodsId, "isMark" to 0, "userId" to buyer)
        assertEquals(0, goods(goodsId, buyer).getIntValue("isMark"))
        assertEquals(emptyList<Int>(), favourites())
    }

    @Test
    fun closedPortCallsFailed() {
        // Port 0 makes the system pick a free port, and use closes the socket, so nothing is
        // listening there.
        val port = java.net.ServerSocket(0).use { it.localPort }
        // With no server to answer, the request must end in failed with an IOException instead of
        // a body.
        assertTrue(send("http://127.0.0.1:$port/api/goods/page", true, arrayOf()) is IOException)
    }
}
