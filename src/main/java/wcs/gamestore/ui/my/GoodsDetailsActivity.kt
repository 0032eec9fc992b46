/*
 * Shows one goods listing: it reads goodsId and goodsState from the launching intent, fetches the
 * goods detail, builds a GoodsBean, then fetches the attribute labels for that goods' game type.
 * Network callbacks don't touch views themselves; they store results in fields and post what-codes
 * to mHandler, whose handleMessage fills the TextViews. Message 201 renders the values through
 * setView, message 200 fills the label views, and the two responses can arrive in either order.
 * onCreate must create mHandler before detail() starts any request. Pictures from the detail are
 * paged in an AutoViewPager with TabLayout dots, and tapping one opens a Transferee viewer over
 * the whole list.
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
 * Receives clicks through onClick, which acts only on iv_back by finishing the activity.
 */
class GoodsDetailsActivity:BaseActivity(),View.OnClickListener {
    /**
     * Stays null until setView parses the goods' pic field; the pager adapter reads it with !!, so
     * the adapter is attached only after this list is filled.
     */
    private var picList:ArrayList<String>?= null
    /**
     * Read from the intent with default 0; within this class it is only logged.
     */
    private var goodsState = 0
    private var goodsId = 0
    private var goodsBean: GoodsBean? = null
    /**
     * These label fields are written only by getTypeProperties and read by the 200 message;
     * detail() declares locals with the same names, so it never writes them.
     */
    private var area: String? = null
    private var server: String? = null
    private var profession: String? = null
    private var accountRemark: String? = null
    private var godBeast: String? = null
    private var equipmentRemark: String? = null
    private var united: String? = null
    private var level: String? = null
    private var petRemark: String? = null
    private var personScore: String? = null
    private var gameCurrency: String? = null
    /**
     * Must be assigned by initHandler before any request callback posts to it; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mHandler: Handler

    /**
     * Set in setView before the adapter is attached; instantiateItem uses a safe call, so a null
     * here would leave pages without an image.
     */
    private var mGlide:RequestManager ?= null
    /**
     * The order matters: initHandler runs before initEvent, because initEvent starts detail(),
     * whose callbacks post to mHandler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_details)
        initData()
        initView()
        initHandler()
        initEvent()
    }

    private fun initData() {
        // Both extras default to 0 when absent, and a goodsId of 0 is still sent to the server as
        // "0".
        goodsId = intent.getIntExtra("goodsId",0)
        goodsState = intent.getIntExtra("goodsState",0)
        Logs.d("goodsId："+goodsId)
        Logs.d("goodsState："+goodsState)
    }

    private fun initHandler(){
        // A Handler built with no arguments binds to the current thread's Looper, which is the
        // main thread in onCreate, so handleMessage can update views safely.
        mHandler = object :Handler(){
            override fun handleMessage(msg: Message) {
                // 200 fills the label views, 201 renders the goods values, and 0 shows msg.obj as
                // a toast.
                when(msg.what){
                    200->{
                        // These ids have no _content suffix; setView writes the matching values
                        // into the _content views, so each row pairs a label from here with a
                        // value from 201. A view missing from the layout is skipped by the safe
                        // call.
                        findViewById<TextView>(R.id.goods_details_tv_accountRemark)?.text = accountRemark
                        findViewById<TextView>(R.id.goods_details_tv_equipmentRemark)?.text = equipmentRemark
                        findViewById<TextView>(R.id.goods_details_tv_petRemark)?.text = petRemark
                        findViewById<TextView>(R.id.goods_details_tv_level)?.text = level
                        findViewById<TextView>(R.id.goods_details_tv_personScore)?.text = personScore
                        findViewById<TextView>(R.id.goods_details_tv_gameCurrency)?.text = gameCurrency
                        findViewById<TextView>(R.id.goods_details_tv_godBeast)?.text = godBeast
                        findViewById<TextView>(R.id.goods_details_tv_profession)?.text = profession
                        findViewById<TextView>(R.id.goods_details_tv_united)?.text = united
                    }
                    // 201 renders goodsBean; it is sent only after detail() has assigned
                    // goodsBean. Once the activity is destroyed there is nothing to render.
                    201 -> if (!isDestroyed) setView()
                    0 ->{
                        // String interpolation turns a null msg.obj into the text "null".
                        MyToast("${msg.obj}")
                    }
                }
            }
        }
    }
    private fun initEvent() {
        // Starts the request chain: detail() and then, on success, getTypeProperties().
        detail()
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.iv_back -> finish()
        }
    }

    /**
     * Loads the attribute labels of the goods' game type; detail() requests it once the goods are
     * loaded.
     */
    private fun getTypeProperties(){
        val manager = wcs.gamestore.utlis.okhttp.RequestManager()
        val headers = HashMap<String,String>()
        val params = HashMap<String,String>()
        // typeId comes from the loaded goods, for example gameType 3 gives "3"; if goodsBean were
        // null, the string "null" would be sent.
        params.put("typeId", "" + goodsBean?.gameType)
        manager.doGet(Url.TYPE_PROPERTIES, headers, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call?, result: String) {
                    Logs.d("result: $result")
                    // An empty body ends here, so the label views keep whatever they showed
                    // before.
                    if(TextUtils.isEmpty(result)){
                        return
                    }
                    val resultObj = JSONObject(result)
                    val code = resultObj.optInt("code")
                    // Only code 0 is handled; any other code is ignored apart from the log line
                    // above.
                    if (code == 0 ){
                        val dataObject = resultObj.optJSONObject("data")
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
                        // Posting to the handler lets the label views be written on the main
                        // thread.
                        mHandler.sendEmptyMessage(200)
                    }
                }

                // A failed request is only logged, so the label views are never filled.
                override fun failed(call: Call?, e: Exception?) {
                    Logs.d("result: failed$e")
                }
            })
    }

    /**
     * 查看商品详情
     */
    private fun detail() {
        // A stored userId of 0 is treated as no user, and userId is then left out of the query.
        val userId = sharedPreferences.getInt("userId",0)
        val manager = wcs.gamestore.utlis.okhttp.RequestManager()
        val headers = HashMap<String,String>()
        val params = HashMap<String,String>()
        params["goodsId"] = "$goodsId"
        if (userId != 0){
            params["userId"] = "$userId"
        }
        Logs.d("goodsId:$goodsId")
        Logs.d("userId:$userId")
        manager.doGet(Url.GOODS_DETAIL, headers, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call?, result: String) {
                    // 响应中含账号密码，只记录长度
                    Logs.d("result length: ${result.length}")
                    if(TextUtils.isEmpty(result)){
                        return
                    }
                    val resultObj = JSONObject(result)
                    val code = resultObj.optInt("code")
                    if (code == 0 ){
                        val dataObject = resultObj.optJSONObject("data")
                        // Missing keys read as defaults: optInt gives 0 and optString gives "". A
                        // missing deviceType therefore reads as 0 and renders as the Android label
                        // in setView.
                        val id = dataObject.optInt("id")
                        val isMark = dataObject.optInt("isMark")
                        val deviceType = dataObject.optInt("deviceType")//设备类型 0::安卓 1::苹果 2::双平台
                        val gameType = dataObject.optInt("gameType")
                        val dealType = dataObject.optInt("dealType")
                        val accountType = dataObject.optInt("accountType")
                        val saleType = dataObject.optInt("saleType")
                        val area = dataObject.optString("area")
                        val server = dataObject.optString("server")
                        val title = dataObject.optString("title")
                        val price = dataObject.optInt("price")
                        val pic = dataObject.optString("pic")
                        // These locals default to "" and shadow the label fields; they become the
                        // GoodsBean's display values.
                        var accountRemark = ""
                        var equipmentRemark = ""
                        var petRemark = ""
                        var level = ""
                        var personScore = ""
                        var gameCurrency = ""
                        var godBeast = ""
                        var profession = ""
                        var united = ""
                        // extraInfo is a JSON string nested in the response and is parsed again
                        // with fastjson. Any Throwable while parsing or reading it is swallowed,
                        // so values assigned before the throw are kept and the rest stay "".
                        try {
                            val extraInfo = JSON.parseObject(
                                dataObject.optString("extraInfo"),
                                ExtraInfoBean::class.java
                            )
                            accountRemark = extraInfo.accountRemark
                            equipmentRemark = extraInfo.equipmentRemark
                            petRemark = extraInfo.petRemark
                            level = extraInfo.level
                            personScore = extraInfo.personScore
                            gameCurrency = extraInfo.gameCurrency
                            godBeast = extraInfo.godBeast
                            profession = extraInfo.profession
                            united = extraInfo.united
                        } catch (throwable: Throwable) {
                        }
                        val isBindCard = dataObject.optInt("isBindCard")//是否绑定身份证 0:未绑定 1:已绑定
                        val isBindPhone = dataObject.optInt("isBindPhone")//是否绑定手机号 0:未绑定 1:已绑定
                        val isBindEmail = dataObject.optInt("isBindEmail")//是否绑定邮箱 0:未绑定 1:已绑定
                        val account = dataObject.optString("account")
                        val pwd = dataObject.optString("pwd")
                        val notePhone = dataObject.optString("notePhone")
                        // The arguments are positional, so their order has to track GoodsBean's
                        // constructor parameters.
                        goodsBean = GoodsBean(
                            id, isMark, deviceType,
                            gameType, dealType, accountType,
                            saleType, area, server,
                            title, price, pic,
                            accountRemark, equipmentRemark, petRemark,
                            level, personScore, gameCurrency,
                            godBeast, profession, united,
                            isBindCard, isBindPhone, isBindEmail,
                            account, pwd, notePhone
                        )
                        Logs.d("goodsBean id:$id")
                        // 201 is posted before the type-properties request starts, so the values
                        // can appear while the labels are still loading.
                        mHandler.sendEmptyMessage(201)
                        getTypeProperties()
                    }
                }

                // A failed detail request is only logged, and the page stays unfilled.
                override fun failed(call: Call?, e: Exception?) {
                    Logs.d("result: failed$e")
                }
            })
    }

    /**
     * Built when the activity is constructed but attached to the pager only in setView, once
     * picList exists.
     */
    val adapter = object : PagerAdapter() {

        override fun getCount(): Int {
            // The page count equals the number of picture URLs.
            return picList!!.size
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            // Each page key is the inflated View itself, which instantiateItem returns.
            return view == any
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Each page keeps its own viewer in its tag, so destroyItem releases that page's one.
            val transfer = Transferee.getDefault(this@GoodsDetailsActivity)
            val myView: View =
                LayoutInflater.from(this@GoodsDetailsActivity).inflate(R.layout.item_pic_list, container, false)
            myView.tag = transfer
            val myImageView = myView.findViewById<ImageView>(R.id.pic_iv)
            // Glide loads the URL for this position into the page's image.
            mGlide?.load(picList!![position])?.into(myImageView)
            myImageView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // The viewer gets the whole picList as its sources and uses Glide for loading.
                    transfer.apply(
                        TransferConfig.build()
                            .setImageLoader(
                                GlideImageLoader.with(applicationContext)
                            )
                            .setSourceUrlList(
                                picList
                            )
                            .create()
                    ).show()
                }

            })
            // The page must be added to the container before it is returned, as PagerAdapter
            // requires.
            container.addView(myView)
            return myView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the page and then releases the Transferee stored in its tag at
            // instantiateItem.
            container.removeView(`object` as View)
            (`object`.tag as Transferee).destroy()
        }

    }
    /**
     * Runs only from the 201 message, after detail() has assigned goodsBean.
     */
    private fun setView() {
        mGlide = Glide.with(this)
        // 图片
        if (!TextUtils.isEmpty(goodsBean!!.pic)){
            if ("[]" != goodsBean!!.pic){
                if ("null" != goodsBean!!.pic){
                    val list = JSONArray.parseArray(goodsBean?.pic)
                    picList = ArrayList()

                    for (i in 0 until  list.size){
                        picList?.add("https://goods-images.example/"+list[i])
                    }
                    // The adapter is attached only now, because getCount dereferences picList.
                    findViewById<AutoViewPager>(R.id.goods_details_vp)?.adapter=adapter
                    // Passing true lets the TabLayout rebuild its tabs, one per page, whenever the
                    // adapter's data changes.
                    findViewById<TabLayout>(R.id.goods_details_tabLayout)?.setupWithViewPager(findViewById<AutoViewPager>(R.id.goods_details_vp),true)

                    // This runs after setupWithViewPager, which creates the tabs. Each tab is then
                    // given the dot layout, so the tabs act as a page indicator.
                    for (i in 0 until findViewById<TabLayout>(R.id.goods_details_tabLayout)!!.tabCount){
                        findViewById<TabLayout>(R.id.goods_details_tabLayout)?.getTabAt(i)!!.setCustomView(R.layout.layout_dot)

                    }
                }
            }

        }

        // 账号
        var deviceType = ""
        // Values other than 0, 1 and 2 leave deviceType blank; for example, 3 shows an empty
        // field.
        when(goodsBean?.deviceType){
            0 ->{
                deviceType = "安卓"
            }
            1 ->{
                deviceType = "苹果"
            }
            2 ->{
                deviceType = "双平台"
            }
        }
        // Area and server are joined with a space, for example area "East" and server "S1" give
        // "East S1".
        val server = "${goodsBean?.area} ${goodsBean?.server}"
        var isBindCard = ""
        // Each binding flag maps 0 and 1 to a text; any other value leaves the field blank.
        when(goodsBean?.isBindCard){
            0 -> {
                isBindCard = "未绑定身份证"
            }
            1 -> {
                isBindCard = "已绑定身份证"
            }
        }
        var isBindPhone = ""
        when(goodsBean?.isBindPhone){
            0 -> {
                isBindPhone = "未绑手机号"
            }
            1 -> {
                isBindPhone = "已绑手机号"
            }
        }
        var isBindEmail = ""
        when(goodsBean?.isBindEmail){
            0 -> {
                isBindEmail = "未绑邮箱"
            }
            1 -> {
                isBindEmail = "已绑邮箱"
            }
        }
        // 价格
        findViewById<TextView>(R.id.goods_details_tv_price)?.text = "￥ ${goodsBean?.price}"
        // 标题
        findViewById<TextView>(R.id.goods_details_tv_title_content)?.text = "${goodsBean?.title}"
        // 设备类型
        findViewById<TextView>(R.id.goods_details_tv_deviceType_content)?.text = deviceType
        // 区服
        findViewById<TextView>(R.id.goods_details_tv_server_content)?.text = server
        // 是否绑定身份证
        findViewById<TextView>(R.id.goods_details_tv_isBindCard)?.text = isBindCard
        // 是否绑定手机号
        findViewById<TextView>(R.id.goods_details_tv_isBindPhone)?.text = isBindPhone
        // 是否绑定邮箱
        findViewById<TextView>(R.id.goods_details_tv_isBindEmail)?.text = isBindEmail
        // 账号备注
        findViewById<TextView>(R.id.goods_details_tv_accountRemark_content)?.text = "${goodsBean?.accountRemark}"
        // Shows the united value from extraInfo; its label comes from the 200 message.
        findViewById<TextView>(R.id.goods_details_tv_united_content)?.text = "${goodsBean?.united}"
        // 职业
        findViewById<TextView>(R.id.goods_details_tv_profession_content)?.text = "${goodsBean?.profession}"
        // 等级
        findViewById<TextView>(R.id.goods_details_tv_level_content)?.text = "${goodsBean?.level}"
        // 装备备注
        findViewById<TextView>(R.id.goods_details_tv_equipmentRemark_content)?.text = "${goodsBean?.equipmentRemark}"
        // 宠物备注
        findViewById<TextView>(R.id.goods_details_tv_petRemark_content)?.text = "${goodsBean?.petRemark}"
        // 个人积分
        findViewById<TextView>(R.id.goods_details_tv_personScore_content)?.text = "${goodsBean?.personScore}"
        // 游戏货币
        findViewById<TextView>(R.id.goods_details_tv_gameCurrency_content)?.text = "${goodsBean?.gameCurrency}"
        // Shows the godBeast value from extraInfo, paired with the label set by message 200.
        findViewById<TextView>(R.id.goods_details_tv_godBeast_content)?.text = "${goodsBean?.godBeast}"

    }

    /**
     * Has no body, so onCreate's call does nothing; views are filled only by setView and the
     * handler.
     */
    private fun initView() {

    }
}
