/*
 * Shows the signed-in user's favorited goods as a vertical list and opens a detail screen when an
 * entry is tapped. onCreate builds a Handler, sets up the RecyclerView's layout, then requests the
 * favorites list. The network callback turns each JSON entry into a GoodsBean, collects them in
 * storeList and posts the finished list to the handler as message 0. The handler, not the
 * callback, creates the adapter and click listener. The handler must exist before the request
 * starts, because the callback reads the lateinit mHandler.
 */
package wcs.gamestore.ui.my

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON

import okhttp3.Call

import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.model.ExtraInfoBean
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.ui.sell.FilterStoreAdapter
import wcs.gamestore.ui.store.RecommDetailsActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

class CollectActivity : BaseActivity(), View.OnClickListener {
    /**
     * Assigned in initHandler; reading it before that throws UninitializedPropertyAccessException,
     * so getGameList must run after initHandler.
     */
    lateinit var mHandler: Handler
    /**
     * Null until the first message 0 arrives; each such message replaces it with a new adapter
     * over the received list.
     */
    var filterStoreAdapter: FilterStoreAdapter? = null
    /**
     * Replaced by a fresh list on each getGameList call that passes the login check, and the same
     * instance is handed to the handler as the message object.
     */
    private var storeList: ArrayList<GoodsBean>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect)
        // The order matters: the handler is created before initEvent starts the request that posts
        // to it, and the layout manager is set before the handler attaches an adapter.
        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initHandler() {
        // A Handler built without a Looper argument uses the current thread's looper, so messages
        // are handled on the thread running onCreate.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // The object is the storeList placed in the message by the success
                        // callback, so the adapter and the click lookup share one list.
                        val list = msg.obj as ArrayList<GoodsBean>
                        Logs.d("storeList.size:" + list.size)
                        filterStoreAdapter = FilterStoreAdapter(list)
                        val rv = this@CollectActivity.findViewById<RecyclerView>(R.id.filter_rv)
                        rv?.setAdapter(filterStoreAdapter)
                        // The position indexes the same list the adapter was built from, so a tap
                        // on row 2 opens the bean at list[2].
                        filterStoreAdapter!!.setOnItemClickListener { adapter, view, position ->
                            val bean = list[position]
                            intent = Intent(this@CollectActivity, RecommDetailsActivity::class.java)
                            // The detail screen receives only the goods id, under the key
                            // "goodsId".
                            intent.putExtra("goodsId", bean.id)
                            startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    private fun initView() {
        val textView = findViewById<TextView>(R.id.titlebar_tv_title)
        textView.text = "收藏列表"
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        val rv = findViewById<RecyclerView>(R.id.filter_rv)
        // The layout manager is set here, while the adapter is attached later when the handler
        // receives the data.
        rv?.setLayoutManager(linearLayoutManager)
    }

    private fun initEvent() {
        getGameList()
    }

    private fun initData() {}
    /**
     * Finishes only when the clicked view has the back icon's id; a null view or any other id does
     * nothing.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.titlebar_iv_back) {
            finish()
        }
    }

    private fun getGameList() {
        // A missing key yields the default 0, which counts as signed out: a toast is shown and no
        // request is made.
        val userId = sharedPreferences.getInt("userId", 0)
        if (userId==0){
            MyToast("请先登录后再查看收藏")
            return
        }
        storeList = ArrayList()
        val headerMap = HashMap<String, String>()
        val params = HashMap<String, String>()
        // All favorites are asked for in one page, from offset 0 with a length of 10000; the
        // ordering fields are sent empty.
        params["length"] = "10000"
        params["orderAsc"] = ""
        params["orderBy"] = ""
        params["start"] = "0"
        params["userId"] = "" + userId

        // The request carries an empty header map; the user id travels only as a query parameter.
        RequestManager().doGet(Url.GOODS_FAVORITE_LIST, headerMap, params).execute(object:BasicCallback(){
            override fun succeed(call: Call?, result: String?) {
                Logs.d("result: " + result!!)
                // An empty body is skipped, and entries are read only when the response code is 0.
                if (!TextUtils.isEmpty(result)) {
                    val jsonObject = JSONObject(result)
                    if (jsonObject.optInt("code") == 0) {
                        val array = jsonObject.optJSONArray("data")
                        // Each entry's numeric fields use optInt and its text fields use
                        // optString, so a missing key gives 0 or an empty string and doesn't
                        // throw.
                        for (i in 0 until array.length()) {
                            var `object` = array.getJSONObject(i)
                            val gameType = `object`.optInt("gameType")
                            val id = `object`.optInt("id")
                            //标记
                            val isMark = `object`.optInt("isMark")
                            //dealType 交易方式
                            val deviceType = `object`.optInt("deviceType")
                            val dealType = `object`.optInt("dealType")
                            val accountType = `object`.optInt("accountType")
                            val saleType = `object`.optInt("saleType")
                            val area = `object`.optString("area")
                            val server = `object`.optString("server")
                            val title = `object`.optString("title")
                            val price = `object`.optInt("price")
                            val pic = `object`.optString("pic")
                            var accountRemark = ""
                            var equipmentRemark = ""
                            var petRemark = ""
                            var level = ""
                            var personScore = ""
                            var gameCurrency = ""
                            var godBeast = ""
                            var profession = ""
                            var united = ""
                            try {
                                // extraInfo is a nested JSON string that fastjson maps onto
                                // ExtraInfoBean; its nine text fields feed the GoodsBean.
                                val extraInfoBean: ExtraInfoBean = JSON.parseObject(
                                    `object`.optString("extraInfo"),
                                    ExtraInfoBean::class.java
                                )
                                accountRemark = extraInfoBean.accountRemark
                                equipmentRemark = extraInfoBean.equipmentRemark
                                petRemark = extraInfoBean.petRemark
                                level = extraInfoBean.level
                                personScore = extraInfoBean.personScore
                                gameCurrency = extraInfoBean.gameCurrency
                                godBeast = extraInfoBean.godBeast
                                profession = extraInfoBean.profession
                                united = extraInfoBean.united

                            } catch (e: Throwable) {
                                // fields not read before the failure keep their empty defaults
                            }
                            // These fields are read after the extraInfo block, so a parse failure
                            // there does not affect them.
                            val isBindCard = `object`.optInt("isBindCard")
                            val isBindPhone = `object`.optInt("isBindPhone")
                            val isBindEmail = `object`.optInt("isBindEmail")
                            val account = `object`.optString("account")
                            val pwd = `object`.optString("pwd")
                            val notePhone = `object`.optString("notePhone")
                            // Arguments are positional, so their order here must match the
                            // GoodsBean constructor's parameter order.
                            val goodsBean = GoodsBean(
                                id,
                                isMark,
                                deviceType,
                                gameType,
                                dealType,
                                accountType,
                                saleType,
                                area,
                                server,
                                title,
                                price,
                                pic,
                                accountRemark,
                                equipmentRemark,
                                petRemark,
                                level,
                                personScore,
                                gameCurrency,
                                godBeast,
                                profession,
                                united,
                                isBindCard,
                                isBindPhone,
                                isBindEmail,
                                account,
                                pwd,
                                notePhone
                            )
                            storeList?.add(goodsBean)
                            // The message is sent only after the last entry is added, so the
                            // handler gets the complete list once; with 3 entries it is sent when
                            // i is 2.
                            if (i == array.length() - 1) {
                                val message = mHandler.obtainMessage()
                                message.what = 0
                                message.obj = storeList
                                mHandler.sendMessage(message)
                            }
                        }
                    }

                }
            }

            override fun failed(call: Call?, e: Exception?) {
                // A failed request is only logged: no message is posted and the list stays as it
                // was.
                Logs.d("result: failed" + e)
            }

        })
    }
}
