/*
 * Shows the details of one goods listing tied to an order. onCreate reads the goods id from the
 * intent, builds a Handler on the creating thread, then starts a GET request whose callback turns
 * the JSON reply into a GoodsBean and posts message 0. The Handler answers that message by calling
 * setView, which fills the text fields and, when pictures exist, a swipeable image pager with one
 * dot tab per picture. goodsBean, picList and mGlide are shared state that setView must assign
 * before the pager adapter reads them, and tapping a page opens a full-screen viewer over the
 * whole picture list.
 */
package wcs.gamestore.ui.my

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.android.material.tabs.TabLayout
import com.hitomi.tilibrary.transfer.TransferConfig
import com.hitomi.tilibrary.transfer.Transferee
import com.vansz.glideimageloader.GlideImageLoader
import kotlinx.android.synthetic.main.activity_order_detail.*
import okhttp3.Call
import org.json.JSONObject
import wcs.gamestore.R
import wcs.gamestore.model.ExtraInfoBean
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback

class OrderDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Kept from the intent and logged, but it is not sent with the detail request.
     */
    private var orderId = "0"
    /**
     * Defaults to 0 when the intent carries no "goodsId" extra, and that 0 is then sent as the
     * request parameter.
     */
    private var goodsId = 0
    /**
     * Assigned only in the request callback, so reading it earlier throws an
     * uninitialized-property error.
     */
    private lateinit var goodsBean: GoodsBean
    private lateinit var mHandler: Handler
    /**
     * Set in setView before the adapter is attached; the safe call in instantiateItem skips
     * loading while it is still null.
     */
    var mGlide: RequestManager? = null
    /**
     * Filled in setView with one full address per entry of the pic array; every adapter method
     * assumes it is non-null.
     */
    var picList: ArrayList<String>? = null
    /**
     * Attached to the pager only after picList is filled, which getCount relies on because of its
     * non-null assertion.
     */
    val adapter: PagerAdapter = object : PagerAdapter() {
        override fun getCount(): Int {
            return picList!!.size
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view == o
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Each page keeps its own gallery in its tag, so destroyItem frees that page's one.
            val transfer = Transferee.getDefault(this@OrderDetailActivity)
            val view: View =
                LayoutInflater.from(this@OrderDetailActivity).inflate(R.layout.item_pic_list, container, false)
            view.tag = transfer
            val goodsDetailsImage = view.findViewById<ImageView>(R.id.pic_iv)

            // Each page shows the picture at its own position, while a tap hands the whole list to
            // the viewer.
            mGlide?.load(picList!![position])?.into(goodsDetailsImage)
            goodsDetailsImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    transfer!!.apply(
                        with(TransferConfig.build()) {
                            setImageLoader(GlideImageLoader.with(applicationContext))
                            setSourceUrlList(picList)
                            this
                        }.create()
                    ).show()
                }
            })
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The tag cast relies on instantiateItem having stored a Transferee on every page view
            // it created.
            container.removeView(`object` as View)
            (`object`.tag as Transferee).destroy()
        }
    }


    /**
     * Order matters: the layout must exist before any synthetic view is touched, and initHandler
     * must run before initEvent because the request callback sends to mHandler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initData() {
        goodsId = intent.getIntExtra("goodsId", 0)
        // The non-null assertion throws if the activity is started without an "orderId" string
        // extra.
        orderId = intent.getStringExtra("orderId")!!
    }

    private fun initHandler() {
        // The no-argument Handler binds to the Looper of the thread running onCreate, so setView
        // runs on that thread even if the network callback arrives elsewhere.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // Message 0 is only sent after goodsBean has been assigned, so setView can
                    // read the lateinit property; once the activity is destroyed there is nothing
                    // to fill.
                    0 -> if (!isDestroyed) setView()
                    else -> {
                    }
                }
            }
        }
    }

    private fun setView() {
        // Assigned before the adapter is set, so every page created afterwards can load its image.
        mGlide = Glide.with(this)
        // Skips the gallery when pic is empty, the literal "[]" or the literal "null", the text a
        // JSON null yields through optString; the pager then keeps no adapter.
        if (!TextUtils.isEmpty(goodsBean.pic) && "[]" != goodsBean.pic && "null" != goodsBean.pic) {
            val jsonArray = JSONArray.parseArray(goodsBean.pic)
            picList = ArrayList()
            for (i in 0 until jsonArray.size) {
                // For example, a pic of ["a.jpg","b.jpg"] yields two entries, each the fixed
                // prefix followed by the file name.
                picList!!.add("https://storage.example/" + jsonArray.get(i))
            }
            goods_details_vp?.adapter = adapter
            // Creates one tab per pager page, so the loop below finds exactly as many tabs as
            // pictures.
            goods_details_tabLayout?.setupWithViewPager(goods_details_vp, true)
            for (i in 0 until goods_details_tabLayout!!.tabCount) {
                val tab: TabLayout.Tab? = goods_details_tabLayout?.getTabAt(i)
                // Replaces each tab's default look with the dot layout, giving a page indicator.
                tab!!.setCustomView(R.layout.layout_dot)
            }
        }


        // Codes 0, 1 and 2 map to fixed labels; any other code shows an empty text.
        val deviceType: String = when (goodsBean.deviceType) {
            0 -> "安卓"
            1 -> "苹果"
            2 -> "双平台"
            else -> ""

        }

        // Joins the two parts with one space, for example area "East" and server "3" become "East
        // 3".
        val server = goodsBean.area + " " + goodsBean.server
        // The three binding flags each map 0 and 1 to a not-bound or bound label, and anything
        // else to an empty text.
        val isBindCard = when (goodsBean.isBindCard) {
            0 -> "未绑定身份证"
            1 -> "已绑定身份证"
            else -> ""
        }
        val isBindPhone = when (goodsBean.isBindPhone) {
            0 -> "未绑手机号"
            1 -> "已绑手机号"
            else -> ""
        }
        val isBindEmail = when (goodsBean.isBindEmail) {
            0 -> "未绑邮箱"
            1 -> "已绑邮箱"
            else -> ""
        }
        // price is an Int taken with optInt, so a missing price shows as 0.
        goods_details_tv_price?.text = "￥ ${goodsBean.price}"
        goods_details_tv_title_content?.text = goodsBean.title.toString()
        goods_details_tv_deviceType_content?.text = deviceType
        goods_details_tv_server_content?.text = server
        goods_details_tv_isBindCard?.text = isBindCard
        goods_details_tv_isBindPhone?.text = isBindPhone
        goods_details_tv_isBindEmail?.text = isBindEmail
        // The extra-info fields are plain strings that stay empty when the extra info could not be
        // parsed.
        goods_details_tv_accountRemark_content?.text = goodsBean.accountRemark.toString()
        goods_details_tv_united_content?.text = goodsBean.united.toString()
        goods_details_tv_profession_content?.text = goodsBean.profession.toString()
        goods_details_tv_level_content?.text = goodsBean.level.toString()
        goods_details_tv_equipmentRemark_content?.text = goodsBean.equipmentRemark.toString()
        goods_details_tv_petRemark_content?.text = goodsBean.petRemark.toString()
        goods_details_tv_personScore_content?.text = goodsBean.personScore.toString()
        goods_details_tv_gameCurrency_content?.text = goodsBean.gameCurrency.toString()
        goods_details_tv_godBeast_content?.text = goodsBean.godBeast.toString()
    }

    private fun initEvent() {
        orderDetail()
    }

    /**
     * Only the back button is handled, and it just closes the screen.
     */
    override fun onClick(view: View?) {
        when (view?.id) {

            R.id.detail_ib_back -> {
                finish()
            }
        }
    }

    private fun orderDetail() {
        val userId = checkUserId()
        val headers = HashMap<String, String>()
        val params = HashMap<String, String>()
        params["goodsId"] = goodsId.toString() + ""
        // checkUserId comes from BaseActivity; both values are sent as text query parameters.
        params["userId"] = userId.toString() + ""
        Logs.d("orderId:$orderId");
        wcs.gamestore.utlis.okhttp.RequestManager().doGet(Url.GOODS_DETAIL, headers, params).execute(object : BasicCallback() {
            override fun succeed(call: Call, result: String) {
                Logs.d("result length: ${result.length}")
                // An empty body is ignored, leaving the screen without data.
                if (!TextUtils.isEmpty(result)) {
                    val jsonObject = JSONObject(result)
                    val code = jsonObject.optInt("code")
                    // Only code 0 goes on to build the bean; any other code ends here without
                    // notice to the user.
                    if (code == 0) {
                        val data = jsonObject.optJSONObject("data")
                        // optInt and optString give 0 or an empty string for absent keys, so
                        // missing fields do not throw.
                        val id = data.optInt("id")
                        val isMark = data.optInt("isMark")
                        val deviceType = data.optInt("deviceType")
                        val gameType = data.optInt("gameType")
                        val dealType = data.optInt("dealType")
                        val accountType = data.optInt("accountType")
                        val saleType = data.optInt("saleType")
                        val area = data.optString("area")
                        val server = data.optString("server")
                        val title = data.optString("title")
                        val price = data.optInt("price")
                        val pic = data.optString("pic")

                        // Start empty so that a failed parse of extraInfo leaves blank texts
                        // instead of stopping the bean from being built.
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
                            // extraInfo is a JSON string nested inside data, so it is parsed a
                            // second time, this time with fastjson.
                            val extraInfoBean: ExtraInfoBean = JSON.parseObject(
                                data.optString("extraInfo"),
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
                        } catch (t: Throwable) {
                            // missing or malformed extra info leaves the remaining fields empty
                        }
                        val isBindCard = data.optInt("isBindCard")
                        val isBindPhone = data.optInt("isBindPhone")
                        val isBindEmail = data.optInt("isBindEmail")
                        val account = data.optString("account")
                        val pwd = data.optString("pwd")
                        val notePhone = data.optString("notePhone")

                        // The constructor arguments are positional and must stay in the same order
                        // as GoodsBean declares its parameters.
                        goodsBean = GoodsBean(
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

                        Logs.d("goodsBean id:$id")
                        // Sent only after goodsBean is assigned, because the handler's setView
                        // reads it.
                        mHandler.sendEmptyMessage(0)
                    }
                }
            }

            // A failed request is only logged, so the screen stays unfilled.
            override fun failed(call: Call, e: Exception) {
                Logs.d("failed:$e")

            }

        })
    }

    private fun initView() {

    }
}
