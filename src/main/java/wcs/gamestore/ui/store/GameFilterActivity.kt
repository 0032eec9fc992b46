/*
 * Shows the store listings for one game and lets the user filter them by device platform and
 * reorder them, all on the client. onCreate reads the game name and id from the launching intent,
 * and getGameList downloads the listings for that game. It parses each JSON item into a GoodsBean
 * and posts the full list to mHandler. The two popups in onClick store a device label or a sort
 * label, and getStoreList then builds a filtered, sorted copy of the downloaded list and posts it
 * through the same handler. The handler builds a new adapter for each list it receives, so the
 * RecyclerView shows whichever list was posted last.
 */
package wcs.gamestore.ui.store

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.chad.library.adapter.base.BaseQuickAdapter

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.model.ExtraInfoBean
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.ui.sell.FilterPopAdapter
import wcs.gamestore.ui.sell.FilterStoreAdapter
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

class GameFilterActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created in onCreate without an explicit Looper, so it is bound to the thread that runs
     * onCreate. Downloaded and filtered lists both reach the screen only as what = 0 messages to
     * it.
     */
    private lateinit var mHandler: Handler
    @JvmField
    var filterStoreAdapter: FilterStoreAdapter? = null
    /**
     * Last device label picked in the popup. While it is null, no when branch matches in
     * getStoreList, so type stays -1 and every device type is kept.
     */
    private var deviceName: String? = null
    /**
     * Last sort label picked. Null or the first label leaves the list in download order.
     */
    private var sortType: String? = null
    private var name: String = ""
    private var gameType: Int = 0
    /**
     * Full downloaded list, the source for every filter pass. getStoreList only reads from it and
     * copies matching items into a new list.
     */
    private var storeList: ArrayList<GoodsBean>? = null

    /**
     * The order matters. initData must run before initEvent, because the title uses name and the
     * request uses gameType. initHandler must also run before initEvent, because the download
     * callback posts to the lateinit mHandler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_filter)
        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initData() {
        name = intent.getStringExtra("name")
        gameType = intent.getIntExtra("id", 0)

    }

    private fun initView() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        val filterRv = findViewById<RecyclerView>(R.id.filter_rv)
        filterRv?.layoutManager = linearLayoutManager
    }

    private fun initHandler() {
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what == 0) {
                    // The message carries either the downloaded field list or a filtered copy from
                    // getStoreList. Both are ArrayList<GoodsBean>.
                    val storeList = msg.obj as ArrayList<GoodsBean>
                    Logs.d("storeList.size:" + storeList.size)
                    filterStoreAdapter = FilterStoreAdapter(storeList)
                    val filterRv = findViewById<RecyclerView>(R.id.filter_rv)
                    filterRv?.adapter = filterStoreAdapter
                    // The listener captures the list from this message, so a clicked position
                    // indexes the filtered, sorted list that is currently shown.
                    filterStoreAdapter!!.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                        override fun onItemClick(baseQuickAdapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                            // A user id of 0 is treated as logged out: a toast is shown instead of
                            // the details screen.
                            if (checkUserId() == 0) {
                                MyToast("请先登录后，再查看详情")
                            } else {
                                val bean = storeList[position]
                                // setIntent replaces the activity's own intent, so the following
                                // intent reads refer to the new details intent that carries
                                // goodsId.
                                setIntent(Intent(this@GameFilterActivity, RecommDetailsActivity::class.java))
                                intent.putExtra("goodsId", bean.id)
                                startActivity(intent)
                            }
                        }
                    })
                }
            }
        }
    }

    private fun initEvent() {
        findViewById<TextView>(R.id.titlebar_tv_content).text = name
        getGameList()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onClick(v: View?) {

        // Shared by both branches. Each branch inflates its own popup layout and assigns the
        // ListView found in it.
        var pwLv: ListView?
        when (v?.id) {
            R.id.filter_ll_sort -> {
                // Highlights the sort bar and resets the device bar, so only one bar looks active
                // at a time.
                findViewById<TextView>(R.id.filter_tv_sort)?.setTextColor(resources.getColor(R.color.merchants_list_area))
                findViewById<ImageView>(R.id.filter_iv_sort)?.setImageResource(R.mipmap.filter_ic_up)

                findViewById<TextView>(R.id.filter_tv_server)?.setTextColor(resources.getColor(R.color.light_text))
                findViewById<ImageView>(R.id.filter_iv_server)?.setImageResource(R.mipmap.filter_ic_down)
                val view = LayoutInflater.from(this).inflate(R.layout.pw_layout_select, null, false)
                val sortWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
                // Gives the popup a fully transparent background, which together with
                // isOutsideTouchable lets a tap outside the popup dismiss it.
                sortWindow.setBackgroundDrawable(ColorDrawable(0))
                sortWindow.isOutsideTouchable = true
                sortWindow.isTouchable = true
                pwLv = view?.findViewById<ListView>(R.id.pw_lv)
                val sortList = ArrayList<String>()
                sortList.add("最新发布")
                sortList.add("价格升序")
                sortList.add("价格降序")
                sortList.add("收藏降序")
                val filterPopAdapter = FilterPopAdapter(sortList, this@GameFilterActivity)
                pwLv!!.adapter = filterPopAdapter
                // Picking an item closes the popup, shows the label on the bar, stores it in
                // sortType and refilters. The current deviceName is kept, so both choices apply
                // together.
                pwLv.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        sortWindow.dismiss()
                        findViewById<TextView>(R.id.filter_tv_sort)?.text = sortList[position]
                        Logs.d("区域:" + sortList[position])
                        sortType = sortList[position]
                        getStoreList()
                    }
                }
                sortWindow.showAsDropDown(findViewById<LinearLayout>(R.id.filter_ll_server), 10, 0)
                // Runs on every dismissal, whether an item was picked or the user tapped outside,
                // and returns the bar to its idle look.
                sortWindow.setOnDismissListener { findViewById<ImageView>(R.id.filter_iv_sort)?.setImageResource(R.mipmap.filter_ic_down)
                    findViewById<TextView>(R.id.filter_tv_sort)?.setTextColor(resources.getColor(R.color.light_text)) }
            }
            R.id.filter_ll_server -> {
                val serverRotation = findViewById<ImageView>(R.id.filter_iv_server)
                // Mirrors the sort branch with its bar highlights swapped.
                serverRotation.setImageResource(R.mipmap.filter_ic_up)
                findViewById<TextView>(R.id.filter_tv_server)?.setTextColor(resources.getColor(R.color.merchants_list_area))

                findViewById<TextView>(R.id.filter_tv_sort)?.setTextColor(resources.getColor(R.color.light_text))
                findViewById<ImageView>(R.id.filter_iv_sort)?.setImageResource(R.mipmap.filter_ic_down)
                val view = LayoutInflater.from(this).inflate(R.layout.pw_layout_select, null, false)
                val serverWindow = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
                serverWindow.setBackgroundDrawable(ColorDrawable(0))
                serverWindow.isOutsideTouchable = true
                serverWindow.isTouchable = true
                pwLv = view?.findViewById<ListView>(R.id.pw_lv)
                val serverList = ArrayList<String>()
                serverList.add("全部设备")
                serverList.add("安卓")
                serverList.add("苹果")
                serverList.add("双平台")
                val filterPopAdapter = FilterPopAdapter(serverList, this@GameFilterActivity)
                pwLv!!.adapter = filterPopAdapter
                // Stores the chosen device label in deviceName and refilters, keeping the current
                // sortType.
                pwLv.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        serverWindow.dismiss()
                        findViewById<TextView>(R.id.filter_tv_server)?.text = serverList[position]
                        Logs.d("server:" + serverList[position])
                        deviceName = serverList[position]
                        getStoreList()
                    }
                }
                serverWindow.showAsDropDown(findViewById<LinearLayout>(R.id.filter_ll_server), 10, 0)
                serverWindow.setOnDismissListener {
                    findViewById<TextView>(R.id.filter_tv_server)?.setTextColor(resources.getColor(R.color.light_text))
                    findViewById<ImageView>(R.id.filter_iv_server)?.setImageResource(R.mipmap.filter_ic_down)
                }
            }
            else -> {
            }
        }

    }

    /**
     * Rebuilds the visible list from the downloaded one by mapping deviceName to a numeric type
     * and keeping items whose deviceType matches. It then sorts by the current sortType. For
     * example, with deviceName set to the third label (type 1) and ascending price, items with
     * deviceType 0, 1, 1 and prices 30, 20, 10 become the two type-1 items ordered 10, 20.
     */
    private fun getStoreList() {
        val storeList = ArrayList<GoodsBean>()
        // -1 shows every device type
        var type = -1
        when (deviceName) {
            "全部设备" -> type = -1
            "安卓" -> type = 0
            "苹果" -> type = 1
            "双平台" -> type = 2
        }
        // Before the download finishes, this.storeList is the empty list set in getGameList, so
        // the result is empty.
        for (i in 0 until this.storeList!!.size) {
            if (type == -1 || type == this.storeList!![i].deviceType) {
                storeList.add(this.storeList!![i])
            }
        }
        // 最新发布 (and no choice) keeps the server's order, newest first
        when (sortType) {
            "价格升序" -> storeList.sortBy { it.price }
            "价格降序" -> storeList.sortByDescending { it.price }
            "收藏降序" -> storeList.sortByDescending { it.isMark }
        }
        // The sorts above are stable, so items with equal price or isMark keep their download
        // order. The new list replaces the shown one through the handler.
        val msg = mHandler.obtainMessage()
        msg.what = 0
        msg.obj = storeList
        mHandler.sendMessage(msg)

    }

    private fun getGameList() {
        // Reset before the request is sent, so the list holds only this response's items.
        storeList = ArrayList()
        val headerMap = HashMap<String, String>()
        val paramsMap = HashMap<String, String>()
        // Requests a single page with a large length so that all matching listings arrive at once.
        // Filtering and sorting are then done locally.
        paramsMap["length"] = "10000"
        paramsMap["orderAsc"] = ""
        paramsMap["orderBy"] = ""
        paramsMap["state"] = "1"
        paramsMap["gameType"] = "$gameType"
        val userId = checkUserId()
        // The user id is sent only when one exists, that is, when checkUserId is not 0.
        if (userId != 0) {
            paramsMap["userId"] = "$userId"
        }
        val requestManager = RequestManager()
        val call = requestManager.doGet(Url.GOODS_PAGE, headerMap, paramsMap)
        call.execute(object : BasicCallback() {
            override fun failed(call: Call, e: Exception) {
                Logs.d("result: failed$e")
            }

            @Throws(JSONException::class)
            override fun succeed(call: Call, result: String) {
                Logs.d("result length: ${result.length}")
                // An empty body, a nonzero code or an empty data array posts no message, so the
                // list stays empty and no adapter is set.
                if (TextUtils.isEmpty(result)) return
                val jsonObject = JSONObject(result)
                val code = jsonObject.optInt("code")
                if (code == 0) {
                    val array = jsonObject.optJSONArray("data")
                    for (i in 0 until array.length()) {
                        val json = array.getJSONObject(i)
                        var accountRemark = ""
                        var equipmentRemark = ""
                        var petRemark = ""
                        var level = ""
                        var godBeast = ""
                        var personScore = ""
                        var gameCurrency = ""
                        var profession = ""
                        var united = ""
                        // This local gameType holds the item's value and shadows the field inside
                        // the loop. The request parameter was built from the field earlier.
                        val gameType = json.optInt("gameType")
                        val id = json.optInt("id")
                        val isMark = json.optInt("isMark")
                        val deviceType = json.optInt("deviceType")
                        val dealType = json.optInt("dealType")
                        val accountType = json.optInt("accountType")
                        val saleType = json.optInt("saleType")
                        val area = json.optString("area")
                        val server = json.optString("server")
                        val title = json.optString("title")
                        val price = json.optInt("price")
                        val pic = json.optString("pic")
                        try {
                            val extraInfoBean = JSON.parseObject(json.optString("extraInfo"), ExtraInfoBean::class.java)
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
                            // fields not read yet keep their empty defaults
                        }

                        val isBindCard = json.optInt("isBindCard")
                        val isBindPhone = json.optInt("isBindPhone")
                        val isBindEmail = json.optInt("isBindEmail")
                        val account = json.optString("account")
                        val pwd = json.optString("pwd")
                        val notePhone = json.optString("notePhone")
                        // Values not present in the JSON come back from optInt and optString as
                        // defaults, so every item still produces a GoodsBean.
                        val storeBean = GoodsBean(id, isMark, deviceType, gameType, dealType, accountType,
                                saleType, area, server, title, price, pic, accountRemark, equipmentRemark, petRemark, level, personScore,
                                gameCurrency, godBeast, profession, united, isBindCard, isBindPhone, isBindEmail,
                                account, pwd, notePhone)
                        storeList?.add(storeBean)
                        // The message is posted once, after the last item is added. It carries the
                        // field list itself, which the handler then shows unfiltered.
                        if (i == array.length() - 1) {
                            val msg = mHandler.obtainMessage()
                            msg.what = 0
                            msg.obj = storeList
                            mHandler.sendMessage(msg)
                        }
                    }
                }
            }
        })
    }
}
