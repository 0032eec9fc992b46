/*
 * Runs the store home screen: a banner, shortcut buttons to other screens, a two-column goods
 * grid, a four-column category grid and a badge for new notices. onViewCreated has to call
 * initData, initHandler and initView in that order, because initView starts requests whose
 * callbacks use the lists and mHandler. Each callback parses the JSON reply and passes its result
 * to mHandler under a message code: 2 for categories, 3 for a goods refresh and 5 for the notice
 * flag. The handler then updates views on its own looper. The goods grid's adapter holds the same
 * list object the callback fills, so notifyDataSetChanged is enough to refresh it.
 */
package wcs.gamestore.ui.store

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON

import okhttp3.Call

import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.model.ExtraInfoBean
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.model.StoreHotGameBean
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager
import wcs.gamestore.widget.banner.Banner
import wcs.gamestore.widget.banner.BannerBean
import wcs.gamestore.widget.banner.adapter.ImageNetAdapter
import wcs.gamestore.widget.banner.indicator.CircleIndicator
import wcs.gamestore.widget.banner.listener.OnBannerListener

class StoreFragment : Fragment() {
    /**
     * Shared by the click listeners that use it, so it only ever holds the Intent that was started
     * last.
     */
    private var intent: Intent? = null
    private lateinit var mHandler: Handler
    /**
     * Built in initView around storeNewList itself, not a copy, so items added later by
     * getRecommend appear once it is notified.
     */
    internal var storeNewAdapter: StoreLikeAdapter? = null
    internal var storeHotGameAdapter: StoreHotGameAdapter? = null

    /**
     * The same GoodsBean instances go into all three lists, but only storeNewList is bound to an
     * adapter here.
     */
    var storeRecommendList: ArrayList<GoodsBean>? = null

    var storeNewList: ArrayList<GoodsBean>? = null

    var storeLiveList: ArrayList<GoodsBean>? = null

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    /**
     * Read from the "User" preferences with 0 as the default. A value of 0 blocks opening goods
     * details and leaves userId out of the goods request.
     */
    private var userId = 0

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Passing false means the layout is not attached to container here. The fragment adds the
        // returned view itself.
        return inflater.inflate(R.layout.main_fragment_store, container, false)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initData()
        initHandler()
        initView()
    }

    /**
     * Makes new, empty lists on every view creation. A recreated view therefore starts empty
     * instead of adding to the items from an earlier load.
     */
    private fun initData() {
        storeRecommendList=ArrayList<GoodsBean>()
        storeNewList =ArrayList<GoodsBean>()
        storeLiveList=ArrayList<GoodsBean>()

        sharedPreferences = activity!!.getSharedPreferences("User", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        userId= sharedPreferences.getInt("userId",0)

    }

    private fun initView() {

        // The adapter reference is kept so the click listener can be set after the Banner chain
        // has finished.
        val adapter = ImageNetAdapter(BannerBean.getTestData3())


        requireView().findViewById<Banner>(R.id.store_fm_banner)
                .setAdapter(adapter).setLoopTime(20000).addBannerLifecycleObserver(
                        activity
                )
                .setIndicator(CircleIndicator(activity))

        adapter.setOnBannerListener(object : OnBannerListener<Any> {
            override fun OnBannerClick(data: Any?, position: Int) {
                // The position of the clicked page is passed as adIndex. A tap on the third page,
                // for example, sends 2.
                startActivity(Intent(activity, AdsActivity::class.java).putExtra("adIndex", position))
            }
        })
        requireView().findViewById<ImageView>(R.id.store_iv_scan).setOnClickListener {
            intent = Intent(activity, ScanActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.store_ll_search)
                .setOnClickListener {
                    intent = Intent(activity, SearchActivity::class.java)

                    startActivity(intent)
                }


        requireView().findViewById<ImageView>(R.id.store_iv_notice).setOnClickListener {
            intent = Intent(activity, NoticeActivity::class.java)
            startActivity(intent)
        }

        //hot
        requireView().findViewById<TextView>(R.id.top_more).setOnClickListener{
            intent = Intent(activity, GameTypeActivity::class.java)
            startActivity(intent)
        }

        //new
        storeNewAdapter = StoreLikeAdapter(storeNewList!!)
        // Vertical scrolling is turned off so the grid does not scroll by itself. With 2 columns,
        // 10 goods lay out as 5 rows.
        val layoutManager: RecyclerView.LayoutManager = object : GridLayoutManager(context, 2) {

            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        requireView().findViewById<RecyclerView>(R.id.store_game_new_top_rv).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.store_game_new_top_rv).adapter = storeNewAdapter
        storeNewAdapter!!.setOnItemClickListener { adapter, view, i ->
            if(userId==0){
                MyToast("请先登录后，再查看详情")
            }else{
                // The index comes from the same list the adapter shows, so the position of the
                // clicked row matches a GoodsBean.
                val goodsBean=storeNewList!![i]

                val intent = Intent(activity, RecommDetailsActivity::class.java)
                intent.putExtra("goodsId",goodsBean.id)
                startActivity(intent)
            }
        }

        requireView().findViewById<TextView>(R.id.store_game_new_more).setOnClickListener {
            intent = Intent(activity, GameTypeActivity::class.java)
            startActivity(intent)
        }

        //new-end
        val layoutManager2: RecyclerView.LayoutManager = object : GridLayoutManager(context, 4) {

            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        // Only the layout manager is set here. The adapter for this grid is created later, when
        // message 2 arrives from getHotData.
        requireView().findViewById<RecyclerView>(R.id.top_rv)?.layoutManager = layoutManager2
        // Both requests are sent here, after initHandler, because their callbacks post to
        // mHandler.
        getRecommend()//获取推荐



        getHotData()
    }

    override fun onStart() {
        super.onStart()
        // Runs again every time the fragment becomes visible, so the notice badge is refreshed
        // each time and not only once. Fragment lifecycle calls onStart after onViewCreated, so
        // mHandler is already set.
        msgLatestMsg()
    }
    private fun initHandler() {
        // The no-argument Handler binds to the looper of the thread that runs onViewCreated.
        // Whatever thread a callback sends from, the view changes below happen on that looper.
        mHandler = object : Handler(){
            override fun handleMessage(msg: Message) {
                // Replies that arrive after the view is gone are dropped; a new view asks again.
                if (view == null) return
                when (msg.what) {
                    // Code 0 has an empty branch. Codes this when does not list, such as the 1
                    // that getRecommend sends, fall through without any effect.
                    0 -> {

                    }

                    // hot game categories loaded
                    2 -> {
                        // A new adapter is built for each message 2 and replaces the one before
                        // it. The click listener holds on to this hotList.
                        var hotList=msg.obj as ArrayList<StoreHotGameBean>
                        storeHotGameAdapter = StoreHotGameAdapter(hotList)
                        requireView().findViewById<RecyclerView>(R.id.top_rv)?.adapter = storeHotGameAdapter


                        storeHotGameAdapter!!.setOnItemClickListener { adapter, view, i ->
                            Logs.d("进入游戏分类列表" + hotList[i].name)
                            val intent = Intent(activity, GameFilterActivity::class.java)
                            intent.putExtra("name",hotList[i].name)
                            intent.putExtra("id",hotList[i].id)
                            startActivity(intent)
                        }


                    }


                    // goods list loaded
                    3  -> {
                        // Nothing is passed with this message. The list was already changed in
                        // place by getRecommend, so this only redraws the grid.
                        storeNewAdapter?.notifyDataSetChanged()
                    }

                    // new notice flag
                    5  -> {
                        // The value comes from optBoolean, which gives false when "data" is
                        // missing. In that case the badge is hidden.
                        var newNotice=msg.obj as Boolean
                        if(newNotice){
                            requireView().findViewById<ImageView>(R.id.store_iv_notice_new)?.visibility = View.VISIBLE
                        }else{
                            requireView().findViewById<ImageView>(R.id.store_iv_notice_new)?.visibility = View.GONE
                        }
                    }

                }
            }
        }

    }

    private fun msgLatestMsg() {

        val headers = HashMap<String, String>()
        val params = HashMap<String, String>()
        // Sent even when userId is 0, as the string "0".
        params["userId"] = ""+userId
        RequestManager().doGet(Url.MSG_LATESTMSG, headers, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call?, result: String) {
                    //对返回结果result的处理
                    Logs.d("result: ${result}")
                    if (TextUtils.isEmpty(result)){
                        return
                    }

                    val jsonObject = JSONObject(result)
                    // Only code 0 is acted on. Any other code ends the callback without posting a
                    // message, so the badge keeps its last state.
                    if (jsonObject.optInt("code")==0){

                        var data=jsonObject.optBoolean("data")
                        val msg: Message = mHandler.obtainMessage()
                        msg.what = 5
                        msg.obj =data
                        mHandler.sendMessage(msg)
                    }


                }
                override fun failed(call: Call?, e: java.lang.Exception?) {
                    //请求失败的处理
                    Logs.d("result: failed$e")
                }
            })
    }
    private fun getRecommend() {

        val headers = HashMap<String, String>()
        val params = HashMap<String, String>()
        // Both fixed values are sent as string parameters. Only the userId parameter changes
        // between calls.
        params["length"] = "10000"
        params["state"] = "1"

        if (userId!=0){
            params["userId"] = ""+userId
        }
        RequestManager().doGet(Url.GOODS_PAGE, headers, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call?, result: String) {
                    //对返回结果result的处理
                    Logs.d("result: ${result}")
                    if (TextUtils.isEmpty(result)){
                        return
                    }
                    val jsonObject = JSONObject(result)
                    if (jsonObject.optInt("code")==0){
                        val jsonArray = jsonObject.optJSONArray("data")
                        // Each element becomes one GoodsBean. When the array is empty, no message
                        // is sent and the grid stays empty.
                        for (i in 0 until jsonArray.length()){
                            val jo = jsonArray.getJSONObject(i)

                            val id = jo.optInt("id")
                            val isMark = jo.optInt("isMark")
                            val deviceType = jo.optInt("deviceType")
                            val gameType= jo.optInt("gameType")
                            val dealType= jo.optInt("dealType")
                            val accountType= jo.optInt("accountType")
                            val saleType= jo.optInt("saleType")
                            val area=jo.optString("area")
                            val server=jo.optString("server")
                            val title=jo.optString("title")
                            val price = jo.optInt("price")
                            val pic = jo.optString("pic")

                            var accountRemark=""
                            var equipmentRemark=""
                            var petRemark=""
                            var level=""
                            var personScore=""
                            var gameCurrency=""
                            var godBeast=""
                            var profession=""
                            var united=""



                             // fields after the first failing one stay empty
                             try {
                                 // extraInfo arrives as a JSON string inside the item and is
                                 // parsed by fastjson into ExtraInfoBean. If parsing throws, all
                                 // nine extra fields stay empty strings.
                                 val extraInfoBean= JSON.parseObject(jo.optString("extraInfo"),ExtraInfoBean::class.java)
                                 accountRemark=extraInfoBean.accountRemark
                                 equipmentRemark=extraInfoBean.equipmentRemark
                                 petRemark=extraInfoBean.petRemark
                                 level=extraInfoBean.level
                                 personScore=extraInfoBean.personScore
                                 gameCurrency=extraInfoBean.gameCurrency
                                 godBeast=extraInfoBean.godBeast
                                 profession=extraInfoBean.profession
                                 united=extraInfoBean.united
                             } catch (e: Throwable) {
                             }


                            val isBindCard = jo.optInt("isBindCard")
                            val isBindPhone= jo.optInt("isBindPhone")
                            val isBindEmail = jo.optInt("isBindEmail")
                            val account=jo.optString("account")
                            val pwd=jo.optString("pwd")
                            val notePhone=jo.optString("notePhone")


                            val goodsBean=GoodsBean(
                                id ,
                                isMark ,
                                deviceType ,
                                gameType,
                                dealType,
                                accountType,
                                saleType,
                                area,
                                server,
                                title,
                                price ,
                                pic ,

                                accountRemark,
                                equipmentRemark,
                                petRemark,
                                level,
                                personScore,
                                gameCurrency,
                                godBeast,
                                profession,
                                united,

                                isBindCard ,
                                isBindPhone ,
                                isBindEmail ,
                                account,
                                pwd,
                                notePhone,
                            )
                            // Items are appended to the lists, never replacing them. Calling this
                            // twice on the same lists would show every item twice.
                            storeRecommendList!!.add(goodsBean)
                            storeNewList!!.add(goodsBean)
                            storeLiveList!!.add(goodsBean)
                            // The refresh is posted once, after the last item has been added, and
                            // not once per item. For 3 items it is sent when i is 2.
                            if (i==jsonArray.length()-1){
                                mHandler.sendEmptyMessage(1)
                                mHandler.sendEmptyMessage(3)
                            }
                        }



                    }


                }
                override fun failed(call: Call?, e: java.lang.Exception?) {
                    //请求失败的处理
                    Logs.d("result: failed$e")
                }
            })
    }


    private fun getHotData() {

        val headers = HashMap<String, String>()
        val params = HashMap<String, String>()
        // Asks the type list for type "2". The reply becomes the category grid.
        params["type"] = "2"
        RequestManager().doGet(Url.TYPE_LIST, headers, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call?, result: String) {
                    Logs.d("result: ${result}")
                    if (TextUtils.isEmpty(result)){
                        return
                    }
                    val jsonObject = JSONObject(result)
                    if (jsonObject.optInt("code")==0){
                        val jsonArray = jsonObject.optJSONArray("data")
                        val dataList = ArrayList<StoreHotGameBean>()
                        // The order from the server is kept in dataList, apart from the items
                        // skipped below.
                        for (i in 0 until jsonArray.length()) {
                            val jo = jsonArray.getJSONObject(i)
                            val tag=jo.optString("tag")
                            // An entry whose tag equals this literal is left out of the grid, and
                            // the loop moves on to the next element.
                            if ("热" == tag){
                                continue
                            }
                            val id=jo.optInt("id")
                            val name=jo.optString("name")
                            val logoUrl=jo.optString("logoUrl")
                            val firstWord=jo.optString("firstWord")
                            dataList.add(StoreHotGameBean(id,firstWord,name,logoUrl,tag))
                        }
                        // The message is posted even when dataList ends up empty, so the grid gets
                        // an adapter with no items.
                        val msg: Message = mHandler.obtainMessage()
                        msg.what = 2
                        msg.obj =dataList
                        mHandler.sendMessage(msg)
                    }
                }
                override fun failed(call: Call?, e: java.lang.Exception?) {
                    //请求失败的处理
                    Logs.d("result: failed$e")
                }
            })
    }

    fun MyToast(data: String) {
        // Uses the fragment's activity as context and shows the text briefly with LENGTH_SHORT.
        Toast.makeText(activity, data, Toast.LENGTH_SHORT).show()
    }
}
