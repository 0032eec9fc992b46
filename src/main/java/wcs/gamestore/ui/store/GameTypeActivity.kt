/*
 * Loads the game type list from the server and shows it in a RecyclerView with section headers and
 * a side index bar. onCreate runs initData, initHandler, initView and initEvent in that order,
 * because getGameTypeList's callback posts message 1 to mHandler and that message uses the index
 * bar and layout manager created in initView. The network callback only fills storeHotgameList.
 * The adapter, header decoration and index bar are all bound later, inside the Handler.
 */
package wcs.gamestore.ui.store

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import java.util.HashMap
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject
import wcs.gamestore.R
import wcs.gamestore.model.GameBean
import wcs.gamestore.model.StoreHotGameBean
import wcs.gamestore.ui.sell.GameSelectAdapter
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager
import wcs.gamestore.widget.bar.IndexBar
import wcs.gamestore.widget.bar.InitialBean
import wcs.gamestore.widget.bar.TitleItemDecoration

class GameTypeActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Created in initHandler. It is lateinit, so getGameTypeList must not run before initHandler,
     * or the callback throws when it reaches mHandler.
     */
    private lateinit var mHandler: Handler
    /**
     * The same instance is set on the RecyclerView in initView and later handed to the index bar
     * through setmLayoutManager, so both work on one list layout.
     */
    private var mManager: LinearLayoutManager? = null
    private var sell_fm_indexBar: IndexBar? = null
    private var sell_fm_tv_indexBarHint: TextView? = null
    /**
     * Replaced with a new list on each successful response and read by message 1 to build the
     * rows.
     */
    var storeHotgameList: MutableList<StoreHotGameBean> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_type)
        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initHandler(){
        // Handler() binds to the looper of the thread running onCreate, which is the main thread,
        // so handleMessage can touch views whatever thread the network callback uses.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    1 ->{
                        // Each game type becomes its own InitialBean holding a one-element
                        // GameBean list, grouped under the type's type field. For example, three
                        // types give three InitialBeans with one GameBean each.
                        val datas: MutableList<InitialBean> = ArrayList()
                        for (i in 0 until storeHotgameList.size) {
                            val listBean: MutableList<GameBean> = ArrayList()
                            val gameBean = GameBean()
                            gameBean.gameName =storeHotgameList[i].name
                            // GameBean is reused for type rows: gameType carries the type id and
                            // logoUrl carries the type image.
                            gameBean.gameType =storeHotgameList[i].id
                            gameBean.logoUrl =storeHotgameList[i].imageUrl
                            listBean.add(gameBean)
                            val detailBean = InitialBean()
                            detailBean.data = listBean
                            detailBean.initial = storeHotgameList[i].type
                            datas.add(detailBean)
                        }
                        // The adapter and the TitleItemDecoration get the same datas list, so each
                        // header lines up with its adapter row.
                        val mAdapter = GameSelectAdapter(this@GameTypeActivity,datas,1)
                        findViewById<RecyclerView?>(R.id.sell_fm_rv)?.adapter = mAdapter
                        //添加分割线
                        findViewById<RecyclerView?>(R.id.sell_fm_rv)?.addItemDecoration( TitleItemDecoration(this@GameTypeActivity, datas))
                        // Each setter returns the bar, so the calls chain together and end with
                        // invalidate, which redraws the bar with the new data.
                        sell_fm_indexBar!!.setmPressedShowTextView(sell_fm_tv_indexBarHint)//设置HintTextView
                                .setNeedRealIndex(true)//设置需要真实的索引
                                .setmLayoutManager(mManager)//设置RecyclerView的LayoutManager
                                .setmSourceDatas(datas)//设置数据
                                .invalidate()
                        // The bar is made visible only after its data source has been set.
                        sell_fm_indexBar!!.visibility = View.VISIBLE
                    }


                }
            }
        }
    }
    private fun initView(){
        findViewById<ImageView>(R.id.titlebar_iv_back).visibility = View.VISIBLE
        findViewById<TextView>(R.id.titlebar_tv_content).text ="购买游戏类型"
        mManager = LinearLayoutManager(this)
        // The layout manager is attached before any adapter arrives.
        findViewById<RecyclerView>(R.id.sell_fm_rv)!!.layoutManager = mManager
        sell_fm_tv_indexBarHint  = findViewById(R.id.sell_fm_tv_indexBarHint)
        sell_fm_indexBar  = findViewById(R.id.sell_fm_indexBar)

    }

    private fun initEvent(){
        getGameTypeList()
    }
    /**
     * Requests the type list with type=2 and an empty header map. On code 0 it rebuilds
     * storeHotgameList and posts message 1. An empty body or a non-zero code changes nothing, and
     * a failed call only logs.
     */
    private fun getGameTypeList() {
        val header: Map<String, String> = HashMap()
        val requestParams: MutableMap<String, String> = HashMap()
        requestParams["type"] = "2"

        val call = RequestManager().doGet(Url.TYPE_LIST, header, requestParams)
        call.execute(object : BasicCallback() {

            override fun succeed(call: Call?, result: String) {
                Logs.d("result: $result")
                if (TextUtils.isEmpty(result)) {
                    return
                }
                val jsonObject = JSONObject(result)
                val code = jsonObject.optInt("code")
                if (code == 0) {
                    val dataArray: JSONArray = jsonObject.optJSONArray("data")
                    // A new list replaces the old one, so a repeated load doesn't add duplicates.
                    storeHotgameList = ArrayList()
                    for (i in 0 until dataArray.length()) {
                        val data: JSONObject = dataArray.getJSONObject(i)
                        // Entries whose tag equals "热" are skipped. Every other entry is kept,
                        // including one with no tag, because optString then gives an empty string.
                        if (("热" != data.optString("tag"))) {
                        val id: Int = data.optInt("id")
                        val name: String = data.optString("name")
                        val logoUrl: String = data.optString("logoUrl")
                        val firstWord:String = data.optString("firstWord")
                        val tag:String=data.optString("tag")
                        storeHotgameList.add(StoreHotGameBean(id,firstWord,name,logoUrl,tag))
                        }
                    }
                    // Sent even when every entry was filtered out; the list then gets an empty
                    // adapter.
                    mHandler.sendEmptyMessage(1)
                            }
            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed$e")
            }
        })
    }
    /**
     * The title bar back image finishes the activity; other ids are ignored.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            //返回
            R.id.titlebar_iv_back -> finish()
        }
    }
    private fun initData() {

    }
}
