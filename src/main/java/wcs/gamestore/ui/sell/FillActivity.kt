/*
 * Builds a listing for a game account on one screen. The intent extras and a type-properties
 * request fill the header and hint labels. The user adds up to 12 photos, picks option values and
 * confirms, which runs the form checks. Each photo is then uploaded to object storage through
 * OssService, and every successful upload records its object key; once that count matches the
 * photo count, releaseGoods posts the listing to the save or update endpoint that goodsBean.id
 * selects. Network results that change views or show toasts go through mHandler as messages 100
 * and 200, and selectedPhotoList is the state shared by the adapter, the album and the upload and
 * release steps.
 */
package wcs.gamestore.ui.sell

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper

import com.alibaba.fastjson.JSON
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_fill.*

import okhttp3.Call

import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.model.ExtraInfoBean
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.utlis.DeviceUtil
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.ali.yun.OssHelp
import wcs.gamestore.utlis.ali.yun.OssService
import wcs.gamestore.utlis.ali.yun.UICallback
import wcs.gamestore.utlis.ali.yun.UIDispatcher
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager
import wcs.gamestore.widget.image.GlideEngine
import wcs.gamestore.widget.picker.OptionsPickerView

/**
 * Also acts as the click listener: onClick routes the back, confirm, edit and option-row taps by
 * view id.
 */
class FillActivity : BaseActivity(), View.OnClickListener {
    /**
     * Stays null until initEvent runs; checkGoods shows a toast instead of uploading while it is
     * null.
     */
    private var ossService: OssService? = null
    /**
     * Built on the main looper in initEvent and passed to every UICallback that getPutCallback
     * creates.
     */
    private lateinit var uiDispatcher: UIDispatcher

    /**
     * Draws selectedPhotoList and owns the isCompile flag that the edit toggle in onClick flips.
     */
    var mAdapter: SellImageAddAdapter? = null
    /**
     * Holds the chosen photos plus, unless 12 are chosen, a trailing placeholder Photo named "add"
     * for the add tile. The album preselects from this list, and uploads and the pic list are
     * built from it, with the placeholder skipped each time.
     */
    private val selectedPhotoList = ArrayList<Photo>()
    /**
     * Has two roles: during upload it collects one key per successful upload, so its size counts
     * finished uploads; releaseGoods then clears it and rebuilds it in display order.
     */
    private val imagePathList = ArrayList<String>()
    /**
     * Set on each pass of the loop in checkGoods, so after the loop it reflects only the last list
     * entry, which the upload callback uses to pick its completion count.
     */
    private var isAddImage = true;
    /**
     * Replaced by a new picker each time initPicker runs.
     */
    private var pvOptions: OptionsPickerView<Any>? = null
    /**
     * lateinit, so initHandler must run before anything posts to it; onCreate calls initHandler
     * before initEvent starts the properties request.
     */
    private lateinit var mHandler: Handler

    /**
     * Required: initEvent and releaseGoods dereference it with !!, so starting this screen without
     * the goodsBean extra throws.
     */
    private var goodsBean: GoodsBean? = null;
    private var gameName: String?=null;
    private var sellType: String?=null;
    /**
     * These four label texts stay empty when initEvent has no mapping for a code; they also feed
     * the summary line and the extras sent to GoodsReleasedActivity.
     */
    var gameTypeStr = "";
    var saleTypeStr = "";
    var dealTypeStr = "";
    var deviceTypeStr = "";

    // 数据字段
    private var area:String?=null;
    /**
     * These fields and area above are filled by getTypeProperties; optString yields an empty
     * string for a missing key, so a label becomes blank rather than null.
     */
    private var profession:String?=null;
    private var server:String?=null;
    private var accountRemark:String?=null;
    private var godBeast:String?=null;
    private var equipmentRemark:String?=null;
    private var united:String?=null;
    private var level:String?=null;
    private var petRemark:String?=null;
    private var personScore:String?=null;
    private var gameCurrency:String?=null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fill)
        // The order matters: initData must set goodsBean before initEvent reads it, and
        // initHandler must create mHandler before initEvent's request can post message 200.
        initData();
        initHandler();
        initView();
        initEvent()
    }

    private fun initView() {
        // The service-fee row shows only while the price has text, and the fee label is refreshed
        // after each edit.
        act_fill_et_price.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s)) {
                    trading_rl_service.visibility = View.INVISIBLE;
                } else {
                    trading_rl_service.visibility = View.VISIBLE;
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                Logs.d("afterTextChanged:${s.toString()}")
                if (!TextUtils.isEmpty(s.toString())) {
                    // The fee is 5% up to 10000 and a flat 500 above that. For example, 2000 gives
                    // 2000 * 0.05 = "100.00元", 10000 gives "500.00元" and 15000 gives "500元".
                    var service = "500";
                    if (s.toString().toInt() <= 10000) {
                        service = String.format("%.2f", s.toString().toInt() * 0.05);
                    }
                    act_fill_tv_service_price.text = "${service}元";
                }
            }
        })
    }

    private fun initData() {
        // Returns null when the extra is absent, which later makes the !! uses in initEvent throw.
        goodsBean = intent.getParcelableExtra("goodsBean");
        gameName = intent.getStringExtra("gameName");
        sellType = intent.getStringExtra("sellType");
        Logs.d("goodsBean:${goodsBean}")
    }

    private fun initHandler() {
        // The no-argument Handler binds to the Looper of the calling thread; it is created from
        // onCreate, so messages are handled on the main thread.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // Message 100 carries the toast text in obj; a message with a null obj shows
                    // nothing.
                    100 -> {
                        msg.obj?.let { MyToast("$it") };
                    }

                    // Message 200 is sent after getTypeProperties stores the fetched fields. Nine
                    // of them are copied into the hint labels, and the safe calls skip any label
                    // missing from the layout.
                    200 -> {
                        act_fill_tv_accountRemark?.let { it.text = accountRemark }
                        act_fill_tv_equipmentRemark?.let { it.text = equipmentRemark }
                        act_fill_tv_petRemark?.let { it.text = petRemark }
                        act_fill_tv_level?.let { it.text = level }
                        act_fill_tv_personScore?.let { it.text = personScore }
                        act_fill_tv_gameCurrency?.let { it.text = gameCurrency }
                        act_fill_tv_godBeast?.let { it.text = godBeast }
                        act_fill_tv_profession?.let { it.text = profession }
                        act_fill_tv_united?.let { it.text = united }
                    }
                }
            }
        }
    }

    private fun initEvent() {
        uiDispatcher = UIDispatcher(Looper.getMainLooper())
        // The bucket name passed here must match the one that getPutCallback puts into the logged
        // image URL.
        ossService = OssHelp.initOSS("example-bucket");
        // This overwrites any sellType extra that initData read, so the summary line and
        // GoodsReleasedActivity always get "出售".
        sellType = "出售";
        // The game's name comes from the gameName extra; the edit path gives none, and only
        // gameType 3 and 4 are named then.
        when (goodsBean!!.gameType) {
            3 -> {
                gameTypeStr = "王者荣耀";
            }
            4 -> {
                gameTypeStr = "梦幻西游";
            }
        }
        // A non-null gameName extra replaces the name chosen from gameType, so the mapping above
        // only shows when that extra is missing.
        gameName?.let { gameTypeStr = it }
        // Only code 0 has a label; for any other dealType, dealTypeStr stays empty, and saleType
        // below works the same way.
        if (goodsBean!!.dealType == 0) {
            dealTypeStr = "游戏账号";
        }
        when (goodsBean!!.deviceType) {
            0 -> {
                deviceTypeStr = "安卓";
            }
            1 -> {
                deviceTypeStr = "苹果";
            }
            2 -> {
                deviceTypeStr = "双平台";
            }
        }
        if (goodsBean!!.saleType == 0) {
            saleTypeStr = "寄售";
        }
        titlebar_tv_title.text = "填写账号资料";
        act_fill_tv_title_gameName.text = gameTypeStr;
        act_fill_tv_gameName.text = gameTypeStr;
        // For example, dealType 0, deviceType 0 and saleType 0 give "出售  |  游戏账号  |  安卓  |  寄售".
        act_fill_tv_gameType.text = "$sellType  |  $dealTypeStr  |  $deviceTypeStr  |  $saleTypeStr"
        val manager = GridLayoutManager(this, 3)
        act_fill_rv_pic.layoutManager = manager;
        // The list starts with only the placeholder, so the grid first shows just the add tile.
        selectedPhotoList.add(Photo("add", null, null, 0, 0, 0, 0, 0, null));
        mAdapter = SellImageAddAdapter(this@FillActivity, selectedPhotoList)
        mAdapter!!.onItemRangeChangeListener = object : SellImageAddAdapter.OnItemRangeChangeListener {
            override fun refreshItemDecoration() {
                act_fill_rv_pic.invalidateItemDecorations()
            }

            override fun addImageChangeListener() {
                // Opens the album with a limit of 12, preselected from the current list;
                // onActivityResult handles the result under request code 101.
                EasyPhotos.createAlbum(this@FillActivity, false, GlideEngine.getInstance())
                        .setCount(12)
                        .setSelectedPhotos(selectedPhotoList)
                        .start(101);
            }
        }
        act_fill_rv_pic.adapter = mAdapter;
        val callback = ItemDragCallback(mAdapter!!)
        // Attaches drag handling to the grid through ItemDragCallback, which works on the same
        // adapter.
        ItemTouchHelper(callback).attachToRecyclerView(act_fill_rv_pic)

        // 获取查询字段数据
        getTypeProperties();
    }

    /**
     * 获取查询字段数据
     */
    private fun getTypeProperties() {
        val headers = HashMap<String, String>();
        val params = HashMap<String, String>();
        // The properties are looked up by gameType sent as typeId.
        params["typeId"] = "${goodsBean!!.gameType}";
        RequestManager().doGet(Url.TYPE_PROPERTIES, headers, params).execute(object : BasicCallback() {
            override fun succeed(call: Call, result: String) {
                Logs.d("result: $result");
                if (TextUtils.isEmpty(result)) return;
                var json = JSONObject(result);
                var code = json.optInt("code");
                // Only code 0 stores data; any other code and an empty body leave the hint labels
                // unchanged.
                when (code) {
                    0 -> {
                        var dataJson = json.optJSONObject("data");
                        area = dataJson.optString("area");
                        profession = dataJson.optString("profession");
                        server = dataJson.optString("server");
                        accountRemark = dataJson.optString("accountRemark");
                        godBeast = dataJson.optString("godBeast");
                        equipmentRemark = dataJson.optString("equipmentRemark");
                        united = dataJson.optString("united");
                        level = dataJson.optString("level");
                        petRemark = dataJson.optString("petRemark");
                        personScore = dataJson.optString("personScore");
                        gameCurrency = dataJson.optString("gameCurrency");

                        // The views are changed through message 200 on mHandler, not in this
                        // callback.
                        mHandler.sendEmptyMessage(200);
                    }
                    else -> {
                    }
                }
            }

            override fun failed(call: Call, e: Exception) {
                Logs.d("result: failed${e}");
            }
        })
    }

    //form表单
    override fun onClick(v: View) {
        when (v.id) {
            R.id.titlebar_tv_back -> {
                finish()
            }

            // A tap counted as too fast by DeviceUtil.isClickTooFast() is ignored, so it does not
            // start another round of checks and uploads.
            R.id.trading_bt_ok -> if (!DeviceUtil.isClickTooFast()) {
                checkGoods();
            }

            // Toggles the adapter's edit mode and redraws the grid; the button text shows the
            // action the next tap will take.
            R.id.trading_tv_compile -> if (mAdapter!!.isCompile) {
                trading_tv_compile.text = "编辑";
                mAdapter!!.isCompile = false;
                mAdapter!!.notifyDataSetChanged()
            } else {
                // Entering edit mode is refused when the only entry is the placeholder, because
                // then no real photo can be edited.
                if (selectedPhotoList.size == 1) {
                    // 只剩“+”号占位图时没有可编辑的图片
                    if ("add" == selectedPhotoList[0].name) {
                        MyToast("暂无图片可编辑");
                        return;
                    }
                }
                trading_tv_compile.text = "完成";
                mAdapter!!.isCompile = true;
                mAdapter!!.notifyDataSetChanged()
            }

            R.id.act_fill_rl_item_accountType -> {
                val options1Items = ArrayList<String>()
                options1Items.add("手机号")
                options1Items.add("邮箱")
                options1Items.add("QQ")
                options1Items.add("微信号")
                options1Items.add("游戏账号")
                options1Items.add("其他")
                // The title passed here must match a branch of the when in initPicker exactly, or
                // the chosen value is not written to any label.
                initPicker("账号类型", options1Items)
            }

            R.id.act_fill_rl_item_isBindCard -> {
                val options1Items = ArrayList<String>()
                options1Items.add("是")
                options1Items.add("否")
                initPicker("是否绑定身份证号", options1Items)
            }

            R.id.act_fill_rl_item_isBindPhone -> {
                val options1Items = ArrayList<String>()
                options1Items.add("是")
                options1Items.add("否")
                initPicker("是否绑定手机号", options1Items)
            }

            R.id.act_fill_rl_item_isBindEmail -> {
                val options1Items = ArrayList<String>()
                options1Items.add("是")
                options1Items.add("否")
                initPicker("是否绑定邮箱", options1Items)
            }

            else -> {
            }
        }
    }

    /**
     * 检查账号信息
     */
    private fun checkGoods() {
        // A size of 1 or less means no real photo, only the placeholder or nothing.
        if (selectedPhotoList.size <= 1) {
            MyToast("至少选择一张图片");
            return;
        }
        if (TextUtils.isEmpty(act_fill_et_title.text.toString())) {
            MyToast("商品标题不能为空");
            return;
        }

        if (TextUtils.isEmpty(act_fill_et_area.text.toString())) {
            MyToast("所在区不能为空");
            return;
        }

        if (TextUtils.isEmpty(act_fill_et_server.text.toString())) {
            MyToast("所在服务器不能为空");
            return;
        }

        if (TextUtils.isEmpty(act_fill_et_price.text.toString())) {
            MyToast("价格不能为空");
            return;
        }

        // The checks run in order and stop at the first failure; the price must be at least 10
        // here and at most 20000 further down.
        if (act_fill_et_price.text.toString().toInt() < 10) {
            MyToast("请输入大于等于10元价格");
            return;
        }

        if (TextUtils.isEmpty(act_fill_tv_account.text.toString())) {
            MyToast("游戏账号不能为空");
            return;
        }

        if (TextUtils.isEmpty(act_fill_tv_pwd.text.toString())) {
            MyToast("游戏密码不能为空");
            return;
        }

        if (TextUtils.isEmpty(act_fill_tv_notePhone.text.toString())) {
            MyToast("交易通知手机号不能为空");
            return;
        }

        if (act_fill_et_price.text.toString().toInt() > 20000) {
            MyToast("最大出售价格为20000元，请调整");
            return;
        }
        // Cleared before the uploads start, because each success callback compares this list's
        // size with the photo count.
        imagePathList.clear()
        val size = selectedPhotoList.size
        for (i in 0 until size) {
            Logs.d("selectedPhotoList.getName:${selectedPhotoList[i].name}");
            if ("add" == selectedPhotoList[i].name) {
                // Overwritten on every pass, so its final value comes from the last entry, which
                // is the placeholder whenever one is present.
                isAddImage = true
            } else {
                isAddImage = false
                // Each photo gets its own callback. The key comes from objectKey, which
                // releaseGoods calls again, so the posted keys match the uploaded objects.
                val putCallback = getPutCallback()
                if (putCallback != null) {
                    if (ossService != null) {
                        ossService!!.asyncPutImage(objectKey(selectedPhotoList[i]), selectedPhotoList[i].path, putCallback, null)
                    } else {
                        MyToast("上传图片初始化失败")
                    }
                }
            }
        }
    }

    /**
     * The photo's object key: the seller's id, the file's time and path keep equal file names of
     * two sellers or two photos apart.
     */
    private fun objectKey(photo: Photo) = "${checkUserId()}_${photo.time}_${Integer.toHexString(photo.path.hashCode())}_${photo.name}"

    /**
     * 发布商品
     */
    private fun releaseGoods() {
        // Rebuilt from selectedPhotoList rather than kept in upload order. The uploads finish in
        // any order, but the pic list follows the order shown in the grid.
        imagePathList.clear()
        val size = selectedPhotoList.size
        for (i in 0 until size) {
            Logs.d("selectedPhotoList.getName:${selectedPhotoList[i].name}");
            if ("add" != selectedPhotoList[i].name) {
                imagePathList.add(objectKey(selectedPhotoList[i]))
            }
        }
        val imagePathListJson = JSON.toJSONString(imagePathList)
        Logs.d("imagePathListJson:$imagePathListJson");
        // Each choice sends its place in the picker: 手机号 0, 邮箱 1, QQ 2, 微信号 3, 游戏账号 4,
        // 其他 5. No choice sends 0.
        var accountType: Int? = 0;
        when (act_fill_tv_accountType.text.toString()) {
            "手机号" -> {
                accountType = 0;
            }
            "邮箱" -> accountType = 1;
            "QQ" -> accountType = 2;
            "微信号" -> accountType = 3;
            "游戏账号" -> accountType = 4;
            "其他" -> accountType = 5;
        }

        // The three binding flags map "是" to 1 and "否" to 0; an unchosen row also sends 0.
        var isBindCard: Int? = 0;
        when (act_fill_tv_isBindCard.text.toString()) {
            "是" -> {
                isBindCard = 1;
            }

            "否" -> {
                isBindCard = 0;
            }
        }

        var isBindPhone: Int? = 0;
        when (act_fill_tv_isBindPhone.text.toString()) {
            "是" -> {
                isBindPhone = 1;
            }

            "否" -> {
                isBindPhone = 0;
            }
        }

        var isBindEmail: Int? = 0;
        when (act_fill_tv_isBindEmail.text.toString()) {
            "是" -> {
                isBindEmail = 1;
            }

            "否" -> {
                isBindEmail = 0;
            }
        }

        Logs.d("gameType:${goodsBean!!.gameType}");
        Logs.d("saleType:${goodsBean!!.saleType}");
        Logs.d("dealType:${goodsBean!!.dealType}");
        Logs.d("deviceType:${goodsBean!!.deviceType}");
        Logs.d("pic:${imagePathListJson}");
        Logs.d("title:${act_fill_et_title.text.toString()}");
        Logs.d("accountType:${accountType}");
        Logs.d("area:${act_fill_et_area.text.toString()}");
        Logs.d("server:${act_fill_et_server.text.toString()}");
        Logs.d("price:${act_fill_et_price.text.toString()}");
        Logs.d("accountRemark:${act_fill_et_accountRemark.text.toString()}");
        Logs.d("equipmentRemark:${act_fill_et_equipmentRemark.text.toString()}");
        Logs.d("petRemark:${act_fill_et_petRemark.text.toString()}");
        Logs.d("level:${act_fill_et_level.text.toString()}");
        Logs.d("personScore:${act_fill_et_personScore.text.toString()}");
        Logs.d("godBeast:${act_fill_et_godBeast.text.toString()}");
        Logs.d("profession:${act_fill_et_profession.text.toString()}");
        Logs.d("united:${act_fill_et_united.text.toString()}");
        Logs.d("isBindCard:${isBindCard}");
        Logs.d("isBindPhone:${isBindPhone}");
        Logs.d("isBindEmail:${isBindEmail}");
        Logs.d("account:${act_fill_tv_account.text.toString()}");
        // The password is masked in the log but sent as plain text in params below.
        Logs.d("pwd:******");
        Logs.d("notePhone:${act_fill_tv_notePhone.text.toString()}");

        val headers = HashMap<String, String>();
        val params = HashMap<String, String>();
        params["userId"] = "${checkUserId()}";
        params["gameType"] = "${goodsBean!!.gameType}";
        params["saleType"] = "${goodsBean!!.saleType}";
        params["dealType"] = "${goodsBean!!.dealType}";
        params["deviceType"] = "${goodsBean!!.deviceType}";
        params["pic"] = imagePathListJson;
        // Both name and title carry the title text.
        params["name"] = act_fill_et_title.text.toString();
        params["title"] = act_fill_et_title.text.toString();
        params["accountType"] = "${accountType}";
        params["price"] = act_fill_et_price.text.toString();
        params["area"] = act_fill_et_area.text.toString();
        params["server"] = act_fill_et_server.text.toString();
        var extraBean = ExtraInfoBean();
        extraBean.accountRemark = act_fill_et_accountRemark.text.toString();
        extraBean.equipmentRemark = act_fill_et_equipmentRemark.text.toString();
        extraBean.petRemark = act_fill_et_petRemark.text.toString();
        extraBean.level = act_fill_et_level.text.toString();
        extraBean.personScore = act_fill_et_personScore.text.toString();
        extraBean.gameCurrency = act_fill_et_gameCurrency.text.toString();
        extraBean.godBeast = act_fill_et_godBeast.text.toString();
        extraBean.profession = act_fill_et_profession.text.toString();
        extraBean.united = act_fill_et_united.text.toString();
        // The nine extra fields are sent as one JSON string under extraInfo.
        params["extraInfo"] = JSON.toJSONString(extraBean).toString();
        params["isBindCard"] = "${isBindCard}";
        params["isBindPhone"] = "${isBindPhone}";
        params["isBindEmail"] = "${isBindEmail}";
        params["account"] = act_fill_tv_account.text.toString();
        params["pwd"] = act_fill_tv_pwd.text.toString();
        params["notePhone"] = act_fill_tv_notePhone.text.toString();
        params["userId"] = "${checkUserId()}";
        params["isNeedChangeaccount"] = "1";
        val manager = RequestManager()
        // An id of 0 means a new listing and goes to GOODS_SAVE; any other id updates that listing
        // through GOODS_UPDATE with goodsId added.
        if (goodsBean!!.id == 0) {
            manager.doPost(Url.GOODS_SAVE, headers, params).execute(object : BasicCallback() {
                override fun succeed(call: Call, result: String) {
                    Logs.d("GOODS_SAVE result: $result");
                    if (TextUtils.isEmpty(result)) return;
                    var json = JSONObject(result);
                    var code = json.optInt("code");
                    when (code) {
                        0 -> {
                            // This succeed callback calls goGoodsReleased directly; only the
                            // toasts go through mHandler.
                            goGoodsReleased();
                        }

                        // Code 1 shows the server's msg as a toast through message 100; other
                        // codes do nothing.
                        1 -> {
                            var msg = json.optString("msg");
                            val msgMessage = mHandler.obtainMessage();
                            msgMessage.what = 100;
                            msgMessage.obj = msg;
                            mHandler.sendMessage(msgMessage);
                        }
                    }
                }

                override fun failed(call: Call, e: Exception) {
                    Logs.d("result: failed${e}");
                    // Builds the same kind of message 100 as the code-1 branch, with a fixed
                    // failure text.
                    mHandler.obtainMessage(100, "发布失败").sendToTarget();
                }
            })
        } else {
            params["goodsId"] = "${goodsBean!!.id}";
            manager.doPost(Url.GOODS_UPDATE, headers, params).execute(object : BasicCallback() {
                override fun succeed(call: Call, result: String) {
                    Logs.d("GOODS_UPDATE result: $result");
                    if (TextUtils.isEmpty(result)) return;
                    // The update path acts only on code 0; any other code shows nothing.
                    if (JSONObject(result).optInt("code") == 0) {
                        goGoodsReleased();
                    }
                }

                override fun failed(call: Call, e: Exception) {
                    Logs.d("result: failed${e}");
                    mHandler.obtainMessage(100, "发布失败").sendToTarget();
                }
            })
        }

    }

    /**
     * 跳转商品已发布页面
     */
    fun goGoodsReleased() {
        // imagePathList[0] is the key of the first photo in grid order, because releaseGoods
        // rebuilt the list before posting.
        val intent = Intent(this@FillActivity, GoodsReleasedActivity::class.java).apply {
            putExtra("gameName", gameName);
            putExtra("sellType", sellType);
            putExtra("saleType", saleTypeStr);
            putExtra("deviceType", deviceTypeStr);
            putExtra("dealType", dealTypeStr);
            putExtra("firstImgUrl", imagePathList[0]);
            putExtra("price", act_fill_et_price.text.toString());
            putExtra("title", act_fill_et_title.text.toString());
            putExtra("area", act_fill_et_area.text.toString());
            putExtra("server", act_fill_et_server.text.toString());
            putExtra("isBindCard", act_fill_tv_isBindCard.text.toString());
            putExtra("isBindPhone", act_fill_tv_isBindPhone.text.toString());
            putExtra("isBindEmail", act_fill_tv_isBindEmail.text.toString());
        };
        startActivity(intent);
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, so the list stays as it was.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 101) {
                val resultPhotos = data!!.getParcelableArrayListExtra<Photo>(EasyPhotos.RESULT_PHOTOS)
                Logs.d("resultPhotos.size:${resultPhotos.size}");
                selectedPhotoList.clear();
                // The album result replaces the whole list, dropping the old placeholder; one is
                // added back below unless the limit was reached.
                selectedPhotoList.addAll(resultPhotos);
                // 12 is the album limit set in addImageChangeListener. A full selection gets no
                // placeholder, so no add tile is shown.
                if (selectedPhotoList.size != 12) {
                    selectedPhotoList.add(Photo("add", null, null, 0, 0, 0, 0, 0, null));
                }
                // Redraws the whole grid because the list was replaced, not edited item by item.
                mAdapter!!.notifyDataSetChanged()
                act_fill_rv_pic.smoothScrollToPosition(0)
            } else if (requestCode == 102) {
                var resultPhotos = data!!.getParcelableArrayListExtra<Photo>(EasyPhotos.RESULT_PHOTOS)
                // A single photo is added twice, so the puzzle screen gets two.
                if (resultPhotos.size == 1) resultPhotos.add(resultPhotos[0])
                selectedPhotoList.clear()
                selectedPhotoList.addAll(resultPhotos)
                // The puzzle result comes back under request code 103.
                EasyPhotos.startPuzzleWithPhotos(this@FillActivity, selectedPhotoList, Environment.getExternalStorageDirectory().absolutePath, "AlbumBuilder", 103, false, GlideEngine.getInstance())
            } else if (requestCode == 103) {
                var resultPhoto = data!!.getParcelableExtra<Photo>(EasyPhotos.RESULT_PHOTOS)
                selectedPhotoList.clear()
                // The list becomes just the puzzle image, and no placeholder is appended here.
                selectedPhotoList.add(resultPhoto)
                mAdapter!!.notifyDataSetChanged()
                act_fill_rv_pic.smoothScrollToPosition(0)
            }
        }
    }

    /**上传图片**/
    fun getPutCallback(): UICallback<PutObjectRequest, PutObjectResult>? {
        // A new callback for each upload, delivered through uiDispatcher; each one adds to
        // imagePathList and checks the completion count.
        return object : UICallback<PutObjectRequest, PutObjectResult>(uiDispatcher) {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                Logs.d("上传阿里云成功")
                // The full image URL is built only for the log; the listing stores keys only.
                val stringBuffer = StringBuffer("http://")
                stringBuffer.append(/*bucketName*/ "example-bucket")
                stringBuffer.append(".")
                stringBuffer.append(/*endpoint*/"oss-cn-hangzhou.aliyuncs.com")
                stringBuffer.append("/")
                stringBuffer.append(request?.objectKey)
                val imageUrl = stringBuffer.toString()
                if (!TextUtils.isEmpty(imageUrl)) {
                    Logs.d("----imageUrl: $stringBuffer")
                }

                // The object key is stored, not the full URL, and it equals the photo's objectKey
                // passed to asyncPutImage. Each success adds one entry, so the count below tracks
                // finished uploads.
                imagePathList.add(request?.objectKey as String)

                Logs.d("----imagePathList.size:${imagePathList.size}");
                Logs.d("----selectedPhotoList.size:${selectedPhotoList.size}");
                Logs.d("----isAddImage:${isAddImage}");
                // The target count depends on isAddImage, which holds the value from the last
                // entry of the list.
                if (isAddImage) {
                    // isAddImage is left by the last loop pass in checkGoods, and the "add"
                    // placeholder is always appended last, so true means the list ends with the
                    // placeholder. Example: 3 photos plus placeholder gives size 4, so the listing
                    // is released on the 3rd successful upload.
                    if (imagePathList.size == selectedPhotoList.size - 1) {
                        //有“+”号
                        releaseGoods();
                    }
                } else {
                    // Without a placeholder every entry is a photo. For example, 12 photos release
                    // on the 12th successful upload.
                    if (imagePathList.size == selectedPhotoList.size) {
                        releaseGoods();
                    }
                }
            }

            /**
             * A failed upload adds no key, so in this round the count never reaches the target and
             * releaseGoods is not called; the user has to confirm again to upload everything once
             * more.
             */
            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                clientException?.printStackTrace()
                serviceException?.let {
                    Log.e("ErrorCode", it.errorCode)
                    Log.e("RequestId", it.requestId)
                    Log.e("HostId", it.hostId)
                    Log.e("RawMessage", it.rawMessage)
                }
                Logs.d("上传失败")
                MyToast("上传图片失败")
            }
        }
    }

    /**
     * 条件选择器
     **/
    private fun initPicker(title: String, options1Items: ArrayList<String>) {

        //条件选择器
        val pickerText = ContextCompat.getColor(this, R.color.picker_text)
        // The listener uses the title to choose which label gets the chosen text; options1 is the
        // index into options1Items.
        pvOptions = OptionsPickerView.Builder(this@FillActivity, OptionsPickerView.OnOptionsSelectListener { options1, option2, options3, v ->

            Logs.d("${options1Items[options1]}")
            when (title) {
                "账号类型" -> {
                    act_fill_tv_accountType.text = "${options1Items[options1]}";
                }
                "是否绑定手机号" -> {
                    act_fill_tv_isBindPhone.text = "${options1Items[options1]}";
                }

                "是否绑定身份证号" -> {
                    act_fill_tv_isBindCard.text = "${options1Items[options1]}";
                }

                "是否绑定邮箱" -> {
                    act_fill_tv_isBindEmail.text = "${options1Items[options1]}";
                }
            }
        }).apply {
            // The title set here is the same string that the listener's when compares against.
            this.setTitleText(title)
        }.setContentTextSize(20)//设置滚轮文字大小
            .setDividerColor(Color.LTGRAY)//设置分割线的颜色
            .setSelectOptions(0)//默认选中项
            .setBgColor(Color.WHITE)
            .setTitleBgColor(Color.WHITE)
            .setTitleColor(pickerText)
            .setCancelColor(pickerText)
            .setSubmitColor(pickerText)
            .setTextColorCenter(pickerText)
            .build()

        // Only a single-level list is set, so just options1 matters to the listener.
        pvOptions?.setPicker(options1Items as List<Any>?)//一级选择器
        pvOptions?.show()
    }

}
