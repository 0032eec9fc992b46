/*
 * Shows the signed-in user's chat contacts as a vertical list, one row per goods item, and opens a
 * chat screen when a row is tapped. onViewCreated runs four steps in order: read the stored phone,
 * create the Handler, set up the title and RecyclerView, then request the contact list. The GET
 * callback turns the JSON reply into ContactsBean objects, keeping only busType 1 entries and the
 * first entry for each goodsId. It posts that list to the Handler as message 0. The Handler then
 * builds a new ChatAdapter, attaches it to the view and wires the click that passes the row's
 * users, goods and order to ChatDetailsActivity.
 */
package wcs.gamestore.ui.chat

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
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter

import java.util.ArrayList
import java.util.HashMap

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.model.ContactsBean
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

class ChatFragment : Fragment() {
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Replaced by a new adapter each time a contact list arrives, not updated in place.
     */
    var chatAdapter: ChatAdapter? = null
    /**
     * Read once from preferences in initData; null means no request is made.
     */
    var phone: String? = null

    private lateinit var mHandler: Handler

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_fragment_chat, container, false)
    }

    /**
     * Order matters: initData sets phone, which getChatContact needs. initHandler must run before
     * initEvent, because the request callback posts to the lateinit mHandler.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initData() {
        // The fragment must be attached here, since activity is forced non-null; the phone comes
        // from the "User" preferences file.
        sharedPreferences = activity!!.getSharedPreferences("User", Context.MODE_PRIVATE)
        phone = sharedPreferences.getString("phone", null)
    }

    private fun initView() {
        requireView().findViewById<TextView>(R.id.titlebar_tv_content)!!.text = "消息"
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // No adapter is set here; the list stays empty until the Handler receives a contact list.
        requireView().findViewById<RecyclerView>(R.id.chat_rv)!!.layoutManager = linearLayoutManager
    }

    private fun initHandler() {
        // The no-argument Handler binds to the Looper of the thread that calls onViewCreated, so
        // the list is applied to the RecyclerView on that thread.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // Message 0, carrying an ArrayList of ContactsBean, is the only message handled;
                // others are ignored.
                if (msg.what == 0) {
                    val contactsList: ArrayList<ContactsBean> =
                        msg.obj as ArrayList<ContactsBean>
                    Logs.d("storeList.size:" + contactsList.size)
                    chatAdapter = ChatAdapter(contactsList)
                    // The view is gone when the list arrives after the user left the screen.
                    view?.findViewById<RecyclerView?>(R.id.chat_rv)?.adapter = chatAdapter
                    chatAdapter!!.onItemClickListener =
                        BaseQuickAdapter.OnItemClickListener { adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int ->
                            val bean = contactsList[position]
                            val intent = Intent(activity, ChatDetailsActivity::class.java)
                            // userPhone is the signed-in user's own phone, while user1Phone and
                            // user2Phone come from the contact record.
                            intent.putExtra("userPhone", phone)
                            intent.putExtra("user1Phone", bean.user1Phone)
                            intent.putExtra("user1Tittle", bean.user1Tittle)
                            intent.putExtra("user2Phone", bean.user2Phone)
                            intent.putExtra("user2Tittle", bean.user2Tittle)
                            // goodsId is an Int in the bean and is sent as a String extra, e.g. 42
                            // becomes "42".
                            intent.putExtra("goodsId", "" + bean.goodsId)
                            intent.putExtra("orderId", bean.orderId)
                            startActivity(intent)
                        }
                }
            }
        }
    }

    private fun initEvent() {
        getChatContact()
    }

    //获取购买的最新的消息聊天列表
    private fun getChatContact() {
        // Without a stored phone the request is skipped and the list stays empty.
        if (null == this.phone) {
            return
        }
        val headerMap: Map<String, String> = HashMap()
        val urlParamsMap: MutableMap<String, String> = HashMap()
        // The phone is the only query parameter, and no headers are sent.
        urlParamsMap["phone"] = "" + phone

        RequestManager()
            .doGet(Url.CHAT_CONTACT, headerMap, urlParamsMap)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call?, result: String) {
                    Logs.d("result: $result")
                    // An empty body ends the callback without posting anything, so the screen
                    // keeps its current state.
                    if (TextUtils.isEmpty(result)) return
                    val jsonObject = JSONObject(result)

                    val code = jsonObject.optInt("code")
                    // Only a reply with code 0 is parsed; any other code, or a missing one that
                    // optInt reads as 0 only when absent, is handled the same way as 0 here.
                    if (code == 0) {
                        val dataJSONArray = jsonObject.optJSONArray("data")
                        val contactsList: ArrayList<ContactsBean> =
                            ArrayList<ContactsBean>()
                        val dataJSONArrayLen = dataJSONArray.length()
                        (0 until dataJSONArrayLen).forEach {
                            val dataJSONObject = dataJSONArray.getJSONObject(it)
                            val busType = dataJSONObject.optInt("busType")
                            // Entries whose busType is not 1 are skipped; return@forEach moves on
                            // to the next index rather than ending the loop.
                            if (busType != 1) return@forEach
                            val user1JSONObject = dataJSONObject.optJSONObject("user1")
                            val user1Tittle = user1JSONObject.optString("tittle")
                            val user1Id = user1JSONObject.optInt("id")
                            val user1Name = user1JSONObject.optString("name")
                            val user1Phone = user1JSONObject.optString("phone")

                            val user2JSONObject = dataJSONObject.optJSONObject("user2")
                            val user2Tittle = user2JSONObject.optString("tittle")
                            val user2Id = user2JSONObject.optInt("id")
                            val user2Name = user2JSONObject.optString("name")
                            val user2Phone = user2JSONObject.optString("phone")

                            val goodsInfoJSONObject = dataJSONObject.optJSONObject("goodsInfo")
                            val goodsId = goodsInfoJSONObject.optInt("id")
                            val goodsName = goodsInfoJSONObject.optString("name")

                            // picUrl holds a JSON array as text; wrap it so it can be parsed
                            val picUrlJSONStr =
                                "{\"picUrl\":" + goodsInfoJSONObject.optString("picUrl") + "}"
                            // e.g. picUrl text ["a.png","b.png"] becomes
                            // {"picUrl":["a.png","b.png"]}, and goodsPicUrl is "a.png". A missing,
                            // empty or unreadable array gives "".
                            Logs.d("picUrlJSONObject: " + picUrlJSONStr)
                            val picUrlJSONArray = try { JSONObject(picUrlJSONStr).optJSONArray("picUrl") } catch (e: JSONException) { null }
                            Logs.d("picUrlJSONArray: $picUrlJSONArray")
                            val goodsPicUrl = if (picUrlJSONArray != null && picUrlJSONArray.length() > 0) {
                                "" + picUrlJSONArray[0]
                            } else {
                                ""
                            }

                            val orderJSONObject = dataJSONObject.optJSONObject("orderInfo")
                            val orderId = orderJSONObject.optString("orderId")
                            // optInt gives 0 when totalMoney is missing, so ChatAdapter would then
                            // show "¥0".
                            val totalMoney = orderJSONObject.optInt("totalMoney")
                            // keep only one contact per goods
                            var isGoodsId = false
                            // Linear scan of the entries kept so far. With goodsIds 7, 7, 9 in the
                            // reply, the first 7 and the 9 are kept, and the second 7 is dropped
                            // even if its order differs.
                            contactsList.indices.forEach { i ->
                                Logs.d("contactsList.get(i).goodsId:" + contactsList[i].goodsId)
                                if (contactsList[i].goodsId == goodsId)
                                    isGoodsId = true
                            }
                            Logs.d("isGoodsId:$isGoodsId")
                            if (!isGoodsId)
                                contactsList.add(
                                    ContactsBean(
                                        user1Tittle,
                                        user1Id,
                                        user1Name,
                                        user1Phone,
                                        user2Tittle,
                                        user2Id,
                                        user2Name,
                                        user2Phone,
                                        goodsId,
                                        goodsName,
                                        goodsPicUrl,
                                        orderId,
                                        totalMoney
                                    )
                                )

                        }
                        // An empty result sends no message, so any adapter already shown is left
                        // unchanged.
                        if (contactsList.size > 0) {
                            val msg: Message = mHandler.obtainMessage()
                            msg.what = 0
                            msg.obj = contactsList
                            mHandler.sendMessage(msg)
                        }
                    }
                }

                // Failures are only logged; nothing is retried or shown to the user.
                override fun failed(call: Call?, e: Exception?) {
                    Logs.d("result: failed$e")
                }
            })
    }
}
