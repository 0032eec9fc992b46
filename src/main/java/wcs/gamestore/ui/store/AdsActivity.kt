/*
 * Shows a vertical list of cards fetched from the server and lets the user bind a tapped card to
 * their account. onCreate builds state in a fixed order: the empty card list, then the handler,
 * then the view with an adapter over that list, then the fetch. The fetch runs only when the
 * launching intent carries adIndex 0. Both network callbacks report back through mHandler: message
 * 0 means the list was filled and rebinds the adapter, and message 1 carries text to show as a
 * toast. Tapping a row calls cardBind with that card's id.
 */
package wcs.gamestore.ui.store

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.model.CardBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

class AdsActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created in initData and shared by the adapter, the fetch callback and the click listener;
     * every access uses !!, so it must be set before initView runs.
     */
    var cardList: ArrayList<CardBean>? = null
    var cardListAdapter: CardListAdapter? = null

    /**
     * Read from the intent extra in initData; it is -1 when the extra is absent, and only 0 starts
     * the card fetch.
     */
    private var adIndex: Int = 0

    /**
     * Set in initHandler; getCardList and cardBind read it, so calling either one earlier throws
     * because the property is lateinit.
     */
    private lateinit var mHandler: Handler


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ads)

        // Must come before initView, which wraps cardList in an adapter, and before initEvent,
        // whose fetch appends to it.
        initData()
        // Must come before initEvent, since getCardList obtains its message from mHandler.
        initHandler()
        initView()
        initEvent()
    }

    private fun initData() {
        adIndex = intent.getIntExtra("adIndex", -1)

        cardList = ArrayList<CardBean>()

    }

    private fun initHandler() {
        // The no-argument constructor ties the handler to the looper of the current thread, here
        // the main thread, so the view and toast work in handleMessage runs there whichever thread
        // the network callback sends from.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> {
                        Logs.d("cardList.size:" + cardList!!.size)
                        // A new adapter over the same cardList replaces the one set in initView,
                        // and the item click listener is attached to this new adapter.
                        cardListAdapter = CardListAdapter(cardList!!)
                        val recyclerView = findViewById<RecyclerView?>(R.id.ads_rv)
                        recyclerView?.adapter = cardListAdapter
                        cardListAdapter!!.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                                // position indexes cardList directly because the adapter was built
                                // over that list; for example, tapping row 0 after a response
                                // whose first card has id 5 calls cardBind(5).
                                var bean = cardList!!.get(position)
                                cardBind(bean.id)
                            }
                        })
                    }
                    1 -> {
                        MyToast("" + msg.obj)
                    }

                }
            }
        }
    }

    private fun initView() {
        val tvTitle = findViewById<TextView>(R.id.title_tv_text)
        tvTitle.text = "活动详情"

        var layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        val recyclerView = findViewById<RecyclerView>(R.id.ads_rv)
        recyclerView.layoutManager = layoutManager
        cardListAdapter = CardListAdapter(cardList!!)
        recyclerView.adapter = cardListAdapter


    }

    private fun initEvent() {
        if (adIndex == 0) {
            getCardList()
        }
    }

    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {
            R.id.title_imgbtn_left ->
                finish()

        }
    }

    private fun getCardList() {
        val token = HashMap<String, String>()
        val param = HashMap<String, String>()
        // Both filters are sent as -1, and the token map is sent empty.
        param.put("state", "-1")
        param.put("type", "-1")

        // Taken before the request so that either callback can fill it; each callback path sends
        // it at most once.
        val msg = mHandler.obtainMessage()

        RequestManager().doGet(Url.CARD_LIST, token, param).execute(object : BasicCallback() {
            @Throws(JSONException::class)
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: " + result)
                // An empty body sends no message, so the list stays empty and no toast appears.
                if (!TextUtils.isEmpty(result)) {
                    val json = JSONObject(result)
                    val code = json.optInt("code")
                    val msgStr = json.optString("msg")

                    if (code == 0) {
                        val data = json.optJSONArray("data")
                        val cardNum = data.length()
                        // Each array element becomes one CardBean, and optInt gives 0 for a
                        // missing number; for example, data [{"id":5,"num":10}] adds one bean with
                        // id 5, num 10 and type, state and quota 0.
                        for (i in 0 until cardNum) {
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
                            Logs.d("cardBean:" + cardBean)
                        }
                        // Sent only after the loop, so the handler sees the complete list.
                        mHandler.sendEmptyMessage(0)
                    } else {
                        // A non-zero code shows the server's msg text as a toast instead of the
                        // list.
                        msg.what = 1
                        msg.obj = msgStr
                        mHandler.sendMessage(msg)

                    }

                }
            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed" + e)
                // A request failure shows a fixed message rather than server text.
                msg.what = 1
                msg.obj = "获取数据失败"
                mHandler.sendMessage(msg)
            }
        })
    }

    fun cardBind(cardId: Int) {
        // A result of 0 is treated as not logged in: a toast is shown and no request is made.
        val userId = checkUserId()
        if (userId == 0) {
            MyToast("请先登录后，再领优惠券")
            return
        }
        val token = HashMap<String, String>()
        val param = HashMap<String, String>()
        // Both ids are sent as decimal strings.
        param.put("cardId", "" + cardId)
        param.put("userId", "" + userId)

        val msg = mHandler.obtainMessage()

        RequestManager().doGet(Url.CARD_BIND, token, param).execute(object : BasicCallback() {
            @Throws(JSONException::class)
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: " + result)
                if (!TextUtils.isEmpty(result)) {
                    val json = JSONObject(result)
                    val code = json.optInt("code")
                    val msgStr = json.optString("msg")
                    // Whether or not code is 0, the server's msg text is shown as a toast.
                    if (code == 0) {
                        msg.what = 1
                        msg.obj = msgStr
                        mHandler.sendMessage(msg)
                    } else {
                        msg.what = 1
                        msg.obj = msgStr
                        mHandler.sendMessage(msg)
                    }

                }
            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed" + e)
                // A request failure shows the same fixed message as a failed list fetch.
                msg.what = 1
                msg.obj = "获取数据失败"
                mHandler.sendMessage(msg)
            }
        })
    }


}
