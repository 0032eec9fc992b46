/*
 * Shows the details of one goods listing whose id comes from the "goodsId" intent extra, and lets
 * the user collect the listing or go on to place an order. onCreate builds mHandler and then calls
 * detail(), which fetches the listing, fills goodsBean, posts message 201 so setView renders it,
 * and then calls getTypeProperties, which fetches the labels for the listing's game type and posts
 * message 200. The request callbacks only store results in fields and post messages, and all view
 * changes happen in handleMessage. isMark holds the current collected state: detail sets it,
 * onClick reads it to choose the request, and collectGame changes it only when the server accepts
 * the change.
 */
package wcs.gamestore.ui.store

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.android.material.tabs.TabLayout
import com.hitomi.tilibrary.transfer.TransferConfig
import com.hitomi.tilibrary.transfer.Transferee
import com.vansz.glideimageloader.GlideImageLoader

import okhttp3.Call

import org.json.JSONException
import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.model.ExtraInfoBean
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.widget.banner.AutoViewPager

/**
 * Acts as its own click listener; onClick switches on two view ids, the collection row and the
 * submit button.
 */
class RecommDetailsActivity : BaseActivity(), View.OnClickListener {
    /**
     * Holds full image URLs and stays null until setView finds a non-empty pic array. The adapter
     * dereferences it with !!, so the adapter must not be attached before setView fills it, and
     * setView only attaches it after filling.
     */
    private var picList: ArrayList<String>? = null
    /**
     * Assigned in initHandler, which onCreate calls before initEvent starts the first request that
     * posts to it.
     */
    lateinit var mHandler: Handler
    /**
     * Set in setView just before the adapter is attached; instantiateItem uses ?. so a null value
     * only skips loading the image.
     */
    private var mGlide: RequestManager? = null
    private var goodsId: Int = 0
    /**
     * 0 means not collected and any other value means collected. It is read from the detail
     * response and then changed only by a successful collect request.
     */
    private var isMark: Int = 0
    /**
     * Null until the detail request succeeds; setView and getTypeProperties both rely on it being
     * set first.
     */
    private var goodsBean: GoodsBean? = null
    /**
     * This field and the ten after it hold the type label strings from getTypeProperties, which
     * message 200 writes into the title TextViews.
     */
    private var area: String? = null
    private var profession: String? = null
    private var server: String? = null
    private var accountRemark: String? = null
    private var godBeast: String? = null
    private var equipmentRemark: String? = null
    private var united: String? = null
    private var level: String? = null
    private var petRemark: String? = null
    private var personScore: String? = null
    private var gameCurrency: String? = null

    //自定义PagerAdapter,数据源为图片的集合(ArrayList<String> list),点击图片开启Transferee
    val adapter: PagerAdapter = object : PagerAdapter() {
        // Reassigned on every instantiateItem call, so destroyItem destroys whichever instance was
        // assigned last.
        lateinit var transfer: Transferee

        override fun getCount(): Int {
            return picList!!.size
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            // instantiateItem returns the page view itself as its key, so a plain equality check
            // identifies the page.
            return view == any
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            transfer = Transferee.getDefault(this@RecommDetailsActivity)
            var view: View = LayoutInflater.from(this@RecommDetailsActivity).inflate(R.layout.item_pic_list, container, false)
            var pic_iv: ImageView = view.findViewById(R.id.pic_iv)
            // Loads the URL for this position; the image stays empty if mGlide is still null.
            mGlide?.load(picList!!.get(position))?.into(pic_iv)
            pic_iv.setOnClickListener {
                // The viewer config takes the whole picList as its source URLs, whichever page was
                // tapped.
                var transferConfig: TransferConfig = TransferConfig.build()
                        .setImageLoader(GlideImageLoader.with(getApplicationContext()))
                        .setSourceUrlList(picList)
                        .create()
                transfer.apply(transferConfig).show()
            }

            // The PagerAdapter contract requires the page to be added to the container before it
            // is returned.
            container.addView(view)
            return view

        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            container.removeView(any as View)
            transfer.destroy()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recomm_details)
        // initView is empty; initHandler must run before initEvent because the detail callback
        // posts to mHandler.
        initData()
        initView()
        initHandler()
        initEvent()

    }

    private fun initData() {
        // Defaults to 0 when the extra is missing, and the request is still sent with goodsId 0.
        goodsId = intent.getIntExtra("goodsId", 0)
        Logs.d("goodsId：" + goodsId)
    }

    private fun initView() {

    }

    private fun initHandler() {
        // The no-argument Handler binds to the looper of the thread that creates it, the main
        // thread during onCreate, so handleMessage can touch views.
        mHandler = object : Handler() {

            override fun handleMessage(msg: Message) {
                // what 0 reports a collect result, 200 means the type labels are ready, and 201
                // means goodsBean is ready to render.
                when (msg.what) {
                    0 -> {
                        // arg1 is 1 only when the request returned code 0. For example, arg1 0
                        // with arg2 1 shows the failure toast for a collect request.
                        if (msg.arg1 == 0) {
                            // arg2 carries the requested mark state: 0 = cancel, 1 = collect
                            if (msg.arg2 == 0) {
                                MyToast("取消失败")
                            } else {
                                MyToast("收藏失败")
                            }
                        } else {
                            if (msg.arg2 == 0) {
                                MyToast("取消成功")
                                findViewById<ImageView>(R.id.recomm_details_iv_collection)?.setImageResource(R.mipmap.my_ic_collection)
                            } else {
                                MyToast("收藏成功")
                                findViewById<ImageView>(R.id.recomm_details_iv_collection)?.setImageResource(R.mipmap.store_ic_rent_game)
                            }

                        }
                    }
                    200 -> {
                        // These fill the title views; setView fills the matching *_content views
                        // with the listing's own values.
                        findViewById<TextView>(R.id.recomm_details_tv_accountRemark)?.setText(accountRemark)
                        findViewById<TextView>(R.id.recomm_details_tv_equipmentRemark)?.setText(equipmentRemark)
                        findViewById<TextView>(R.id.recomm_details_tv_petRemark)?.setText(petRemark)
                        findViewById<TextView>(R.id.recomm_details_tv_level)?.setText(level)
                        findViewById<TextView>(R.id.recomm_details_tv_personScore)?.setText(personScore)
                        findViewById<TextView>(R.id.recomm_details_tv_gameCurrency)?.setText(gameCurrency)
                        findViewById<TextView>(R.id.recomm_details_tv_godBeast)?.setText(godBeast)
                        findViewById<TextView>(R.id.recomm_details_tv_profession)?.setText(profession)
                        findViewById<TextView>(R.id.recomm_details_tv_united)?.setText(united)
                    }
                    201 -> {
                        setView()
                    }
                }
            }
        }
    }

    private fun initEvent() {
        detail()
    }

    private fun getTypeProperties() {
        var headers: HashMap<String, String> = HashMap()
        var params: HashMap<String, String> = HashMap()
        // Only called after goodsBean is set, so a gameType of 3 is sent as "3"; a null goodsBean
        // would send the text "null".
        params.put("typeId", "" + goodsBean?.gameType)
        val manager = wcs.gamestore.utlis.okhttp.RequestManager()
        manager.doGet(Url.TYPE_PROPERTIES, headers, params).execute(object : BasicCallback() {
            @Throws(JSONException::class)
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: " + result)
                // An empty body is dropped without any message, so the labels keep their layout
                // text.
                if (TextUtils.isEmpty(result)) {
                    return
                }

                var jsonroot: JSONObject = JSONObject(result)
                // Any code other than 0 is ignored and the labels are not updated.
                if (jsonroot.optInt("code") == 0) {
                    var dataObject = jsonroot.optJSONObject("data")
                    area = dataObject.optString("area")
                    profession = dataObject.optString("profession")
                    server = dataObject.optString("server")
                    accountRemark = dataObject.optString("accountRemark")
                    godBeast = dataObject.optString("godBeast")
                    equipmentRemark = dataObject.optString("equipmentRemark")
                    united = dataObject.optString("united")
                    level = dataObject.optString("level")
                    petRemark = dataObject.optString("petRemark")
                    personScore = dataObject.optString("personScore")
                    gameCurrency = dataObject.optString("gameCurrency")
                    // Every field is written before the message is sent, so the handler reads
                    // complete values.
                    mHandler.sendEmptyMessage(200)
                }
            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed" + e)
            }
        })
    }

    private fun detail() {
        // A userId of 0 is treated as not logged in, and the userId parameter is then left out.
        val userId = sharedPreferences.getInt("userId", 0) // 获取userId
        var headers: HashMap<String, String> = HashMap()
        var params: HashMap<String, String> = HashMap()
        // Sends the id as a decimal string, for example 42 becomes "42".
        params.put("goodsId", goodsId.toString() + "")
        if (userId != 0) {
            params.put("userId", userId.toString() + "")
        }
        Logs.d("goodsId:" + goodsId)
        Logs.d("userId:" + userId)
        val manager = wcs.gamestore.utlis.okhttp.RequestManager()
        manager.doGet(Url.GOODS_DETAIL, headers, params).execute(object : BasicCallback() {
            @Throws(JSONException::class)
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: " + result)
                if (TextUtils.isEmpty(result)) {
                    return
                }

                var jsonroot: JSONObject = JSONObject(result)
                // Only code 0 is handled; any other code leaves the screen unchanged.
                when (jsonroot.optInt("code")) {
                    0 -> {
                        var dataObject = jsonroot.optJSONObject("data")

                        val id = dataObject.optInt("id")
                        // Stored in the field rather than a local, because setView and onClick
                        // read it later.
                        isMark = dataObject.optInt("isMark")
                        val deviceType = dataObject.optInt("deviceType")
                        val gameType = dataObject.optInt("gameType")
                        val dealType = dataObject.optInt("dealType")
                        val accountType = dataObject.optInt("accountType")
                        val saleType = dataObject.optInt("saleType")
                        // These locals hide the area and server fields of the same names. The
                        // values here go into goodsBean, while the fields are filled by
                        // getTypeProperties.
                        val area = dataObject.optString("area")
                        val server = dataObject.optString("server")
                        val title = dataObject.optString("title")
                        val price = dataObject.optInt("price")
                        val pic = dataObject.optString("pic")
                        // Empty defaults mean that missing or bad extraInfo shows blank text
                        // instead of failing.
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
                            // extraInfo is a nested JSON string parsed with fastjson; any
                            // throwable is swallowed, and fields not yet assigned stay empty.
                            var extraInfoBean: ExtraInfoBean = JSON.parseObject(dataObject.optString("extraInfo"), ExtraInfoBean::class.java)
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
                        }
                        val isBindCard = dataObject.optInt("isBindCard")
                        val isBindPhone = dataObject.optInt("isBindPhone")
                        val isBindEmail = dataObject.optInt("isBindEmail")
                        val account = dataObject.optString("account")
                        val pwd = dataObject.optString("pwd")
                        val notePhone = dataObject.optString("notePhone")


                        // Positional arguments must match the GoodsBean constructor order exactly.
                        goodsBean = GoodsBean(id, isMark, deviceType, gameType, dealType, accountType, saleType,
                                area, server, title, price, pic, accountRemark, equipmentRemark, petRemark,
                                level, personScore, gameCurrency, godBeast, profession, united,
                                isBindCard, isBindPhone, isBindEmail, account, pwd, notePhone)
                        Logs.d("goodsBean:" + goodsBean)
                        // 201 is posted before getTypeProperties runs, which needs
                        // goodsBean.gameType, so goodsBean has to be assigned first.
                        mHandler.sendEmptyMessage(201)
                        getTypeProperties()

                    }
                }

            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed" + e)
            }
        })
    }

    private fun setView() {
        // Assigned before setAdapter so that instantiateItem can load pages.
        mGlide = Glide.with(this)

        // Pictures are skipped for an empty string, "[]" or the text "null". For example, a pic
        // value of ["a.jpg","b.jpg"] gives two URLs, each made of the prefix plus the name.
        if (!TextUtils.isEmpty(goodsBean!!.pic))
            if (goodsBean!!.pic != "[]" && goodsBean!!.pic != "null") {
                var jsonPic = JSONArray.parseArray(goodsBean?.pic)
                picList = ArrayList()
                for (i in 0 until jsonPic.size) {
                    picList?.add("https://images.example/" + jsonPic[i])
                }

                findViewById<AutoViewPager>(R.id.recomm_details_vp)?.setAdapter(adapter)
                // setupWithViewPager creates one tab per page, and the loop then gives every tab
                // the dot layout.
                findViewById<TabLayout>(R.id.recomm_details_tabLayout)?.setupWithViewPager(findViewById<AutoViewPager>(R.id.recomm_details_vp), true)
                for (i in 0 until findViewById<TabLayout>(R.id.recomm_details_tabLayout)!!.tabCount) {
                    val tab: TabLayout.Tab = findViewById<TabLayout>(R.id.recomm_details_tabLayout)?.getTabAt(i)!!
                    tab.setCustomView(R.layout.layout_dot)
                }
            }

        // Unknown codes map to an empty string, and the two binding fields below follow the same
        // pattern.
        var deviceType: String = when (goodsBean?.deviceType) {
            0 -> "安卓"
            1 -> "苹果"
            2 -> "双平台"
            else -> ""
        }
        // Joins area and server with a space; a null value shows up as the text "null".
        var server: String = goodsBean?.area + " " + goodsBean?.server
        var isBindCard: String = when (goodsBean?.isBindCard) {
            0 -> "未绑定身份证"
            1 -> "已绑定身份证"
            else -> ""
        }
        var isBindPhone: String = when (goodsBean?.isBindPhone) {
            0 -> "未绑手机号"
            1 -> "已绑手机号"
            else -> ""
        }
        var isBindEmail: String = when (goodsBean?.isBindEmail) {
            0 -> "未绑邮箱"
            1 -> "已绑邮箱"
            else -> ""
        }
        // The price is shown as stored, for example 150 shows as "￥ 150".
        findViewById<TextView>(R.id.goods_details_tv_price)?.setText("￥ " + goodsBean?.price)
        findViewById<TextView>(R.id.goods_details_tv_title_content)?.setText(goodsBean?.title.toString())
        findViewById<TextView>(R.id.goods_details_tv_deviceType_content)?.setText(deviceType)
        findViewById<TextView>(R.id.goods_details_tv_server_content)?.setText(server)
        findViewById<TextView>(R.id.goods_details_tv_isBindCard)?.setText(isBindCard)
        findViewById<TextView>(R.id.goods_details_tv_isBindPhone)?.setText(isBindPhone)
        findViewById<TextView>(R.id.goods_details_tv_isBindEmail)?.setText(isBindEmail)
        findViewById<TextView>(R.id.recomm_details_tv_accountRemark_content)?.setText(goodsBean?.accountRemark.toString())
        findViewById<TextView>(R.id.recomm_details_tv_united_content)?.setText(goodsBean?.united.toString())
        findViewById<TextView>(R.id.recomm_details_tv_profession_content)?.setText(goodsBean?.profession.toString())
        findViewById<TextView>(R.id.recomm_details_tv_level_content)?.setText(goodsBean?.level.toString())
        findViewById<TextView>(R.id.recomm_details_tv_equipmentRemark_content)?.setText(goodsBean?.equipmentRemark.toString())
        findViewById<TextView>(R.id.recomm_details_tv_petRemark_content)?.setText(goodsBean?.petRemark.toString())
        findViewById<TextView>(R.id.recomm_details_tv_personScore_content)?.setText(goodsBean?.personScore.toString())
        findViewById<TextView>(R.id.recomm_details_tv_gameCurrency_content)?.setText(goodsBean?.gameCurrency.toString())
        findViewById<TextView>(R.id.recomm_details_tv_godBeast_content)?.setText(goodsBean?.godBeast.toString())
        // Uses the same two icons as the handler's collect results, so the initial icon agrees
        // with later toggles.
        if (isMark == 0) {
            findViewById<ImageView>(R.id.recomm_details_iv_collection)?.setImageResource(R.mipmap.my_ic_collection)
        } else {
            findViewById<ImageView>(R.id.recomm_details_iv_collection)?.setImageResource(R.mipmap.store_ic_rent_game)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.recomm_details_ll_collection -> {
                Logs.d("onClick isMark:" + isMark)
                // Requests the opposite state: 0 asks to collect (1), and anything else asks to
                // cancel (0).
                if (isMark == 0) {
                    collectGame(1)
                } else {
                    collectGame(0)
                }
            }
            R.id.recomm_details_tv_submit -> {
                // A userId of 0 stops here with a login prompt before the order screen opens.
                if (checkUserId() == 0) {
                    MyToast("请先登录后，再进行购买")
                    return
                }
                val intent = Intent(this, SubmitOrderActivity::class.java)
                // Intent.putExtra only accepts an object like this if it is Serializable or
                // Parcelable.
                intent.putExtra("goodsBean", goodsBean)
                startActivity(intent)
            }
        }

    }

    /**
     * type is the requested state, sent as isMark, and it is passed back to the handler through
     * arg2.
     */
    private fun collectGame(type: Int) {
        val userId = checkUserId()
        if (userId == 0) {
            MyToast("请先登录后，再进行收藏")
            return
        }
        var headers: HashMap<String, String> = HashMap()
        var params: HashMap<String, String> = HashMap()
        params.put("goodsId", "" + goodsBean?.id)
        params.put("isMark", "" + type)
        params.put("userId", "" + userId)
        Logs.d("goodsId:" + goodsBean?.id)
        Logs.d("isMark:" + type)
        Logs.d("userId:" + userId)
        // Obtained once per call and sent by whichever callback runs, so each request sends
        // exactly one message.
        val msg: Message = mHandler.obtainMessage()
        val manager = wcs.gamestore.utlis.okhttp.RequestManager()
        manager.doGet(Url.GOODS_FAVORITE, headers, params).execute(object : BasicCallback() {
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: " + result)
                // Success needs a non-empty body whose code is 0; a body that is not JSON makes
                // the JSONObject constructor throw.
                val done = !TextUtils.isEmpty(result) && JSONObject(result).optInt("code") == 0
                msg.what = 0
                msg.arg1 = if (done) 1 else 0
                msg.arg2 = type
                mHandler.sendMessage(msg)
                // isMark changes only on success. The handler reads arg2, not isMark, so setting
                // it after sending does not affect the toast.
                if (done) isMark = type
            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed" + e)
                // A transport failure is reported just like a non-zero code, with arg1 set to 0.
                msg.what = 0
                msg.arg1 = 0
                msg.arg2 = type
                mHandler.sendMessage(msg)
            }
        })
    }

}
