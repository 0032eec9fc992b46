/*
 * Exercises chat against Host.server. Peer is a second Netty client that connects to the chat port
 * with the same varint-framed protobuf pipeline and records every GTP.GT it receives. Tests seed
 * trades over HTTP, send messages as a Peer, check the stored history through chat/record and read
 * the app's bubbles after forcing a layout. The order buttons in the chat are checked through
 * their toasts and the order's state on the server. ClientPBHandler is also run alone on an
 * EmbeddedChannel, and NettyHelpersTest checks the StrUtil and DateTool helpers by their outputs.
 */
package wcs.gamestore

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.protobuf.ByteString
import com.xu.tt.dto.GTP
import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.protobuf.ProtobufDecoder
import io.netty.handler.codec.protobuf.ProtobufEncoder
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import wcs.gamestore.model.ContactsBean
import wcs.gamestore.ui.MainActivity
import wcs.gamestore.ui.chat.ChatAdapter
import wcs.gamestore.ui.chat.ChatDetailsActivity
import wcs.gamestore.ui.chat.ChatFragment
import wcs.gamestore.utlis.netty.ClientPBHandler
import wcs.gamestore.utlis.netty.DateTool
import wcs.gamestore.utlis.netty.StrUtil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import wcs.gamestore.Host.text

/** The chat job: a trade's conversation list, its history, live messages both ways and the order buttons. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /** Another user's chat connection, built like ClientPB's, keeping what it receives. */
    private class Peer(val phone: String) {
        /**
         * Netty's event loop thread adds messages while the test thread reads them, so the list
         * must tolerate concurrent access.
         */
        val heard = CopyOnWriteArrayList<GTP.GT>()
        /**
         * Each Peer owns a one-thread event loop group, which close shuts down.
         */
        private val group = NioEventLoopGroup(1)
        /**
         * Connects synchronously, so the constructor blocks until the socket is open and throws if
         * the connection fails.
         */
        private val channel: Channel = Bootstrap().group(group).channel(NioSocketChannel::class.java)
            .handler(object : ChannelInitializer<Channel>() {
                override fun initChannel(ch: Channel) {
                    // Inbound data passes the frame decoder and then the protobuf decoder.
                    // Outbound data runs from tail to head, so ProtobufEncoder serialises first
                    // and the prepender then adds the varint length.
                    ch.pipeline().addLast(ProtobufVarint32FrameDecoder(), ProtobufDecoder(GTP.GT.getDefaultInstance()),
                        ProtobufVarint32LengthFieldPrepender(), ProtobufEncoder(),
                        object : SimpleChannelInboundHandler<GTP.GT>() {
                            // Every decoded message is kept, whatever its type or sender.
                            override fun channelRead0(ctx: ChannelHandlerContext, gt: GTP.GT) { heard.add(gt) }
                        })
                }
            }).connect("127.0.0.1", Host.server.chatPort).sync().channel()

        fun say(to: String, text: String) {
            // Builds a GT with type 2 from this peer's phone, carrying a type 1 MSG with the text;
            // sync waits until the write completes.
            channel.writeAndFlush(GTP.GT.newBuilder().setType(2).setPhone(phone)
                .setMsg(GTP.MSG.newBuilder().setType(1).setSendTo(to).setStr(text)).build()).sync()
        }

        /**
         * Closes the channel before shutting down its event loop group.
         */
        fun close() { channel.close().sync(); group.shutdownGracefully() }
    }

    /**
     * Returns the word field of each stored record between the two phones, in the server's order.
     */
    private fun words(from: String, to: String) = Host.post("chat/record", mapOf("from" to from, "to" to to))
        .getJSONObject("data").getJSONArray("record").map { (it as Map<*, *>)["word"] }

    /** The rows [rv] shows, laid out on a tall screen so that all are there. */
    private fun rows(rv: RecyclerView): List<View> {
        // The list has no window, so it is measured and laid out by hand on a 1080 by 8000 frame;
        // that makes it attach every row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 8000)
        return (0 until rv.childCount).map(rv::getChildAt)
    }

    /** The chat's bubbles, each as its side (左 or 右) and text. */
    private fun bubbles(chat: Activity) = rows(chat.findViewById(R.id.chat_details_msgbox)).map {
        (if ((it as LinearLayout).gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT) "右:" else "左:") +
            Host.texts(it).joinToString()
    }

    /** The user logged in (prefs as LoginActivity stores them) opens the chat tab and the conversation about [title]. */
    private fun openChat(userId: Int, phone: String, title: String, price: Int): Activity {
        // The login is stored first, because MainActivity reads it as the screen is built.
        Host.logIn(userId, phone)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_tv_chat).performClick()
        var row: View? = null
        Host.waitFor {
            // The search runs again on every poll, because the chat list arrives asynchronously.
            row = main.findViewById<RecyclerView>(R.id.chat_rv)?.let(::rows)?.firstOrNull { title in Host.texts(it) }
            row != null
        }
        // A contact row shows only the title and the price with ¥.
        assertEquals(listOf(title, "¥$price"), Host.texts(row))
        row!!.performClick()
        val chat = Host.next(main)
        // Waits for both the goods card and the message adapter, since they are filled by separate
        // replies.
        Host.waitFor {
            text(chat, R.id.item_store_hot_recommend_name) == title &&
                chat.findViewById<RecyclerView>(R.id.chat_details_msgbox).adapter != null
        }
        // Both side tabs, the server, the price and the two order buttons are checked together.
        assertEquals(listOf("买家", "卖家", "一服", "¥ $price", "取消订单", "确认收货"),
            listOf(R.id.chat_details_tv_service, R.id.chat_details_tv_client, R.id.item_store_hot_recommend_address,
                R.id.item_store_hot_recommend_price, R.id.item_store_hot_recommend_closeOrder,
                R.id.item_store_hot_recommend_pay).map { text(chat, it) })
        return chat
    }

    /** Taps [id] and returns the toast that the answer brings. */
    private fun tap(a: Activity, id: Int): String {
        // Resetting first means the toast returned must come from this tap.
        ShadowToast.reset()
        a.findViewById<View>(id).performClick()
        Host.waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun buyerAndSellerChatAboutAnOrder() {
        val (sellerPhone, buyerPhone) = "13850000001" to "13850000002"
        val goodsId = Host.listing(sellerPhone, "聊天里的号", price = 88)
        val buyer = Host.server.addUser(buyerPhone, "123456", "买家甲")
        Host.post("order/save", mapOf("userId" to buyer, "goodsId" to goodsId))
        val seller = Peer(sellerPhone)
        seller.say(buyerPhone, "你好，我是卖家")
        // The server stores the seller's message even though the buyer has no chat connection yet.
        Host.waitFor { words(buyerPhone, sellerPhone).size == 1 }
        // The buyer's own Peer sends one reply and disconnects, leaving two stored words.
        Peer(buyerPhone).apply { say(sellerPhone, "我想买这个号"); close() }
        Host.waitFor { words(buyerPhone, sellerPhone).size == 2 }

        // Leaving the chat tab before its list arrives (as on rotation) loses nothing.
        Host.logIn(buyer, buyerPhone)
        // The tab is opened and destroyed before its list arrives; the wait then shows the
        // fragment still received its adapter.
        val left = Robolectric.buildActivity(MainActivity::class.java).setup()
        left.get().findViewById<View>(R.id.main_tv_chat).performClick()
        left.get().supportFragmentManager.executePendingTransactions()
        val tab = left.get().supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single()
        left.pause().stop().destroy()
        Host.waitFor { tab.chatAdapter != null }

        val chat = openChat(buyer, buyerPhone, "聊天里的号", 88)
        // Going back to the first tab before the seller's history answers shows that tab's own (empty) history only.
        val first = chat.findViewById<RecyclerView>(R.id.chat_details_msgbox).adapter
        chat.findViewById<View>(R.id.chat_details_tv_client).performClick()
        chat.findViewById<View>(R.id.chat_details_tv_service).performClick()
        Thread.sleep(300)
        Host.waitFor { chat.findViewById<RecyclerView>(R.id.chat_details_msgbox).adapter !== first }
        // Only the buyer tab's history is shown, and it is empty; the seller's history answering
        // later must not replace it.
        assertEquals(emptyList<String>(), bubbles(chat))
        chat.findViewById<View>(R.id.chat_details_tv_client).performClick()
        // The seller tab then shows both stored messages: the seller's on the left and the buyer's
        // on the right.
        Host.waitFor { bubbles(chat).size == 2 }
        assertEquals(listOf("左:你好，我是卖家", "右:我想买这个号"), bubbles(chat))
        // Opening the chat tells the server who is on this connection, so the seller's words arrive before the buyer says any.
        Host.waitFor { Host.server.isChatting(buyerPhone) }
        seller.say(buyerPhone, "在吗？")
        Host.waitFor { bubbles(chat).size == 3 }
        assertEquals("左:在吗？", bubbles(chat).last())

        chat.findViewById<EditText>(R.id.main_send_edit_message).setText("这个号还在吗")
        chat.findViewById<View>(R.id.main_send).performClick()
        // The send counts only once the seller's Peer has received the text from the buyer's phone
        // and a fourth bubble is shown.
        Host.waitFor { seller.heard.any { it.phone == buyerPhone && it.msg.str == "这个号还在吗" } && bubbles(chat).size == 4 }
        assertEquals("右:这个号还在吗", bubbles(chat).last())
        // The input box is cleared after sending.
        assertEquals("", text(chat, R.id.main_send_edit_message))

        val shown = chat.findViewById<RecyclerView>(R.id.chat_details_msgbox).adapter
        // Reopening the seller tab reloads the history, now with all four messages in the order
        // they were sent.
        chat.findViewById<View>(R.id.chat_details_tv_client).performClick()
        Host.waitFor { chat.findViewById<RecyclerView>(R.id.chat_details_msgbox).adapter !== shown }
        assertEquals(listOf("左:你好，我是卖家", "右:我想买这个号", "左:在吗？", "右:这个号还在吗"), bubbles(chat))
        seller.close()
    }

    @Test
    fun orderButtonsInChatCallTheirEndpoints() {
        val (sellerPhone, buyerPhone, title) = Triple("13850000003", "13850000004", "按钮下单的号")
        val goodsId = Host.listing(sellerPhone, title)
        val seller = Host.post("goods/detail", mapOf("goodsId" to goodsId)).getJSONObject("data").getIntValue("userId")
        val buyer = Host.server.addUser(buyerPhone, "123456", "买家乙")
        val order = mapOf("orderId" to Host.post("order/save", mapOf("userId" to buyer, "goodsId" to goodsId))
            .getJSONObject("data").getString("orderId"), "userId" to buyer)
        // The state is read from the buyer's first order on the server, the only one this buyer
        // has.
        val state = {
            Host.post("order/page", mapOf("userId" to buyer)).getJSONArray("data").getJSONObject(0).getIntValue("state")
        }
        // Posted as the buyer, this marks the order paid, so that receiving it is allowed.
        Host.post("order/paysuccess", order)

        val buyerChat = openChat(buyer, buyerPhone, title, 100)
        // Backing out before the goods card arrives loses nothing.
        Robolectric.buildActivity(ChatDetailsActivity::class.java, buyerChat.intent).create().destroy()
        Thread.sleep(300)
        Host.waitFor { true }
        // Receiving moves the order to state 1, after which cancelling is refused.
        assertEquals("收货成功", tap(buyerChat, R.id.item_store_hot_recommend_pay))
        assertEquals(1, state())
        assertEquals("订单当前不能取消", tap(buyerChat, R.id.item_store_hot_recommend_closeOrder))

        // The buyer applies for a refund, so the seller's buttons become reject and confirm
        // refund.
        Host.post("order/buyerRefundApply", order)
        val sellerChat = openChat(seller, sellerPhone, title, 100)
        sellerChat.findViewById<View>(R.id.chat_details_tv_client).performClick()
        assertEquals(listOf("驳回退款", "确认退款"),
            listOf(text(sellerChat, R.id.item_store_hot_recommend_closeOrder), text(sellerChat, R.id.item_store_hot_recommend_pay)))
        // Rejecting does not end the application: confirming afterwards still refunds, the state
        // becomes 3, and a second refund is refused.
        assertEquals("已驳回退款申请", tap(sellerChat, R.id.item_store_hot_recommend_closeOrder))
        assertEquals("退款成功", tap(sellerChat, R.id.item_store_hot_recommend_pay))
        assertEquals(3, state())
        assertEquals("订单当前不能退款", tap(sellerChat, R.id.item_store_hot_recommend_pay))
    }

    @Test
    fun aRecycledContactRowWithoutPictureShowsTheDefaultHead() {
        // Two contacts that differ only in goods id and picture; the second one has an empty
        // picture.
        fun contact(goodsId: Int, pic: String) = ContactsBean("买家", 1, "", "1", "卖家", 2, "", "2", goodsId, "号$goodsId", pic, "o$goodsId", 10)
        val adapter = ChatAdapter(listOf(contact(1, "a.png"), contact(2, "")))
        // The same holder is bound to the contact with a picture and then rebound to the one
        // without.
        val holder = Host.rebound(adapter, R.id.item_chat_iv_head)
        Host.waitFor { true }
        // Once the pending work has run, the head must be the default my_ic_head resource and not
        // the first contact's picture.
        assertEquals(R.mipmap.my_ic_head, holder.getView<ImageView>(R.id.item_chat_iv_head).drawable?.let { shadowOf(it).createdFromResId })
    }

    @Test
    fun aPictureMessageIsSavedInTheTemporaryFolder() {
        val pic = byteArrayOf(7, 8, 9)
        // A picture message goes through ClientPBHandler alone, with no socket involved.
        EmbeddedChannel(ClientPBHandler()).writeInbound(GTP.GT.newBuilder().setType(2).setPhone("13850000005")
            .setMsg(GTP.MSG.newBuilder().setType(2).setPic(ByteString.copyFrom(pic))).build())
        // The saved file is found by its .png name and its exact bytes among everything in the
        // temporary folder.
        val saved = File(System.getProperty("java.io.tmpdir")).listFiles()!!.filter { it.name.endsWith(".png") && it.readBytes().contentEquals(pic) }
        // Deleting before the assertion leaves no file behind even when the count is wrong.
        saved.forEach { it.delete() }
        assertEquals(1, saved.size)
    }
}

/** The chat connection's string and date helpers. */
class NettyHelpersTest {
    @Test
    fun helpers() {
        // camelCase becomes snake_case: userNameStr gives user_name_str and Id gives _id; null
        // gives an empty string.
        assertEquals(listOf("user_name_str", "_id", ""), listOf(StrUtil.parseProp("userNameStr"), StrUtil.parseProp("Id"),
            StrUtil.parseProp(null)))
        // The parts are sorted, the repeated a is dropped and the rest are joined with
        // underscores, so c, b, a, 1003, a gives 1003_a_b_c; no parts gives "".
        assertEquals(listOf("1003_a_b_c", ""), listOf(StrUtil.orderStrs("c", "b", "a", "1003", "a"), StrUtil.orderStrs()))
        // uuid(n) gives n lowercase hex digits, while 0 gives a full 32 characters.
        assertTrue(StrUtil.uuid(8).matches(Regex("[0-9a-f]{8}")))
        assertEquals(32, StrUtil.uuid(0).length)

        val gt = { str: String -> GTP.GT.newBuilder().setType(2).setPhone("138").setMsg(GTP.MSG.newBuilder().setStr(str)).build() }
        // The protobuf text form comes back on one line, with each line break turned into a space.
        assertEquals("type: 2 phone: \"138\" msg {   str: \"短\" } ", StrUtil.toGTPString(gt("短")))
        val long = StrUtil.toGTPString(gt("a".repeat(300)))
        // The 300-character text is cut so that the whole string is 206 characters long and ends
        // with six dots after the last a.
        assertEquals(206, long.length)
        assertTrue(long.endsWith("a......"))

        val before = DateTool.now2Str(DateTool.DATE_DOUBLE)
        val exact = DateTool.now2Double(DateTool.DATE_DOUBLE, true)
        val after = DateTool.now2Str(DateTool.DATE_DOUBLE)
        // The exact value is read between two string reads, so it must equal one of them even if a
        // clock tick falls in between.
        assertTrue(exact == before.toDouble() || exact == after.toDouble())
        // The number form has fourteen digits.
        assertTrue(DateTool.now2Str(DateTool.DATETIME_NUMBER).matches(Regex("\\d{14}")))
        for (main in listOf(null, false)) {
            // For both null and false as the second argument, the integer part of the value
            // contains no digit 2.
            assertFalse(DateTool.now2Double(DateTool.DATE_DOUBLE, main).toLong().toString().contains('2'))
        }
    }
}
