/*
 * Shows the signed-in user's goods for one sale state and lets them delist, edit or dispatch each
 * item. The state comes from the fragment arguments and the user id from the host activity's
 * shared preferences. On each resume a single GET fetches the list, which is parsed into
 * SellGoodsBean objects and handed to mHandler; the handler builds a GoodsStateAdapter and wires
 * its item, negative and positive clicks. Button clicks go through clickEvent to FillActivity,
 * goodsDown or orderSend. The two POST actions report their outcome as a toast through the same
 * handler and reload the list on success.
 */
package wcs.gamestore.ui.my

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import okhttp3.Call

import wcs.gamestore.R
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.model.SellGoodsBean
import wcs.gamestore.ui.sell.FillActivity
import wcs.gamestore.ui.sell.GoodsStateAdapter
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

class GoodsChannelFragment() :Fragment() {
    // The system recreates a fragment with the empty constructor, so the state travels in the
    // arguments and the activity is the one it is attached to.
    constructor(goodsState: Int) : this() {
        arguments = Bundle().apply { putInt("goodsState", goodsState) }
    }
    /**
     * Set in onAttach and used for toasts, shared preferences and intent contexts.
     */
    private lateinit var activity: MyGoodsListActivity
    /**
     * Read from the arguments on every access. requireArguments throws if no arguments were set,
     * and getInt yields 0 if the key is absent.
     */
    private val goodsState get() = requireArguments().getInt("goodsState")

    /**
     * Created in initHandler. A message with what 0 carries a parsed list, and one with what 1
     * carries text to toast.
     */
    private lateinit var mHandler: Handler
    /**
     * A value of 0 means not logged in, and getOrderList then stops before sending anything.
     */
    private var userId: Int = 0
    /**
     * Replaced by a new adapter each time a list arrives.
     */
    var goodsStateAdapter:GoodsStateAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.order_fragment, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if any other activity hosts this fragment.
        activity = context as MyGoodsListActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // initData must run before onResume's getOrderList, which returns early while userId is still 0, and
        // initHandler too because the request callbacks use the lateinit mHandler.
        initData()
        initHandler()
        // Only the layout manager is set here; the adapter is attached later, when the list
        // arrives through mHandler.
        val layoutManager= LinearLayoutManager(activity)
        layoutManager.orientation= LinearLayoutManager.VERTICAL
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.order_fm_rv)
        recyclerView.layoutManager = layoutManager
    }

    // The pager resumes only the shown page, so each page loads its list when it is shown.
    override fun onResume() {
        super.onResume()
        getOrderList()
    }

    private fun initData() {
        // Falls back to 0 when no id is stored, which every request method treats as logged out.
        userId = activity.sharedPreferences.getInt("userId", 0)
    }

    private fun initHandler() {
        // The no-argument Handler binds to the looper of the creating thread, which is the main
        // thread in onViewCreated, so handleMessage can touch views whichever thread the request
        // callbacks run on.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // Only getOrderList sends what 0, and it always sends an ArrayList of
                        // SellGoodsBean, so this cast matches.
                        val storeList: ArrayList<SellGoodsBean> = msg.obj as ArrayList<SellGoodsBean>
                        Logs.d("storeList.size:" + storeList.size)
                        // A fresh adapter per response means a reload after goodsDown or orderSend
                        // swaps the whole list rather than updating rows.
                        goodsStateAdapter = GoodsStateAdapter(activity, storeList)

                        // view is null if the fragment's view is gone before the response arrives,
                        // and then no adapter is attached.
                        view?.findViewById<RecyclerView>(R.id.order_fm_rv)?.adapter = goodsStateAdapter

                        goodsStateAdapter?.onItemClickListener=object : BaseQuickAdapter.OnItemClickListener{
                            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                                // position indexes the same storeList the adapter was built from,
                                // so the tapped row and the bean match.
                                val sellGoodsBean = storeList[position]
                                val intent = Intent(activity, GoodsDetailsActivity::class.java)
                                intent.putExtra("goodsId", sellGoodsBean.id)
                                intent.putExtra("goodsState", sellGoodsBean.state)
                                startActivity(intent)
                            }

                        }

                        // The negative button maps to button 0 in clickEvent.
                        goodsStateAdapter?.setNegativeClickListener(object : GoodsStateAdapter.NegativeClick {
                            override fun onClick(sellGoodsBean: SellGoodsBean) {
                                clickEvent(0, sellGoodsBean = sellGoodsBean)
                            }
                        })

                        // The positive button maps to button 1 in clickEvent.
                        goodsStateAdapter?.setPositiveClickListener(object : GoodsStateAdapter.PositiveClick {
                            override fun onClick(sellGoodsBean: SellGoodsBean) {
                                clickEvent(1, sellGoodsBean = sellGoodsBean)
                            }
                        })

                    }

                    // Shows text from goodsDown or orderSend: either the server's msg or the fixed
                    // failure text.
                    1 -> activity.MyToast("" + msg.obj)
                }
            }
        }
    }

    private fun getOrderList() {
        if (userId == 0) {
            activity.MyToast("请先登录后再进行查询订单")
            return
        }
        // A new list is built on every call, so results never pile up across reloads.
        val storeList = ArrayList<SellGoodsBean>()
        val headParamsMap = HashMap<String, String>()
        val params = HashMap<String, String>()
        // Page 1 with a length of 10000 asks for the whole list in one page. For example, state 2
        // and userId 42 send state=2 and userId=42.
        params["length"] = "10000"
        params["orderAsc"] = ""
        params["orderBy"] = ""
        params["page"] = "1"
        params["state"] = "$goodsState"
        params["userId"] = "$userId"

        RequestManager()
                .doGet(Url.GOODS_MYPAGE, headParamsMap, params)
                .execute(object : BasicCallback() {
                    override fun failed(call: Call?, e: Exception?) {
                        Logs.d("result: failed$e")
                    }

                    @Throws(Exception::class)
                    override fun succeed(call: Call?, result: String) {
                        Logs.d("result: $result")
                        // An empty body or a non-zero code ends here without a message, so the
                        // list on screen stays as it was.
                        if (TextUtils.isEmpty(result)) return
                        val json = org.json.JSONObject(result)
                        val code = json.optInt("code")
                        if (code != 0) return

                        // The opt getters give 0 or an empty string for missing fields, so a
                        // partial item still becomes a SellGoodsBean.
                        val jsonArray = json.optJSONArray("data")
                        val length = jsonArray.length()
                        for (i in 0 until length) {
                            val innerObject = jsonArray.getJSONObject(i)
                            val id = innerObject.optInt("id")
                            val state = innerObject.optInt("state")
                            val pic = innerObject.optString("pic")
                            val title = innerObject.optString("title")
                            val area = innerObject.optString("area")
                            val server = innerObject.optString("server")
                            val price = innerObject.optString("price")
                            val gameType = innerObject.optInt("gameType")
                            val sellGoodsBean = SellGoodsBean(id, state, pic, title, area, server, price, gameType)
                            storeList.add(sellGoodsBean)
                        }

                        // The parsed list goes to handleMessage case 0, which builds the adapter.
                        val message = mHandler.obtainMessage()
                        message.what = 0
                        message.obj = storeList
                        mHandler.sendMessage(message)
                    }
                })
    }

    /**
     * button is 0 for the negative button and 1 for the positive one. States -1, 1 and 11 delist on
     * negative and open FillActivity on positive; 12 delists or calls orderSend; 0 only acts on
     * positive; 2 and any other state do nothing.
     */
    fun clickEvent(button:Int,sellGoodsBean: SellGoodsBean) {
        // Only id and gameType are copied from the row; every other field is zero or empty, so
        // FillActivity receives just those two values. The Parcelable casts below select the
        // Parcelable overload of putExtra.
        val goodsBean= GoodsBean(sellGoodsBean.id,0,0,sellGoodsBean.gameType,0,0,0,"","","",0,"","","","","","","","","","",0,0,0,"","","")
        when(sellGoodsBean.state){
            -1->{
                if(button == 0){ //下架
                    goodsDown(sellGoodsBean.id)
                }else{
                    val intent = Intent(activity, FillActivity::class.java)
                    intent.putExtra("goodsBean", goodsBean as Parcelable)
                    startActivity(intent)
                }
            }
            0->{
                if(button == 0){
                }else{
                    val intent = Intent(activity, FillActivity::class.java)
                    intent.putExtra("goodsBean", goodsBean as Parcelable)
                    startActivity(intent)
                }
            }
            1->{
                if(button == 0){ //下架
                    goodsDown(sellGoodsBean.id)
                }else {
                    val intent = Intent(activity, FillActivity::class.java)
                    intent.putExtra("goodsBean", goodsBean as Parcelable)
                    startActivity(intent)
                }
            }
            11->{
                if(button == 0){//下架
                    goodsDown(sellGoodsBean.id)
                }else{
                    val intent = Intent(activity, FillActivity::class.java)
                    intent.putExtra("goodsBean", goodsBean as Parcelable)
                    startActivity(intent)
                }
            }
            12->{
                if(button == 0){
                    goodsDown(sellGoodsBean.id)
                }else{
                    orderSend(sellGoodsBean.id)
                }
            }
            2->{}

        }
    }

    private fun goodsDown(goodsId: Int) {
        // The id is read again from preferences here rather than taken from the field, and it
        // shadows that field inside this method.
        val userId = activity.sharedPreferences.getInt("userId", 0)
        if (userId == 0) {
            activity.MyToast("请先登录后，再进行操作")
            return
        }
        val headParamsMap = java.util.HashMap<String, String>()
        val params = java.util.HashMap<String, String>()
        params["goodsId"] = "$goodsId"
        params["userId"] = "$userId"
        Logs.d("goodsId:$goodsId")
        Logs.d("userId:$userId")

        // One message is obtained per request and sent once, from whichever callback runs; an
        // empty success body sends none.
        val message = mHandler.obtainMessage()
        RequestManager()
                .doPost(Url.GOODS_DOWN, headParamsMap, params) //使用参数：params
                .execute(object : BasicCallback() {
                    override fun failed(call: Call?, e: Exception?) {
                        Logs.d("result: failed$e")
                        message.what = 1
                        message.obj = "操作失败"
                        mHandler.sendMessage(message)
                    }

                    @Throws(Exception::class)
                    override fun succeed(call: Call?, result: String) {
                        Logs.d("result: $result")
                        if (TextUtils.isEmpty(result)) return
                        val json = org.json.JSONObject(result)
                        val code = json.optInt("code")
                        // Code 0 reloads the list. The server's msg is toasted for any code, so a
                        // refusal is shown as well.
                        if (code == 0) { //成功
                            getOrderList()
                        }
                        val msg = json.optString("msg")
                        message.what = 1
                        message.obj = msg
                        mHandler.sendMessage(message)
                    }
                })
    }

    /**
     * Works like goodsDown but posts to Url.ORDER_SEND; clickEvent calls it only for the positive
     * button on state 12.
     */
    private fun orderSend(goodsId: Int) {
        val userId = activity.sharedPreferences.getInt("userId", 0)
        if (userId == 0) {
            activity.MyToast("请先登录后，再进行操作")
            return
        }
        val headParamsMap = java.util.HashMap<String, String>()
        val params = java.util.HashMap<String, String>()
        params["goodsId"] = "$goodsId"
        params["userId"] = "$userId"
        Logs.d("goodsId:$goodsId")
        Logs.d("userId:$userId")

        val message = mHandler.obtainMessage()
        RequestManager()
                .doPost(Url.ORDER_SEND, headParamsMap, params) //使用参数：params
                .execute(object : BasicCallback() {
                    override fun failed(call: Call?, e: Exception?) {
                        Logs.d("result: failed$e")
                        message.what = 1
                        message.obj = "操作失败"
                        mHandler.sendMessage(message)
                    }

                    @Throws(Exception::class)
                    override fun succeed(call: Call?, result: String) {
                        Logs.d("result: $result")
                        if (TextUtils.isEmpty(result)) return
                        val json = org.json.JSONObject(result)
                        val code = json.optInt("code")
                        if (code == 0) { //成功
                            getOrderList()
                        }
                        val msg = json.optString("msg")
                        message.what = 1
                        message.obj = msg
                        mHandler.sendMessage(message)
                    }
                })
    }
}
