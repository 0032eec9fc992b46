/*
 * Shows the notices for the user id from checkUserId in a RecyclerView, and marks a notice as read
 * when it is tapped. onCreate creates noticeList first, then mHandler, then the views with an
 * empty NoticeAdapter, and only then calls msgPage, so the network callbacks find the list and the
 * Handler ready. Both requests parse JSON in their callbacks and pass UI work to mHandler. Message
 * 0 binds a new adapter with click handling once the list is filled, and message 1 shows a toast
 * and redraws the rows after a read attempt. The NoticeBean objects in noticeList are shared with
 * the adapter, so changing a bean's state changes what its row shows.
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
import java.util.ArrayList
import java.util.HashMap
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject
import wcs.gamestore.R
import wcs.gamestore.model.NoticeBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

class NoticeActivity : BaseActivity(), View.OnClickListener {
    private lateinit var mHandler: Handler
    /**
     * Created in initData and only ever added to. The adapters built in initView and in message 0
     * both wrap this same list.
     */
    var noticeList: ArrayList<NoticeBean>? = null
    var noticeAdapter: NoticeAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)
        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initData() {
        noticeList = ArrayList()
    }

    private fun initHandler(){
        // Bound to the main looper because it is created during onCreate, so the view work in
        // handleMessage runs on the UI thread.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0->{
                        Logs.d("storeList.size:"+noticeList!!.size)
                        // A new adapter over the filled list replaces the empty one from initView.
                        // The click listener is attached only to this new adapter, so taps do
                        // nothing before message 0 arrives.
                        noticeAdapter =NoticeAdapter(noticeList!!)
                        val noticeRecyclerView = findViewById<RecyclerView?>(R.id.notice_rv)
                        if (noticeRecyclerView != null) {
                            noticeRecyclerView.adapter = noticeAdapter
                        }
                        noticeAdapter!!.setOnItemClickListener(object :
                            BaseQuickAdapter.OnItemClickListener {
                            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                                // position indexes noticeList directly, because the adapter was
                                // built on that list.
                                msgReaded(noticeList?.get(position)!!)
                            }
                        })
                    }
                    1 -> {
                        // msg.obj holds the toast text from msgReaded. notifyDataSetChanged then
                        // rebinds the rows, so a bean whose state changed is redrawn.
                        MyToast(""+msg.obj)
                        noticeAdapter!!.notifyDataSetChanged()
                    }
                }
            }
        }
    }
    /**
     * Binds an adapter over the still-empty list, so the RecyclerView has one before any data
     * arrives.
     */
    private fun initView(){
        findViewById<TextView>(R.id.titlebar_tv_title).text = "通知"
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        val noticeRecyclerView = findViewById<RecyclerView?>(R.id.notice_rv)
        noticeRecyclerView!!.layoutManager = layoutManager
        noticeAdapter =NoticeAdapter(noticeList!!)
        findViewById<RecyclerView?>(R.id.notice_rv)?.adapter = noticeAdapter
    }
    private fun initEvent() {
        msgPage()
    }
    override fun onClick(view: View?) {
        when(view?.id){
            //返回
            R.id.titlebar_iv_back ->finish()
        }
    }
    /**
     * Fetches the user's notices in one call: page 1 with length 10000, state -1 and empty
     * ordering fields. Returns at once when checkUserId gives 0, leaving the list empty.
     */
    private fun msgPage() {
        val userId = checkUserId()
        if (userId == 0) {
            return
        }
        val header: Map<String, String> = HashMap()
        val requestParams: MutableMap<String, String> = HashMap()
        requestParams["length"] = "10000"
        requestParams["orderAsc"] = ""
        requestParams["orderBy"] = ""
        requestParams["page"] = "1"
        requestParams["state"] = "-1"
        requestParams["userId"] = "" + userId
        val call = RequestManager().doGet(Url.MSG_PAGE, header, requestParams)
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
                    for (i in 0 until dataArray.length()) {
                        val data: JSONObject = dataArray.getJSONObject(i)
                        val msgid: Int = data.optInt("id")
                        val type: Int = data.optInt("type")
                        val state: Int = data.optInt("state")
                        val busType: Int = data.optInt("busType")
                        val userId: Int = data.optInt("userId")
                        val goodsId: Int = data.optInt("goodsId")
                        val content: String = data.optString("content")
                        val createId: Int = data.optInt("createId")
                        val createTime: String = data.optString("createTime")
                        val updateId: Int = data.optInt("updateId")
                        val updateTime: String = data.optString("updateTime")

                        // Beans are appended to the existing noticeList rather than a new list, so
                        // the adapter keeps seeing the same list object.
                        noticeList?.add(
                            NoticeBean(
                                msgid,
                                type,
                                state,
                                busType,
                                userId,
                                goodsId,
                                content,
                                createId,
                                createTime,
                                updateId,
                                updateTime
                            )
                        )
                        // Message 0 is sent once, after the last element is added. With an empty
                        // data array it is never sent, and the empty adapter from initView stays
                        // in place.
                        if (i == dataArray.length() -1) {
                            val msg = mHandler.obtainMessage()
                            msg.what = 0
                            mHandler.sendMessage(msg)
                        }
                            }
                }
            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed$e")
            }
        })
    }

    /**
     * Tells the server that noticeBean was read and reports the outcome through message 1. Nothing
     * is sent when checkUserId gives 0.
     */
    fun msgReaded(noticeBean: NoticeBean) {
        val userId = checkUserId()
        if (userId == 0){
            return
        }
        val header: Map<String, String> = HashMap()
        val requestParams: MutableMap<String, String> = HashMap()
        requestParams["msgId"] = ""+noticeBean.id
        requestParams["userId"] = ""+ userId
        val call = RequestManager().doGet(Url.MSG_READED, header, requestParams)
        call.execute(object : BasicCallback() {
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: $result")
                if (TextUtils.isEmpty(result)) {
                    return
                }
                val jsonObject = JSONObject(result)
                val code = jsonObject.optInt("code")
                val msg = jsonObject.optString("msg")
                // Every path from here sends message 1 with a text in obj. The cases are code 0
                // with data "success", code 0 with any other data, a non-zero code (which uses the
                // server's msg), and a failed call.
                val message: Message = mHandler.obtainMessage()
                message.what =1
                if (code == 0) {
                    if ("success".equals(jsonObject.optString("data"))) {
                        message.arg1 =1
                        message.obj = "阅读成功"
                        // The bean in noticeList is changed in place, so the notifyDataSetChanged
                        // in message 1 redraws its row with state 1.
                        noticeBean.state=1
                    }else{
                        message.obj = "阅读失败"
                    }
                }else{
                    message.arg1 =1
                    message.obj = msg
                }
                mHandler.sendMessage(message)
            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed$e")
                val message: Message = mHandler.obtainMessage()
                message.what =1
                // The failure path sets no arg1 and leaves every bean's state unchanged.
                message.obj = "请求失败"
                mHandler.sendMessage(message)
            }
        })
    }
}
