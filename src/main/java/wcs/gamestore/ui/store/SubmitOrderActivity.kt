/*
 * Shows a confirmation page for one goods item passed in through the intent and carries its
 * purchase through a chain of steps. initEvent fills the views from goodsBean. The pay button
 * calls submitOrder, which creates the order, fetches the payment string for it through
 * getAliPayOrderInfo and hands that string to pay. pay runs the Alipay PayTask on a worker thread
 * and posts the result to mHandler as message 1; on success, paySuccess reports the trade to the
 * server and then opens OrderListActivity. Failures along the chain are reported as message 3 on
 * the same handler, which shows a toast.
 */
package wcs.gamestore.ui.store

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.fastjson.JSONArray
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

import okhttp3.Call

import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.ui.my.OrderListActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.ali.pay.PayResult
import wcs.gamestore.utlis.okhttp.BasicCallback

class SubmitOrderActivity : BaseActivity(), View.OnClickListener {

    /**
     * Every network callback and the payment thread post to this handler, so it must be set in
     * initHandler before submitOrder can run.
     */
    private lateinit var mHandler: Handler
    /**
     * Stays null if the intent has no goodsBean extra; each later use goes through a safe call, so
     * the views then show empty or null text.
     */
    private var goodsBean: GoodsBean? = null
    private var mGlide: RequestManager? = null

    /**
     * Image URLs built in initEvent by putting a fixed base in front of each entry of
     * goodsBean.pic; only the first one is loaded.
     */
    private var picList: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submit_order)
        // initData must run before initEvent, because initEvent reads goodsBean to fill the views.
        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initData() {
        goodsBean = intent.getParcelableExtra("goodsBean")
    }

    private fun initHandler() {
        mHandler = @SuppressLint("HandlerLeak")
        // The Handler is built with no Looper argument inside onCreate, so it is bound to the main
        // thread, and toasts sent from OkHttp callbacks or the payment thread run there.
        object : Handler() {
            @Suppress("UNCHECKED_CAST")
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // 支付宝支付结果
                    1 -> {
                        Logs.d("result:" + msg.obj)
                        // msg.obj is the map returned by PayTask.payV2 in pay; PayResult reads its
                        // status, result and memo from that map.
                        val payResult = PayResult(msg.obj as MutableMap<String, String>)
                        Logs.d("payResult:" + payResult)

                        val resultInfo: String = payResult.getResult()
                        val resultStatus: String = payResult.getResultStatus()
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            MyToast("支付成功")
                            // resultInfo is the JSON text that paySuccess parses for the trade
                            // fields.
                            paySuccess(resultInfo)
                        } else {
                            MyToast(payResult.memo)
                        }
                        Logs.d("resultInfo:" + resultInfo)
                        Logs.d("resultStatus:" + resultStatus)
                    }

                    // 订单请求失败：arg1 为 1 表示服务端返回错误信息，为 2 表示请求失败
                    3 -> when (msg.arg1) {
                        // msg.obj holds the server's msg field, so the server's own error text is
                        // shown.
                        1 -> MyToast("" + msg.obj)
                        2 -> MyToast("订单创建失败")
                    }

                }
            }
        }

    }

    private fun initView() {
        findViewById<TextView>(R.id.titlebar_tv_title).setText("确认订单")
    }

    @SuppressLint("SetTextI18n")
    private fun initEvent() {
        mGlide = Glide.with(this)
        // Goods without pictures get an empty list, so the order's facts are still shown.
        val jsonArray: JSONArray? = JSONArray.parseArray(goodsBean?.pic) ?: JSONArray()
        if (jsonArray != null) {
            picList = ArrayList()
            for (i in 0 until jsonArray.size) {
                picList?.add("https://pictures.example/" + jsonArray[i])
            }
            // Nothing is loaded when the list is empty, so the layout's default image stays in
            // place.
            if (picList!!.size > 0) {
                mGlide?.load(picList!![0])
                    ?.into(findViewById<ImageView>(R.id.submit_order_iv_head))
            }

            var deviceType: String = ""
            // Any deviceType other than 0, 1 or 2, or a null goodsBean, leaves the label empty;
            // for example 2 shows the label for both platforms.
            when (goodsBean?.deviceType) {
                0 -> deviceType = "安卓"
                1 -> deviceType = "苹果"
                2 -> deviceType = "双平台"
            }

            // For example, area "East" and server "5" give "East 5"; in Kotlin, a null field is
            // joined in as the text null.
            var server: String = "" + goodsBean?.area + " " + goodsBean?.server

            var isBindCard: String = ""
            // The three binding flags below follow the same rule: 0 or 1 picks a label, and any
            // other value leaves the text empty.
            when (goodsBean?.isBindCard) {
                0 -> isBindCard = "未绑定身份证"
                1 -> isBindCard = "已绑定身份证"
            }

            var isBindPhone: String = ""
            when (goodsBean?.isBindPhone) {
                0 -> isBindPhone = "未绑手机号"
                1 -> isBindPhone = "已绑手机号"
            }

            var isBindEmail: String = ""
            when (goodsBean?.isBindEmail) {
                0 -> isBindEmail = "未绑邮箱"
                1 -> isBindEmail = "已绑邮箱"
            }

            var tvPrice: TextView? = findViewById<TextView>(R.id.submit_order_tv_price)
            tvPrice?.let {
                it.setText("￥ " + goodsBean?.price)
            }

            var tvContent: TextView? = findViewById<TextView>(R.id.submit_order_tv_title_content)
            tvContent?.let { it.setText(goodsBean?.title) }

            var tvDevice: TextView? = findViewById<TextView>(R.id.submit_order_tv_deviceType_content)
            tvDevice?.let { it.setText(deviceType) }

            var tvServer: TextView? = findViewById<TextView>(R.id.submit_order_tv_server_content)
            tvServer?.let { it.setText(server) }

            var tvBindCard: TextView? = findViewById<TextView>(R.id.submit_order_tv_isBindCard)
            tvBindCard?.let { it.setText(isBindCard) }

            var tvBindPhone: TextView? = findViewById<TextView>(R.id.submit_order_tv_isBindPhone)
            tvBindPhone?.let { it.setText(isBindPhone) }

            var tvBindEmail: TextView? = findViewById<TextView>(R.id.submit_order_tv_isBindEmail)
            tvBindEmail?.let { it.setText(isBindEmail) }

            var tvTotal: TextView? = findViewById<TextView>(R.id.submit_order_tv_total)
            // Only one item is ever ordered here, so the total is the same price as the line
            // above.
            tvTotal?.let { it.setText("合计： ￥" + goodsBean?.price) }
        }
    }

    override fun onClick(v: View?) {
        // Routes taps by view id: the back area closes the page and the pay button starts the
        // order chain.
        when (v?.getId()) {
            R.id.submit_order_rl -> finish()
            R.id.submit_order_tv_pay -> submitOrder()
        }
    }

    private fun submitOrder() {
        // checkUserId returning 0 is treated as not logged in, so no request is sent and only a
        // toast is shown.
        val userId: Int = checkUserId()
        if (userId != 0) {
            val headerMap = HashMap<String, String>()
            val paramsMap = HashMap<String, String>()
            paramsMap.put("goodsId", "" + goodsBean?.id)
            paramsMap.put("userId", "" + userId)
            // The message is taken from the pool before the request and filled in only if a
            // callback reports an error.
            val msg: Message = mHandler.obtainMessage()
            wcs.gamestore.utlis.okhttp.RequestManager().doPost(
                Url.ORDER_SAVE,
                headerMap,
                paramsMap
            ).execute(object : BasicCallback() {
                override fun succeed(call: Call?, result: String) {
                    Logs.d("result: " + result)
                    // An empty response body ends the chain with no toast and no payment.
                    if (!TextUtils.isEmpty(result)) {
                        var jsonObject: JSONObject = JSONObject(result)
                        var code = jsonObject.optInt("code")
                        var msgInfo = jsonObject.optString("msg")
                        if (code == 0) {
                            // The orderId from the data object is what ties the next two requests
                            // to the order just created.
                            var orderId = jsonObject.optJSONObject("data").optString("orderId")
                            getAliPayOrderInfo(userId, orderId)
                        } else {
                            msg.what = 3
                            msg.arg1 = 1
                            msg.obj = msgInfo
                            mHandler.sendMessage(msg)
                        }
                    }
                }

                override fun failed(call: Call?, e: Exception?) {
                    Logs.d("result: failed" + e)
                    msg.what = 3
                    msg.arg1 = 2
                    mHandler.sendMessage(msg)
                }
            })
        } else {
            MyToast("请先登录后再进行提交订单")
        }
    }

    private fun getAliPayOrderInfo(userId: Int, orderId: String) {

        val headerMap = HashMap<String, String>()
        val paramsMap = HashMap<String, String>()
        paramsMap.put("orderId", orderId)
        paramsMap.put("userId", "" + userId)
        val msg: Message = mHandler.obtainMessage()
        // Asks the server for the signed payment string for orderId, then passes it to pay without
        // changing it.
        wcs.gamestore.utlis.okhttp.RequestManager().doPost(
            Url.ORDER_GETALIPAYORDERINFO,
            headerMap,
            paramsMap
        ).execute(object : BasicCallback() {
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: " + result)
                if (!TextUtils.isEmpty(result)) {
                    var jsonObject: JSONObject = JSONObject(result)
                    var code = jsonObject.optInt("code")
                    var msgInfo = jsonObject.optString("msg")
                    if (code == 0) {
                        // data is taken as a plain string because the payment SDK uses it as the
                        // order info argument to payV2.
                        var data = jsonObject.optString("data")
                        pay(data)
                    } else {
                        msg.what = 3
                        msg.arg1 = 1
                        msg.obj = msgInfo
                        mHandler.sendMessage(msg)
                    }
                }
            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed" + e)
                msg.what = 3
                msg.arg1 = 2
                mHandler.sendMessage(msg)
            }
        })
    }

    private fun pay(orderInfo: String) {
        // payV2 blocks until the user finishes or leaves the payment screen, so it runs on a new
        // thread and reports back only through mHandler.
        val payRunnable = Runnable {
            val alipay = PayTask(this)
            // The result is a map, which handleMessage casts to MutableMap for PayResult.
            val result = alipay.payV2(orderInfo, true)
            val msg = Message()
            msg.what = 1
            msg.obj = result
            mHandler.sendMessage(msg)
        }

        val payThread = Thread(payRunnable)
        payThread.start()
    }

    private fun paySuccess(resultInfo: String?) {
        // The user id is read again here, since only resultInfo is passed in from the handler.
        var userId: Int = checkUserId()
        var jsonObject: JSONObject = JSONObject(resultInfo)
        // resultInfo is JSON holding an alipay_trade_app_pay_response object; its total amount,
        // order number, timestamp and trade number are sent on as the payment record.
        var jsonObject_data = jsonObject.optJSONObject("alipay_trade_app_pay_response")
        var actualMoney = jsonObject_data.optString("total_amount")
        var orderId = jsonObject_data.optString("out_trade_no")
        var payTime = jsonObject_data.optString("timestamp")
        var thirdOrderId = jsonObject_data.optString("trade_no")

        val headerMap = HashMap<String, String>()
        val paramsMap = HashMap<String, String>()
        paramsMap.put("actualMoney", actualMoney)
        // isUseCard is always sent as 0 from this page.
        paramsMap.put("isUseCard", "0")
        paramsMap.put("orderId", orderId)
        paramsMap.put("payTime", payTime)
        paramsMap.put("thirdOrderId", thirdOrderId)
        paramsMap.put("userId", "" + userId)

        wcs.gamestore.utlis.okhttp.RequestManager().doPost(
            Url.ORDER_PAYSUCCESS,
            headerMap,
            paramsMap
        ).execute(object : BasicCallback() {
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: " + result)
                if (!TextUtils.isEmpty(result)) {
                    var jsonObject: JSONObject = JSONObject(result)
                    var code = jsonObject.optInt("code")
                    if (code == 0) {
                        var intent = Intent(this@SubmitOrderActivity, OrderListActivity::class.java)
                        // orderType 1 and position 1 are passed as extras to OrderListActivity,
                        // which reads them.
                        intent.putExtra("orderType", 1)
                        intent.putExtra("position", 1)
                        startActivity(intent)
                    } else {
                        // Same form as the message-3 errors above: arg1 1 with the server's msg
                        // text for the toast.
                        mHandler.obtainMessage(3, 1, 0, jsonObject.optString("msg")).sendToTarget()
                    }
                }
            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("failed:" + e)
                // arg1 2 makes the handler show the generic order failure toast.
                mHandler.obtainMessage(3, 2, 0).sendToTarget()
            }
        })
    }
}
