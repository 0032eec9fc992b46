/*
 * Shows a chat between the logged-in user and one of two peers about a single goods item and
 * order, above a goods card whose two buttons run order actions. onCreate copies the intent extras
 * into fields, builds a main-thread Handler, sets up the list, and then starts three things: a
 * goods detail request, a history load for the first peer, and a socket heartbeat. HTTP callbacks
 * and the socket listener do not update views themselves. They post Messages to mHandler with a
 * code: 0 for history, 1 for an own sent message, 2 for toast text, 3 for an incoming message and
 * 201 for the goods card. userPhone holds the selected peer, and tab clicks change it through
 * chatRecord. The order buttons act on whatever label the tabs or the goods card last gave them.
 */
package wcs.gamestore.ui.chat

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.xu.tt.dto.GTP
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.activity_chat_details.*
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject
import wcs.gamestore.R
import wcs.gamestore.model.ExtraInfoBean
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.model.MessageBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.ui.store.RecommDetailsActivity
import wcs.gamestore.utlis.DeviceUtil
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.netty.ClientPB
import wcs.gamestore.utlis.netty.ClientPBHandler
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

/**
 * onClick dispatches on view id to handle navigation, clearing the input, sending, switching
 * between the two peer tabs, and the order action buttons.
 */
class ChatDetailsActivity : BaseActivity(), View.OnClickListener {
    /**
     * Copied from the "goodsId" extra and sent as a query parameter by goodsDetail.
     */
    private var goodsId: String = ""
    /**
     * Copied from the "orderId" extra and passed to every order action request.
     */
    private var orderId: String = ""
    /**
     * Stays null until a goodsDetail answer with code 0 arrives; handler case 201 and the goods
     * item click both dereference it.
     */
    private var goodsBean: GoodsBean? = null
    private var chatMsgListAdapter: ChatMsgListAdapter? = null
    /**
     * The peer whose conversation is shown. It is seeded from the "userPhone" extra, but
     * initEvent's first chatRecord call replaces it with user1Phone. Sends go to it, and handler
     * case 0 compares history answers against it.
     */
    private var userPhone: String= ""
    /**
     * Set together with userPhone by chatRecord.
     */
    private var userTittle: String = ""
    /**
     * The two peers shown on the tabs. Their titles are compared with "买家", "卖家" and "客服" to
     * choose the order button labels.
     */
    private var user1Phone: String = ""
    private var user1Tittle: String = ""
    private var user2Phone: String = ""
    private var user2Tittle: String = ""
    /**
     * Replaced by the records list of each accepted history answer; cases 1 and 3 use its size as
     * the scroll target.
     */
    private var messageList: ArrayList<MessageBean>?= null
    /**
     * Must be created before initEvent starts any request or listener, because every callback
     * posts to it.
     */
    lateinit var mHandler : Handler

    /**
     * The order of these calls matters. initData fills the fields that initView shows as tab
     * titles, and initHandler must run before initEvent starts callbacks that use mHandler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_details)
        initData()
        initHandler()
        initView()
        initEvent()
    }

    /**
     * Copies all peer and order data out of the starting intent, so later code reads fields and
     * never the intent itself.
     */
    private fun initData(){
        userPhone = intent.getStringExtra("userPhone")
        user1Phone = intent.getStringExtra("user1Phone")
        user1Tittle = intent.getStringExtra("user1Tittle")
        user2Phone = intent.getStringExtra("user2Phone")
        user2Tittle = intent.getStringExtra("user2Tittle")
        goodsId = intent.getStringExtra("goodsId")
        orderId = intent.getStringExtra("orderId")
        Logs.d("userPhone:"+userPhone)
    }

    /**
     * The no-argument Handler binds to the looper of the calling thread, which is the main thread
     * here because onCreate runs it. Every view update from background work therefore happens on
     * the main thread.
     */
    private fun initHandler() {
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // The answer brings its peer and its own list; an answer for a peer whose tab
                        // is no longer selected is dropped, so two peers' histories are never mixed.
                        val (phone, records) = msg.obj as Pair<*, *>
                        if (phone != userPhone) return
                        messageList = records as ArrayList<MessageBean>
                        Logs.d("storeList.size:" + messageList!!.size)
                        chatMsgListAdapter = ChatMsgListAdapter(messageList!!)
                        chat_details_msgbox?.adapter = chatMsgListAdapter
                        chat_details_msgbox?.smoothScrollToPosition(messageList!!.size)
                    }
                    // Posted by the send worker after ClientPB.sendMSG returns, so the input is
                    // cleared only once the send call has finished. The own message is then
                    // appended below the current history.
                    1 -> {
                        main_send_edit_message?.setText("")
                        val messageBean = msg.obj as MessageBean
                        Logs.d("messageBean:" + messageBean)
                        chatMsgListAdapter?.addData(messageBean)
                        chat_details_msgbox?.smoothScrollToPosition(messageList!!.size)
                    }
                    // Shows the text posted by the order actions. The "" + concatenation turns a
                    // null obj into the text "null" rather than throwing.
                    2 -> {
                        MyToast("" + msg.obj)
                    }
                    // An incoming socket message. It is appended to the list currently shown and,
                    // unlike case 1, leaves the input box alone.
                    3 -> {
                        val messageBean = msg.obj as MessageBean
                        chatMsgListAdapter?.addData(messageBean)
                        chat_details_msgbox?.smoothScrollToPosition(messageList!!.size)
                        Logs.d("添加条目成功")
                    }
                    // A goods card that arrives after the screen is closed is not drawn.
                    201 -> if (!isDestroyed) {
                        // pic holds a JSON array of image paths. Only the first one is loaded,
                        // added to a fixed base address and drawn with a 20 px corner radius by
                        // Glide's RoundedCorners. An empty string or an empty array leaves the
                        // image view as it is.
                        if (!TextUtils.isEmpty(goodsBean!!.pic)) {
                            val jsonArray = JSONArray(goodsBean!!.pic)
                            if (jsonArray.length() > 0) {
                                val url = jsonArray.get(0)
                                Glide.with(this@ChatDetailsActivity)
                                    .load("https://images.example/" + url)
                                    .apply(
                                        RequestOptions.bitmapTransform(
                                            RoundedCorners(
                                                20
                                            )
                                        )
                                    )
                                    .into(item_store_hot_recommend_img)
                            }
                        }
                        item_store_hot_recommend_name?.setText(goodsBean!!.title)
                        // The "" + concatenation turns a null value into "null" rather than
                        // throwing.
                        item_store_hot_recommend_address?.setText("" + goodsBean!!.server)
                        // Price 150, for example, is shown as "¥ 150".
                        item_store_hot_recommend_price?.setText("¥ " + goodsBean!!.price)
                        // A "买家"/"卖家" title pair gets "取消订单" and "确认收货". When user1 is "客服", only
                        // the pay button gets "申请换绑" and the second tab stops taking clicks. Any
                        // other pair keeps the layout's default labels, which match no branch in
                        // onClick's order dispatch.
                        if ("买家" == user1Tittle && "卖家" == user2Tittle) {
                            item_store_hot_recommend_closeOrder?.setText("取消订单")
                            item_store_hot_recommend_pay?.setText("确认收货")
                        }else if ("客服" == user1Tittle ){
                            item_store_hot_recommend_pay?.setText("申请换绑")
                            chat_details_tv_client?.isClickable = false
                        }
                    }
                }
            }

        }
    }

    /**
     * Sets up a vertical list for the messages and labels the two tabs with the peers' titles.
     */
    private fun initView(){
        val manager = LinearLayoutManager(this@ChatDetailsActivity)
        manager.orientation = RecyclerView.VERTICAL
        chat_details_msgbox?.layoutManager = manager
        chat_details_tv_service.text = user1Tittle
        chat_details_tv_client.text = user2Tittle

    }

    /**
     * The goods request and the first peer's history load both run asynchronously, so the card and
     * the list fill in whenever their answers arrive.
     */
    private fun initEvent() {
        goodsDetail()
        chatRecord(user1Phone, user1Tittle)
        // The handler replaces this list as soon as the history answer for user1Phone arrives.
        messageList = ArrayList()
        // The listener converts each pushed message into a MessageBean with an empty sendTime,
        // keeping the server's msgType as wordType, and posts it as what 3.
        val clientPbHandler = ClientPBHandler()
        clientPbHandler.setChatMsgListener(object : ClientPBHandler.ChatMsgListener {
            override fun msg(phone: String, msgType: Int, msgStr: String) {
                Logs.d("phone:" + phone + " msgType:" + msgType + " msgStr:" + msgStr)
                val messageBean = MessageBean()
                messageBean.senderPhone = phone
                messageBean.wordType = msgType
                messageBean.sendTime = ""
                messageBean.word = msgStr
                val message = mHandler.obtainMessage()
                message.what = 3
                message.obj = messageBean
                mHandler.sendMessage(message)
            }
        })
        // A heartbeat tells the chat server which phone this connection is for, so that messages
        // to it arrive before this user sends one. Off the main thread, as the send button does.
        val myPhone: String = getMyPhone()
        Thread(Runnable {
            // A GT of type 1 carries a heartbeat, while the send button uses type 2 with a MSG.
            // Only the type and the payload differ.
            val heart: GTP.HEART = GTP.HEART.newBuilder().setPing("ping").build()
            ClientPB.sendMSG(GTP.GT.newBuilder().setType(1).setPhone(myPhone).setHeart(heart).build())
        }).start()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.item_buy_order_cl -> {
                val intent = Intent(this, RecommDetailsActivity::class.java)
                setIntent(intent)
                // setIntent replaces this activity's own intent, so getIntent() here and
                // afterwards returns the RecommDetailsActivity intent. initData has already copied
                // the original extras into fields.
                // goodsBean is set only after goodsDetail succeeds; until then this click throws.
                getIntent().putExtra("goodsId",goodsBean!!.id)
                startActivity(getIntent())
            }
            R.id.left_return -> {
                finish()
            }
            R.id.main_send_edit_message_delete -> {
                // Setting the text to null clears the input box.
                main_send_edit_message.setText(null)
            }
            R.id.main_send -> {
                // A click that comes too soon after the previous one is ignored, so a double tap
                // does not send the message twice.
                if (DeviceUtil.isClickTooFast()) {
                    return
                }

                // The phone and the text are read here on the main thread and captured by the
                // worker. The message sent is the input as it was at the moment of the click.
                val myPhone: String = getMyPhone()
                val editMessage: String = main_send_edit_message.getText().toString()
                // TextUtils.isEmpty checks only for null or zero length, so a message made only of
                // spaces is still sent.
                if (TextUtils.isEmpty(editMessage)) {
                    MyToast("发送消息不能为空")
                    return
                }
                /**
                 * 创建并发线程
                 */
                val runnable: Runnable = object : Runnable {
                    // Runs on a new thread for each send. It builds an inner MSG of type 1
                    // addressed to the selected peer and wraps it in an outer GT of type 2 that
                    // names the sender.
                    override fun run() {
                        val msg: GTP.MSG = GTP.MSG.newBuilder()
                            .setType(1)
                            .setSendTo(userPhone)
                            .setStr(editMessage)
                            .build()
                        //表层协议
                        val gt: GTP.GT = GTP.GT.newBuilder()
                            .setType(2)
                            .setPhone(myPhone)
                            .setMsg(msg)
                            .build()
                        ClientPB.sendMSG(gt)
                        Logs.d(myPhone + "  send: " + editMessage)
                        // The timestamp comes from the local clock in "yyyy-MM-dd HH:mm:ss" form;
                        // it is not taken from the server.
                        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis())
                        val messageBean = MessageBean()
                        messageBean.word = editMessage
                        // Value 2 is the same one chatRecord assigns to records not sent by the
                        // peer, so the message just sent looks like the user's own lines in the
                        // loaded history.
                        messageBean.wordType = 2
                        messageBean.sendTime = time
                        messageBean.senderPhone = myPhone
                        // The view update is left to the handler on the main thread; this runnable
                        // runs on its own thread.
                        val message = mHandler.obtainMessage()
                        message.what = 1
                        message.obj = messageBean
                        mHandler.sendMessage(message)
                    }
                }
                Thread(runnable).start()
            }
            // Highlights the first tab, dims the second, gives the buttons the same labels as the
            // goods card, and reloads the first peer's history.
            R.id.chat_details_tv_service ->{
                chat_details_tv_service.setTextColor(resources.getColor(R.color.white))
                chat_details_tv_service.setBackgroundResource(R.drawable.switch_track_on1)
                chat_details_tv_client.setTextColor(resources.getColor(R.color.black))
                chat_details_tv_client.background = null
                if ("买家" == user1Tittle && "卖家" == user2Tittle) {
                    item_store_hot_recommend_closeOrder.setText("取消订单")
                    item_store_hot_recommend_pay.setText("确认收货")
                }else if ("客服" == user1Tittle ){
                    item_store_hot_recommend_pay.setText("申请换绑")
                }
                chatRecord(user1Phone, user1Tittle)
            }
            // For the buyer/seller pair this tab switches the buttons to "驳回退款" and "确认退款". For a
            // "客服" user1 the pay label becomes "", which matches no branch below, so that button
            // then does nothing.
            R.id.chat_details_tv_client ->{
                chat_details_tv_service.setTextColor(resources.getColor(R.color.black))
                chat_details_tv_service.background = null
                chat_details_tv_client.setTextColor(resources.getColor(R.color.white))
                chat_details_tv_client.setBackgroundResource(R.drawable.switch_track_off1)
                if ("买家" == user1Tittle && "卖家" == user2Tittle) {
                    item_store_hot_recommend_closeOrder.setText("驳回退款")
                    item_store_hot_recommend_pay.setText("确认退款")
                }else if ("客服" == user1Tittle ){
                    item_store_hot_recommend_pay.setText("")
                }
                // Also makes user2Phone the target of later sends, because chatRecord rewrites
                // userPhone.
                chatRecord(user2Phone, user2Tittle)
            }
            R.id.item_store_hot_recommend_closeOrder ->{
                Logs.d("orderId:"+orderId)
                // Dispatches on the button's current label, not on a stored state. Any label other
                // than the two below does nothing.
                when (item_store_hot_recommend_closeOrder.text.toString()) {
                    "取消订单" -> {
                        Logs.d("取消订单")
                        cancelOrder(orderId)
                    }
                    "驳回退款" -> {
                        Logs.d("驳回退款")
                        buyerRefundRefused(orderId)
                    }
                }

            }
            R.id.item_store_hot_recommend_pay ->{
                Logs.d("orderId:"+orderId)
                // Dispatches on the current label in the same way. "申请换绑" only appears when user1
                // is "客服", and the other two only for the buyer/seller pair.
                when (item_store_hot_recommend_pay.text.toString()) {
                    "申请换绑" -> {
                        Logs.d("申请换绑")
                        buyerChangebindApply(orderId)
                    }
                    "确认收货" -> {
                        Logs.d("确认收货")
                        orderReceive(orderId)
                    }
                    "确认退款" -> {
                        Logs.d("确认退款")
                        orderRefund(orderId)
                    }
                }
            }
        }
    }

    /**
     * Switches the selected peer and asks the server for the history between the logged-in user
     * and that peer.
     */
    private fun chatRecord(phone: String, userTitle: String) {
        userPhone = phone
        userTittle = userTitle
        // Each load starts a fresh list. The callback below fills a list of its own, which the
        // handler shows only while this peer's tab is still selected.
        messageList = ArrayList()
        val headerMap: MutableMap<String, String> = HashMap()
        val params: MutableMap<String, String> = HashMap()
        params["from"] = getMyPhone()
        // Both phones travel as query parameters: from is the logged-in user, to is the peer whose
        // history is loaded.
        params["to"] = phone

        val manager = RequestManager()
        manager.doGet(Url.CHAT_RECORD, headerMap, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call, result: String) {
                    Logs.d("result: " + result)
                    // An empty body, a code other than 0, or a failure leaves the list on screen
                    // unchanged; failures are only logged.
                    if (TextUtils.isEmpty(result)) {
                        return
                    }
                    val `object` = JSONObject(result)
                    val code = `object`.optInt("code")
                    if (code == 0) {
                        val data = `object`.optJSONObject("data")
                        val array = data.optJSONArray("record")
                        val length = array.length()
                        val records = ArrayList<MessageBean>()
                        // Builds a new list from the records in the order the server sent them.
                        for (i in 0 until length) {
                            val jsonObject = array.getJSONObject(i)
                            jsonObject.optInt("wordType")
                            val senderPhone = jsonObject.optString("senderPhone")
                            val sendTime = jsonObject.optString("sendTime")
                            val word = jsonObject.optString("word")
                            val messageBean = MessageBean()
                            // wordType comes from comparing the sender with the requested peer,
                            // not from the record. With peer "A", a record from "A" gets 1 and any
                            // other record gets 2, the value used for the user's own messages.
                            if (phone == senderPhone) {
                                messageBean.wordType = 1
                            }else{
                                messageBean.wordType = 2
                            }
                            messageBean.senderPhone = senderPhone
                            messageBean.sendTime = sendTime
                            messageBean.word = word
                            records.add(messageBean)
                        }
                        val message = mHandler.obtainMessage()
                        message.what = 0
                        // The peer phone travels with the records so the handler can drop an
                        // answer that arrives after the user has switched tabs.
                        message.obj = Pair(phone, records)
                        mHandler.sendMessage(message)
                    }
                }

                override fun failed(call: Call, e: Exception) {
                    Logs.d("result: failed" + e)

                }

            })
    }
    /**
     * Fetches the goods shown in the card. When checkUserId returns 0 no request is made,
     * goodsBean stays null and the card keeps its layout defaults.
     */
    private fun goodsDetail() {
        val userId = checkUserId()
        if (userId == 0) {
            return
        }
        val headerMap: MutableMap<String, String> = HashMap()
        val params: MutableMap<String, String> = HashMap()
        // Both ids travel as query parameters; the header map stays empty.
        params["goodsId"] = "" + goodsId
        params["userId"] = "" + userId
        Logs.d("goodsId:"+goodsId)
        Logs.d("userId:"+userId)
        val manager = RequestManager()
        manager.doGet(Url.GOODS_DETAIL, headerMap, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call, result: String) {
                    if (TextUtils.isEmpty(result)) {
                        return
                    }
                    val `object` = JSONObject(result)
                    val code = `object`.optInt("code")
                    if (code == 0) {
                        val data = `object`.optJSONObject("data")
                        // optInt and optString give 0 and "" for missing keys, so a sparse answer
                        // still builds a GoodsBean.
                        val id = data.optInt("id")
                        val isMark = data.optInt("isMark")
                        val deviceType = data.optInt("deviceType")
                        val gameType = data.optInt("gameType")
                        val dealType = data.optInt("dealType")
                        val accountType = data.optInt("accountType")
                        val saleType = data.optInt("saleType")
                        val area = data.optString("area")
                        val server = data.optString("server")
                        val title = data.optString("title")
                        val price = data.optInt("price")
                        val pic = data.optString("pic")
                        // extraInfo is itself a JSON string, parsed separately below with fastjson
                        // into ExtraInfoBean.
                        val extraInfo = data.optString("extraInfo")
                        var accountRemark = ""
                        var equipmentRemark = ""
                        var petRemark = ""
                        var level = ""
                        var personScore = ""
                        var gameCurrency = ""
                        var godBeast = ""
                        var profession = ""
                        var united = ""
                        // Fields are read in order; the first missing one and all after it stay empty
                        try {
                            // An empty or malformed extraInfo makes parsing or the first read
                            // fail, and all nine remarks then stay "".
                            val extraInfoBean: ExtraInfoBean = JSON.parseObject(extraInfo, ExtraInfoBean::class.java)
                            accountRemark = extraInfoBean.accountRemark
                            equipmentRemark = extraInfoBean.equipmentRemark
                            petRemark = extraInfoBean.petRemark
                            level = extraInfoBean.level
                            personScore = extraInfoBean.personScore
                            gameCurrency = extraInfoBean.gameCurrency
                            godBeast = extraInfoBean.godBeast
                            profession = extraInfoBean.profession
                            united = extraInfoBean.united
                        } catch (throwable: Throwable) {
                        }
                        val isBindCard = data.optInt("isBindCard")
                        val isBindPhone = data.optInt("isBindPhone")
                        val isBindEmail = data.optInt("isBindEmail")
                        val account = data.optString("account")
                        val pwd = data.optString("pwd")
                        val notePhone = data.optString("notePhone")
                        // goodsBean is assigned inside the callback and read only after the
                        // handler receives 201, so the card never sees a half-built value.
                        goodsBean = GoodsBean(id, isMark, deviceType, gameType, dealType, accountType, saleType, area, server,
                            title, price, pic, accountRemark, equipmentRemark, petRemark, level, personScore, gameCurrency,
                            godBeast, profession, united, isBindCard, isBindPhone, isBindEmail, account, pwd, notePhone
                        )
                        mHandler.sendEmptyMessage(201)
                    }
                }

                override fun failed(call: Call, e: Exception) {
                    Logs.d("result: failed" + e)
                }

            })
    }

    //取消订单
    private fun cancelOrder(orderId: String){
        // Posts the order id and the user id. Whatever code the server returns, its msg is toasted
        // through what 2, and a failed request toasts "操作失败". An empty body shows nothing.
        val headerMap: MutableMap<String, String> = HashMap()
        val params: MutableMap<String, String> = HashMap()
        params["orderId"] = orderId
        params["userId"] = "" + checkUserId()
        val manager = RequestManager()
        // The Message is obtained before the request, and each of the two callbacks sends it at
        // most once.
        val message = mHandler.obtainMessage()
        manager.doPost(Url.ORDER_CANCEL, headerMap, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call, result: String) {
                    Logs.d("result: " + result)
                    if (TextUtils.isEmpty(result)) {
                        return
                    }
                    val `object` = JSONObject(result)
                    `object`.optInt("code")
                    val msg = `object`.optString("msg")
                    message.what = 2
                    message.obj = msg
                    mHandler.sendMessage(message)
                }

                override fun failed(call: Call, e: Exception) {
                    Logs.d("failed:" + e)
                    message.what = 2
                    message.obj = "操作失败"
                    mHandler.sendMessage(message)
                }

            })
    }
    //买家申请换绑
   private fun buyerChangebindApply(orderId: String){
        // Same request and response handling as cancelOrder, sent to ORDER_BUYERCHANGEBINDAPPLY.
        // Only the "申请换绑" label reaches it.
        val headerMap: MutableMap<String, String> = HashMap()
        val params: MutableMap<String, String> = HashMap()
        params["orderId"] = orderId
        params["userId"] = "" + checkUserId()
        val manager = RequestManager()
        // Obtained up front and sent at most once, by whichever callback runs.
        val message = mHandler.obtainMessage()
        manager.doPost(Url.ORDER_BUYERCHANGEBINDAPPLY, headerMap, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call, result: String) {
                    Logs.d("result: " + result)
                    if (TextUtils.isEmpty(result)) {
                        return
                    }
                    val `object` = JSONObject(result)
                    `object`.optInt("code")
                    val msg = `object`.optString("msg")
                    message.what = 2
                    message.obj = msg
                    mHandler.sendMessage(message)
                }

                override fun failed(call: Call, e: Exception) {
                    Logs.d("failed:" + e)
                    message.what = 2
                    message.obj = "操作失败"
                    mHandler.sendMessage(message)
                }

            })
    }
    //确认收货
    private fun orderReceive(orderId: String){
        // Same request and response handling as cancelOrder, sent to ORDER_RECEIVE. Only the
        // "确认收货" label reaches it.
        val headerMap: MutableMap<String, String> = HashMap()
        val params: MutableMap<String, String> = HashMap()
        params["orderId"] = orderId
        params["userId"] = "" + checkUserId()
        val manager = RequestManager()
        // Obtained up front and sent at most once, by whichever callback runs.
        val message = mHandler.obtainMessage()
        manager.doPost(Url.ORDER_RECEIVE, headerMap, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call, result: String) {
                    Logs.d("result: " + result)
                    if (TextUtils.isEmpty(result)) {
                        return
                    }
                    val `object` = JSONObject(result)
                    `object`.optInt("code")
                    val msg = `object`.optString("msg")
                    message.what = 2
                    message.obj = msg
                    mHandler.sendMessage(message)
                }

                override fun failed(call: Call, e: Exception) {
                    Logs.d("failed:" + e)
                    message.what = 2
                    message.obj = "操作失败"
                    mHandler.sendMessage(message)
                }

            })
    }
    //买家退款拒绝
    private fun buyerRefundRefused(orderId: String){
        // Same request and response handling as cancelOrder, sent to ORDER_BUYERREFUNDREFUSED.
        // Only the "驳回退款" label reaches it.
        val headerMap: MutableMap<String, String> = HashMap()
        val params: MutableMap<String, String> = HashMap()
        params["orderId"] = orderId
        params["userId"] = "" + checkUserId()
        val manager = RequestManager()
        // Obtained up front and sent at most once, by whichever callback runs.
        val message = mHandler.obtainMessage()
        manager.doPost(Url.ORDER_BUYERREFUNDREFUSED, headerMap, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call, result: String) {
                    Logs.d("result: " + result)
                    if (TextUtils.isEmpty(result)) {
                        return
                    }
                    val `object` = JSONObject(result)
                    `object`.optInt("code")
                    val msg = `object`.optString("msg")
                    message.what = 2
                    message.obj = msg
                    mHandler.sendMessage(message)
                }

                override fun failed(call: Call, e: Exception) {
                    Logs.d("failed:" + e)
                    message.what = 2
                    message.obj = "操作失败"
                    mHandler.sendMessage(message)
                }

            })
    }
    //确认退款
    private fun orderRefund(orderId: String){
        // Posts the same two parameters to ORDER_REFUND. Unlike the other order actions, it
        // replaces the server's msg with fixed text when the answer succeeds.
        val headerMap: MutableMap<String, String> = HashMap()
        val params: MutableMap<String, String> = HashMap()
        params["orderId"] = orderId
        params["userId"] = "" + checkUserId()
        val manager = RequestManager()
        val message = mHandler.obtainMessage()
        manager.doPost(Url.ORDER_REFUND, headerMap, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call, result: String) {
                    Logs.d("result: " + result)
                    if (TextUtils.isEmpty(result)) {
                        return
                    }
                    val `object` = JSONObject(result)
                    // For example, code 0 toasts "退款成功", while code 1 with msg "x" toasts "x".
                    val code = `object`.optInt("code")
                    val msg = `object`.optString("msg")
                    message.what = 2
                    // A refund the server refused shows its msg instead.
                    message.obj = if (code == 0) "退款成功" else msg
                    mHandler.sendMessage(message)
                }

                override fun failed(call: Call, e: Exception) {
                    // A request that fails to complete toasts "操作失败", just like the other order
                    // actions.
                    Logs.d("failed:" + e)
                    message.what = 2
                    message.obj = "操作失败"
                    mHandler.sendMessage(message)
                }

            })
    }


}
