/*
 * Shows the user's wallet: earnings figures and a list of cards, both requested over the network
 * when the screen is created. Request callbacks store their result in the data field or in a
 * Message and post it to mHandler, which updates the views and refreshes the card adapter. Parsed
 * user info is also saved through the editor, and it keeps aliAccount and totalMoney for the
 * cash-out dialog and check. Cash-out only checks the amount and shows a toast; no withdrawal
 * request is made.
 */
package wcs.gamestore.ui.my

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.model.CardBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.ui.store.CardListAdapter
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

class WalletActivity : BaseActivity(), View.OnClickListener {
    /**
     * Created in initHandler from onCreate, so the no-argument Handler constructor binds it to the
     * main thread's looper, and handleMessage runs there.
     */
    private lateinit var mHandler: Handler
    /**
     * Created empty in initData and filled only by getMyCardList; the adapter wraps this same
     * list, so rows appear by appending to it and then notifying.
     */
    private var cardList: ArrayList<CardBean>? = null
    private var cardListAdapter: CardListAdapter? = null
    /**
     * Both stay null until message 1 parses the user info; showAlertDialog and userCashout read
     * them.
     */
    private var aliAccount: String? = null
    private var totalMoney: String? = null
    private var alertDialog: AlertDialog? = null
    /**
     * Raw reply text of the user info request, or an error text on failure; the callback writes it
     * and message 1 reads it.
     */
    private var data: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        // Order matters: initView needs cardList, created in initData, and the requests of
        // initData and initEvent post to mHandler, so initHandler must run before them.
        initHandler()
        initData()
        initView()
        initEvent()
    }

    //初始化数据
    private fun initData() {
        userGetuserinfo()
        cardList = ArrayList()
    }

    //初始化handler
    private fun initHandler() {
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // what codes: 0 means cards were appended to cardList, 1 means data holds a user
                // info reply, and 2 means obj holds a text to toast.
                when (msg.what) {
                    0 -> {
                        Logs.d("cardList.size:" + cardList!!.size)
                        // The adapter set in initView, with its click listener, shows the filled
                        // cardList.
                        cardListAdapter!!.notifyDataSetChanged()
                    }
                    1 -> {
                        // data holds a plain error text when the request failed
                        val jsonObject = try {
                            JSONObject(data)
                        } catch (e: JSONException) {
                            MyToast(data)
                            return
                        }
                        // optInt gives 0 for a missing code, so a reply without a code takes the
                        // success path; any other code leaves the views unchanged and shows no
                        // message.
                        val code = jsonObject.optInt("code")

                        if (code == 0) {
                            val dataJSONObject = jsonObject.optJSONObject("data")
                            val userId = dataJSONObject.optInt("id")
                            val name = dataJSONObject.optString("name")
                            val online = dataJSONObject.optInt("online")
                            val phone = dataJSONObject.optString("phone")

                            val state = dataJSONObject.optInt("state")
                            val sex = dataJSONObject.optInt("sex")
                            val age = dataJSONObject.optInt("age")
                            val pic = dataJSONObject.optString("pic")
                            val roleId = dataJSONObject.optInt("roleId")

                            val faceUrl = dataJSONObject.optString("faceUrl")
                            val isVerified = dataJSONObject.optInt("isVerified")
                            val token = dataJSONObject.optString("token")
                            aliAccount = dataJSONObject.optString("aliAccount")
                            totalMoney = dataJSONObject.optString("totalMoney")

                            val usableMoney = dataJSONObject.optString("usableMoney")

                            // commit writes synchronously. The org.json opt methods store a
                            // missing string field as an empty string and a missing number as 0.
                            editor.putInt("userId", userId).putString("name", name).putInt("online", online)
                                    .putString("phone", phone)
                                    .putInt("state", state).putInt("sex", sex).putInt("age", age).putString("pic", pic).putInt("roleId", roleId)
                                    .putString("faceUrl", faceUrl).putInt("isVerified", isVerified).putString("token", token)
                                    .putString("aliAccount", aliAccount).putString("totalMoney", totalMoney)
                                    .putString("usableMoney", usableMoney).commit()


                            // Example: a totalMoney of "12.5" shows as 总收益：12.5.
                            findViewById<TextView>(R.id.wallet_tv_totalMoney).text = "总收益：" + totalMoney

                            findViewById<TextView>(R.id.wallet_tv_usableMoney).text = "冻结资金：" + usableMoney

                        }
                    }
                    2 -> {
                        MyToast("" + msg.obj)
                    }
                }
            }
        }
    }

    //初始化控件
    private fun initView() {
        findViewById<TextView>(R.id.titlebar_tv_title).setText("钱包")


        var linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // The same RecyclerView is looked up once for the vertical layout manager and again for
        // the adapter.
        findViewById<RecyclerView>(R.id.wallet_rv_card)!!.layoutManager = linearLayoutManager

        cardListAdapter = CardListAdapter(cardList!!)
        findViewById<RecyclerView>(R.id.wallet_rv_card)?.adapter = cardListAdapter

        // Tapping any card only shows a "not open yet" toast.
        cardListAdapter!!.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                MyToast("暂未开放使用")
            }

        })
    }

    //初始化Event
    private fun initEvent() {
        // The card request starts after initView has set the adapter, so message 0 finds
        // cardListAdapter already set.
        getMyCardList()

    }


    /**
     * The back icon closes the screen and the cash-out text opens the confirm dialog; a null view
     * or any other id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.titlebar_iv_back -> finish()
            R.id.wallet_tv_cashout -> showAlertDialog()
        }
    }


    private fun userGetuserinfo() {
        // checkUserId comes from BaseActivity; a result of 0 counts as not logged in, and then no
        // request is made.
        val userId = checkUserId()
        if (userId == 0) {
            MyToast("请先登录后，再查询")
            return
        }

        val headers = HashMap<String, String>()
        val params = HashMap<String, String>()
        params["userId"] = "$userId"
        RequestManager().doGet(Url.USER_GETUSERINFO, headers, params).execute(object : BasicCallback() {
            override fun succeed(call: Call, result: String) {
                // the response carries the user's token, so it is not logged
                Logs.d("result: received")
                if (!TextUtils.isEmpty(result)) {
                    // An empty reply is dropped without a message, so the earnings texts stay as
                    // they were.
                    data = result
                    mHandler.sendEmptyMessage(1)
                }
            }

            override fun failed(call: Call, e: Exception) {
                Logs.d("result: failed$e")
                // The failure text is not JSON, so message 1 reaches its catch branch and shows
                // this text as a toast.
                data = "获取数据失败"
                mHandler.sendEmptyMessage(1)

            }
        })

    }


    private fun getMyCardList() {
        val userId = checkUserId()
        if (userId == 0) {
            MyToast("请先登录后，再查询")
            return
        }

        val headers = HashMap<String, String>()
        val params = HashMap<String, String>()
        params["state"] = "-1"
        params["type"] = "-1"
        params["userId"] = "$userId"

        // One Message is obtained before the request and sent by whichever failure path runs; the
        // success path sends a separate empty message 0 instead.
        val message = mHandler.obtainMessage()
        RequestManager().doGet(Url.CARD_MYBAG, headers, params).execute(object : BasicCallback() {
            override fun succeed(call: Call, result: String) {
                Logs.d("result: $result")
                if (!TextUtils.isEmpty(result)) {
                    val jsonObject = JSONObject(result)
                    val code = jsonObject.optInt("code")
                    var msg = jsonObject.optString("msg")
                    if (code == 0) {
                        // This local data shadows the field; here it is the card array of the
                        // reply.
                        val data = jsonObject.optJSONArray("data")
                        // Each entry becomes a CardBean appended to cardList. Nothing clears the
                        // list first, so cards from an earlier call would stay.
                        for (i in 0 until data!!.length()) {
                            val cardJson = data.getJSONObject(i)

                            val id = cardJson.optInt("id")
                            val num = cardJson.optInt("num")
                            val type = cardJson.optInt("type")
                            val state = cardJson.optInt("state")
                            val name = cardJson.optString("name")
                            val remark = cardJson.optString("remark")
                            val quota = cardJson.optInt("quota")
                            val startTime = cardJson.optString("startTime")
                            val endTime = cardJson.optString("endTime")
                            val createId = cardJson.optString("createId")
                            val createTime = cardJson.optString("createTime")
                            val cardBean = CardBean(id, num, type, state, name, remark, quota, startTime, endTime, createId, createTime)
                            cardList!!.add(cardBean)
                            Logs.d("cardBean:" + cardBean.toString())
                        }

                        mHandler.sendEmptyMessage(0)
                    } else {
                        message.what = 2
                        message.obj = msg
                        mHandler.sendMessage(message)
                    }
                }
            }

            override fun failed(call: Call, e: Exception) {
                Logs.d("result: failed$e")
                message.what = 2
                message.obj = "获取数据失败"
                mHandler.sendMessage(message)
            }
        })

    }

    private fun showAlertDialog() {
        // Reuses the privacy policy dialog layout and relabels its title, content and two buttons
        // to confirm the Alipay withdrawal account.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_policy, null, false)
        // A new dialog is built on every tap and replaces the reference held in alertDialog.
        alertDialog = AlertDialog.Builder(this, R.style.simple_dialog_x).create()
        alertDialog!!.setView(view)

        val dialog_privacy_tv_title = view.findViewById<TextView>(R.id.dialog_privacy_tv_title)
        val dialog_privacy_tv_content = view.findViewById<TextView>(R.id.dialog_privacy_tv_content)
        val dialog_privacy_tv_disagree = view.findViewById<TextView>(R.id.dialog_privacy_tv_disagree)
        val dialog_privacy_tv_agreement = view.findViewById<TextView>(R.id.dialog_privacy_tv_agreement)
        dialog_privacy_tv_title.text = "请确认提现账号"
        dialog_privacy_tv_title.visibility = View.VISIBLE
        // Before the user info arrives aliAccount is null, and string concatenation prints it as
        // null.
        dialog_privacy_tv_content.text = "支付宝账号：" + aliAccount
        dialog_privacy_tv_disagree.text = "修改账号"
        dialog_privacy_tv_agreement.text = "确定提现"

        dialog_privacy_tv_disagree.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // "Change account" closes the dialog and the wallet and opens the account screen in
                // its place.
                alertDialog?.dismiss()
                finish()
                startActivity(Intent(this@WalletActivity, AliAccountActivity::class.java))
            }
        })
        dialog_privacy_tv_agreement.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The dialog stays open after this call, since userCashout only shows a toast.
                userCashout()
            }
        })

        alertDialog!!.show()

    }

    /**
     * Checks the login and the earnings text, then only shows a toast; no withdrawal request is
     * sent from here.
     */
    fun userCashout() {
        val userId = checkUserId()
        if (userId == 0) {
            MyToast("请先登录后，再提现")
            return
        }


        Logs.d("totalMoney:" + totalMoney)

        // This is an exact text compare. "0.0" gives the no-earnings toast, while "12.5", "0" or a
        // still-null totalMoney fall to the else branch, which tells the user to contact customer
        // service from the messages screen.
        if ("0.0" == totalMoney) {
            MyToast("暂无收益可提现")
            return
        } else {
            MyToast("提现请在消息界面联系客服")
        }


    }

}
