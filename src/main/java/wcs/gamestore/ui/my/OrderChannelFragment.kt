/*
 * Shows one page of the buyer's order list, filtered by a state number, and runs the actions that
 * each order's two buttons trigger. getOrderList fetches every order for the stored user and state
 * in one GET, builds OrderBean objects in the callback and posts them to mHandler, which attaches
 * a new adapter and wires its item, negative and positive clicks. clickEvent maps the order's
 * state and the button to one POST action, and each action reports back through the handler as a
 * toast and refetches the list when the server answers code 0. Payment fetches an Alipay order
 * string, runs PayTask on a worker thread, receives the result in the handler and, on success,
 * reports the payment to the server before refetching.
 */
package wcs.gamestore.ui.my

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import okhttp3.Call

import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.model.OrderBean
import wcs.gamestore.ui.sell.OrderStateAdapter
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.ali.pay.PayResult
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

class OrderChannelFragment() : Fragment() {
    // The system recreates a fragment with the empty constructor, so the state travels in the
    // arguments and the activity is the one it is attached to.
    constructor(orderState: Int) : this() {
        arguments = Bundle().apply { putInt("orderState", orderState) }
    }
    /**
     * Set in onAttach by casting the host context, so this fragment can only be attached to an
     * OrderListActivity; any other host throws ClassCastException there.
     */
    private lateinit var activity: OrderListActivity
    /**
     * Read from the arguments on every access rather than cached; requireArguments throws if the
     * fragment was built with the empty constructor and no arguments were set.
     */
    private val orderState get() = requireArguments().getInt("orderState")
    /**
     * 0 means no logged-in user: most actions compare against 0 and stop with a toast before
     * sending a request.
     */
    private var userId = 0
    /**
     * Created in onViewCreated on the main thread, so the Handler binds to that thread's looper
     * and every message posted from the callbacks is handled there.
     */
    private lateinit var mHandler: Handler
    /**
     * Replaced with a new instance on every successful list load; the old adapter and its
     * listeners are simply dropped.
     */
    var orderStateAdapter: OrderStateAdapter? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.order_fragment,container,false)
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as OrderListActivity
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Order matters: userId and mHandler must both exist before onResume calls getOrderList,
        // and onViewCreated runs before onResume.
        initData()
        initHandler()
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        val rv = this.view!!.findViewById<RecyclerView>(R.id.order_fm_rv)
        rv.layoutManager = layoutManager
    }

    // The pager resumes only the shown page, so each page loads its list when it is shown.
    override fun onResume() {
        super.onResume()
        getOrderList()
    }

    private fun initData() {
        // A missing key yields 0, which getOrderList and the actions treat as not logged in.
        userId = activity.sharedPreferences.getInt("userId", 0)
    }

    private fun initHandler() {
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // Message codes: 0 carries the fetched order list, 1 the raw Alipay result map, 2
                // a text to toast, and 3 a toast whose text depends on arg1.
                when (msg.what) {
                    0 -> {
                        val storeList = msg.obj as ArrayList<OrderBean>
                        Logs.d("storeList.size:" + storeList.size)
                        orderStateAdapter = OrderStateAdapter(activity, storeList)
                        // The view can be gone if the response arrives after the view was
                        // destroyed; the adapter is then built but not attached to anything.
                        val rv : RecyclerView? = view?.findViewById(R.id.order_fm_rv)
                        rv?.adapter = orderStateAdapter
                        orderStateAdapter!!.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener{
                            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                                // position indexes the same storeList that was given to the
                                // adapter, so a tapped row maps to its own OrderBean.
                                val orderBean = storeList[position]
                                val intent = Intent(activity, OrderDetailActivity::class.java)
                                intent.putExtra("goodsId", orderBean.goodsId)
                                intent.putExtra("orderId", orderBean.orderId)
                                startActivity(intent)
                            }
                        })

                        // The negative button becomes button 0 and the positive button becomes
                        // button 1 in clickEvent; what each one does depends on the order's state.
                        orderStateAdapter!!.setNegativeClickListener(object : OrderStateAdapter.NegativeClick{
                            override fun onClick(orderBean: OrderBean) {
                                clickEvent(0,orderBean)
                            }
                        })
                        orderStateAdapter!!.setPositiveClickListener(object : OrderStateAdapter.PositiveClick{
                            override fun onClick(orderBean: OrderBean) {
                                clickEvent(1,orderBean)
                            }
                        })

                    }
                    1 -> {
                        // The map returned by payV2 in pay, wrapped by PayResult to read its
                        // status, result and memo fields.
                        val payResult =
                            msg.obj as MutableMap<String, String>
                        val result =
                            PayResult(payResult)
                        Logs.d("payResult:$result")
                        val resultInfo = result.result // 判断resultStatus 为9000则代表支付成功
                        val resultStatus = result.resultStatus
                        if (TextUtils.equals(resultStatus, "9000")) {
                            activity.MyToast("支付成功")
                            // resultInfo is the JSON text that paySuccess parses for the trade
                            // fields it reports to the server.
                            paySuccess(resultInfo)
                        } else {
                            val memo = result.memo
                            // On any status other than 9000, the memo from the result is shown and
                            // nothing is sent to the server.
                            activity.MyToast(memo)
                        }
                        Logs.d("resultInfo:$resultInfo")
                        Logs.d("resultStatus:$resultStatus")
                    }
                    2 -> activity.MyToast("" + msg.obj)
                    // getAliPayOrderInfo sets arg1 to 1 together with the server's msg when code
                    // is not 0, and sets arg1 to 2 with no obj on network failure, which shows the
                    // fixed failure text instead.
                    3 -> activity.MyToast(if (msg.arg1 == 1) "" + msg.obj else "操作失败")
                }
            }
        }
    }

    private fun getOrderList() {
        if (userId == 0) {
            activity.MyToast("请先登录后再进行查询订单")
            return
        }
        // A fresh list on every call, so each load replaces the earlier rows instead of adding to
        // them.
        val storeList = ArrayList<OrderBean>()
        val header = HashMap<String, String>()
        val param = HashMap<String, String>()
        // Page 1 with length 10000 asks for the whole list in one response; this page does no
        // further paging.
        param["length"] = "10000"
        param["orderAsc"] = ""
        param["orderBy"] = ""
        param["page"] = "1"
        // The state from the arguments makes the server return only the orders of this page's
        // state.
        param["state"] = "$orderState"
        param["userId"] = "$userId"
        val manager = RequestManager()
        manager.doGet(Url.ORDER_PAGE, header, param).execute(object : BasicCallback() {
            override fun succeed(call: Call, result: String) {
                Logs.d("result: $result")
                // An empty body or a code other than 0 ends silently, and the list already shown
                // stays as it was.
                if (TextUtils.isEmpty(result)) return
                val jsonObject = JSONObject(result)
                if (jsonObject.optInt("code") == 0) {
                    val jsonArray = jsonObject.optJSONArray("data")
                    val length = jsonArray.length()
                    for (i in 0 until length) {
                        val innerObject = jsonArray.getJSONObject(i)
                        val id = innerObject.optString("id")
                        val orderId = innerObject.optString("orderId")
                        val state = innerObject.optInt("state")
                        val stateStr = innerObject.optString("stateStr")
                        val goodsId = innerObject.optInt("goodsId")
                        val goodsName = innerObject.optString("goodsName")
                        val buyerId = innerObject.optInt("buyerId")
                        val buyerName = innerObject.optString("buyerName")
                        val sellerId = innerObject.optInt("sellerId")
                        val sellerName = innerObject.optString("sellerName")
                        val totalMoney = innerObject.optInt("totalMoney")
                        val actualMoney = innerObject.optInt("actualMoney")
                        val fee = innerObject.optString("fee")
                        val isUseCard = innerObject.optInt("isUseCard")
                        // Fields of the nested goodsSimple object, including account and pwd, are
                        // flattened into the same OrderBean.
                        val goodsSimpleObj = innerObject.optJSONObject("goodsSimple")
                        val pic = goodsSimpleObj.optString("pic")
                        val title = goodsSimpleObj.optString("title")
                        val area = goodsSimpleObj.optString("area")
                        val server = goodsSimpleObj.optString("server")
                        val account = goodsSimpleObj.optString("account")
                        val pwd = goodsSimpleObj.optString("pwd")
                        val orderBean = OrderBean(
                            id, orderId, state, stateStr, goodsId,
                            goodsName, buyerId, buyerName, sellerId, sellerName,
                            totalMoney, actualMoney, fee, isUseCard, pic, title, area, server, account, pwd
                        )
                        storeList.add(orderBean)
                    }
                    // The list is handed to the handler rather than set here, so the adapter is
                    // built on the handler's thread.
                    val message = mHandler.obtainMessage()
                    message.what = 0
                    message.obj = storeList
                    mHandler.sendMessage(message)
                }
            }

            override fun failed(call: Call, e: Exception) {
                Logs.d("result: failed" + e)
            }
        })
    }

    fun clickEvent(button: Int, orderBean: OrderBean) {
        // The state and button pick the action. State 0: cancel or pay. State 1: refund apply or
        // show the account dialog. State 10: cancel or change-bind apply. State 11: refund apply
        // or confirm receipt. For example, state 11 with the positive button (button 1) calls
        // orderReceive. Any other state does nothing.
        when (orderBean.state) {
            0 -> if (button == 0) {
                cancelOrder(orderBean.orderId)
            } else {
                Logs.d("orderBean:$orderBean")
                getAliPayOrderInfo(orderBean.orderId)
            }
            1 -> if (button == 0) {
                orderBuyerRefundApply(orderBean.orderId)
            } else {
                Logs.d("account:" + orderBean.account)
                showAlertDialog(orderBean.account, orderBean.pwd)
            }
            10 -> if (button == 0) {
                cancelOrder(orderBean.orderId)
            } else {
                buyerChangebindApply(orderBean.orderId)
            }
            11 -> if (button == 0) {
                orderBuyerRefundApply(orderBean.orderId)
            } else {
                orderReceive(orderBean.orderId)
            }
            else -> {
            }
        }
    }

    private fun cancelOrder(orderId: String) {
        if (userId == 0) {
            Toast.makeText(activity, "请先登录后，再进行取消订单", Toast.LENGTH_SHORT).show()
            return
        }
        val header = HashMap<String, String>()
        val param = HashMap<String, String>()
        param["orderId"] = orderId
        param["userId"] = "$userId"
        val manager = RequestManager()
        // The message is obtained before the request and filled in by whichever callback runs, so
        // exactly one toast follows, except when the body is empty.
        val message = mHandler.obtainMessage()
        manager.doPost(Url.ORDER_CANCEL, header, param).execute(object : BasicCallback() {
            override fun succeed(call: Call, result: String) {
                Logs.d("result: $result")
                if (TextUtils.isEmpty(result)) return
                val jsonObject = JSONObject(result)
                val code = jsonObject.optInt("code")
                val msg = jsonObject.optString("msg")
                if (code == 0) {
                    // On code 0 the list is refetched, and the server's msg is toasted whatever
                    // the code.
                    getOrderList()
                }
                message.what = 2
                message.obj = msg
                mHandler.sendMessage(message)
            }

            override fun failed(call: Call, e: Exception) {
                Logs.d("failed:$e")
                message.what = 2
                message.obj = "取消订单失败"
                mHandler.sendMessage(message)
            }
        })
    }

    /**
     * Unlike the other actions, there is no userId check here, so a userId of 0 is sent as it is.
     */
    private fun buyerChangebindApply(orderId: String) {
        val header = HashMap<String, String>()
        val param = HashMap<String, String>()
        param["orderId"] = "$orderId"
        param["userId"] = "$userId"
        val manager = RequestManager()
        val message = mHandler.obtainMessage()
        manager.doPost(Url.ORDER_BUYERCHANGEBINDAPPLY, header, param).execute(object : BasicCallback() {
            override fun succeed(call: Call, result: String) {
                Logs.d("result: $result")
                if (TextUtils.isEmpty(result)) return
                val jsonObject = JSONObject(result)
                val msg = jsonObject.optString("msg")
                // Only the server's msg is shown; the list is not refetched after this action.
                message.what = 2
                message.obj = msg
                mHandler.sendMessage(message)
            }

            override fun failed(call: Call, e: Exception) {
                Logs.d("failed:$e")
                message.what = 2
                message.obj = "操作失败"
                mHandler.sendMessage(message)
            }
        })
    }

    private fun getAliPayOrderInfo(orderId: String) {
        if (userId == 0) {
            Toast.makeText(activity, "请先登录后，再进行支付", Toast.LENGTH_SHORT).show()
            return
        }
        val header = HashMap<String, String>()
        val param = HashMap<String, String>()
        param["orderId"] = "$orderId"
        param["userId"] = "$userId"
        val message = mHandler.obtainMessage()
        val manager = RequestManager()
        manager.doPost(Url.ORDER_GETALIPAYORDERINFO, header, param).execute(object : BasicCallback() {
            override fun succeed(call: Call, result: String) {
                Logs.d("result: $result")
                if (TextUtils.isEmpty(result)) return
                val jsonObject = JSONObject(result)
                val code = jsonObject.optInt("code")
                val msg = jsonObject.optString("msg")
                // On code 0, data holds the order string passed straight to pay; no toast is
                // posted on this path.
                if (code == 0) {
                    val data = jsonObject.optString("data")
                    pay(data)
                } else {
                    message.what = 3
                    message.arg1 = 1
                    message.obj = msg
                    mHandler.sendMessage(message)
                }
            }

            override fun failed(call: Call, e: Exception) {
                Logs.d("result: failed$e")
                message.what = 3
                // No obj is set, so the handler's arg1 branch shows its fixed failure text.
                message.arg1 = 2
                mHandler.sendMessage(message)
            }
        })
    }

    private fun pay(payInfo: String) {
        Logs.d("orderInfo:$payInfo")
        // payV2 blocks until the payment flow ends, so it runs inside this Runnable, and its
        // result map is posted to the handler as message 1.
        val payRunnable = Runnable {
            val alipay =
                PayTask(activity)
            val result = alipay.payV2(payInfo, true)
            // A new Message is built here instead of one obtained from mHandler; only what and obj
            // are read by the handler.
            val msg = Message()
            msg.what = 1
            msg.obj = result
            mHandler.sendMessage(msg)
        }

        // 必须异步调用
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Expects resultInfo to be JSON with an alipay_trade_app_pay_response object; its
     * total_amount, out_trade_no, timestamp and trade_no become the reported payment fields.
     */
    fun paySuccess(resultInfo: String) {
        val jsonObj = JSONObject(resultInfo)
        val innerObj = jsonObj.optJSONObject("alipay_trade_app_pay_response")
        val total_amount = innerObj.optString("total_amount")
        val out_trade_no = innerObj.optString("out_trade_no")
        val timestamp = innerObj.optString("timestamp")
        val trade_no = innerObj.optString("trade_no")
        val header = HashMap<String, String>()
        val param = HashMap<String, String>()
        param["actualMoney"] = total_amount // 实际支付金额
        param["isUseCard"] = "0" // 是否使用卡
        // out_trade_no from the payment response is sent back as orderId, so the server's order id
        // must be what it issued as the trade number.
        param["orderId"] = out_trade_no // 订单编号
        param["payTime"] = timestamp // 支付时间
        param["thirdOrderId"] = trade_no // 第三方订单编号
        param["userId"] = "$userId" // 用户ID
        val manager = RequestManager()
        manager.doPost(Url.ORDER_PAYSUCCESS, header, param).execute(object : BasicCallback() {
            override fun succeed(call: Call, result: String) {
                Logs.d("result: $result")
                if (TextUtils.isEmpty(result)) return
                val jsonObject = JSONObject(result)
                val code = jsonObject.optInt("code")
                if (code == 0) {
                    //支付成功修改订单状态
                    getOrderList()
                }
            }

            // A failed report is only logged: no toast is shown and the list is not refetched.
            override fun failed(call: Call, e: Exception) {
                Logs.d("failed:$e")
            }
        })
    }

    /**
     * Confirms receipt of the order. Like cancelOrder, it toasts the server's msg either way and
     * refetches the list only when code is 0.
     */
    private fun orderReceive(orderId: String) {
        if (userId == 0) {
            Toast.makeText(activity, "请先登录后，再进行操作", Toast.LENGTH_SHORT).show()
            return
        }
        val header = HashMap<String, String>()
        val param = HashMap<String, String>()
        param["orderId"] = "$orderId"
        param["userId"] = "$userId"
        val manager = RequestManager()
        val message = mHandler.obtainMessage()
        manager.doPost(Url.ORDER_RECEIVE, header, param).execute(object : BasicCallback() {
            override fun succeed(call: Call, result: String) {
                Logs.d("result: $result")
                if (TextUtils.isEmpty(result)) return
                val jsonObject = JSONObject(result)
                val code = jsonObject.optInt("code")
                if (code == 0) {
                    getOrderList()
                }
                val msg = jsonObject.optString("msg")
                message.what = 2
                message.obj = msg
                mHandler.sendMessage(message)
            }

            override fun failed(call: Call, e: Exception) {
                Logs.d("failed:$e")
                message.what = 2
                message.obj = "操作失败"
                mHandler.sendMessage(message)
            }
        })
    }

    /**
     * Sends the buyer's refund request. It reports back to the user the same way as orderReceive:
     * toast the msg, refetch on code 0.
     */
    private fun orderBuyerRefundApply(orderId: String) {
        if (userId == 0) {
            Toast.makeText(activity, "请先登录后，再进行操作", Toast.LENGTH_SHORT).show()
            return
        }
        val header = HashMap<String, String>()
        val param = HashMap<String, String>()
        param["orderId"] = "$orderId"
        param["userId"] = "$userId"
        val manager = RequestManager()
        val message = mHandler.obtainMessage()
        manager.doPost(Url.ORDER_BUYERREFUNDAPPLY, header, param).execute(object : BasicCallback() {
            override fun succeed(call: Call, result: String) {
                Logs.d("result: $result")
                if (TextUtils.isEmpty(result)) return
                val jsonObject = JSONObject(result)
                val code = jsonObject.optInt("code")
                if (code == 0) {
                    getOrderList()
                }
                val msg = jsonObject.optString("msg")
                message.what = 2
                message.obj = msg
                mHandler.sendMessage(message)
            }

            override fun failed(call: Call, e: Exception) {
                Logs.d("failed:$e")
                message.what = 2
                message.obj = "操作失败"
                mHandler.sendMessage(message)
            }
        })
    }

    /**
     * Shows the order's account and pwd fields in a custom dialog layout that has no buttons of
     * its own.
     */
    private fun showAlertDialog(account: String, pwd: String) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_account_pwd, null, false)
        val dialog = AlertDialog.Builder(activity, R.style.simple_dialog_x).create()
        dialog.setView(view)
        val tv_account = view.findViewById<TextView>(R.id.account_pwd_tv_account)
        val tv_pwd = view.findViewById<TextView>(R.id.account_pwd_tv_pwd)
        tv_account.text = account
        tv_pwd.text = pwd
        dialog.show()
    }

}
