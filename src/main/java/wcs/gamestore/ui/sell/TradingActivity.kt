/*
 * Lets the seller choose listing category, trade type, device type and sale method for a game,
 * then hands the choices on to FillActivity. The game's name and type arrive as intent extras.
 * onClick opens a wheel picker for each row, and each picker's callback writes the chosen label
 * into that row's TextView. Those TextViews are the only state carried from picking to submitting:
 * on Next the labels are read back, and the device and sale types are mapped to integers. These
 * are packed with gameType into a GoodsBean sent as a Parcelable extra.
 */
package wcs.gamestore.ui.sell

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.util.ArrayList

import wcs.gamestore.R
import wcs.gamestore.model.GoodsBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.widget.picker.OptionsPickerView

/**
 * @Description: 选择出售/交易方式 选择设备类型
 */
class TradingActivity : BaseActivity(), View.OnClickListener {

    /**
     * Both come from the launching intent; gameType is 0 when the extra is absent.
     */
    private var gameType: Int = 0
    private var gameName: String? = null
    private var pvOptions: OptionsPickerView<Any>? = null


    /**
     * setContentView must precede the findViewById calls, and initData must run before initEvent,
     * which displays gameName.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trading)
        initData()
        initHandler()
        initEvent()
    }

    private fun initData() {
        gameType = intent.getIntExtra("gameType", 0)
        gameName = intent.getStringExtra("gameName")

        Logs.d("gameType:$gameType")
        Logs.d("gameName:$gameName")
    }


    private fun initEvent() {
        var tv_title = findViewById<TextView>(R.id.titlebar_tv_title)
        tv_title.text = "选择交易类型"

        var tv_gameType = findViewById<TextView>(R.id.trading_tv_title_gameType)
        tv_gameType.text = gameName

        var tv_goodsType = findViewById<TextView>(R.id.trading_tv_gameType)
        tv_goodsType.text = gameName
    }

    /**
     * Each row opens a single-column picker whose title decides which TextView receives the
     * choice, so the options listed here are the only values that row can take.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.titlebar_back ->
                finish()
            R.id.trading_rl_item_sellType -> {
                val options1Items = ArrayList<String>()
                options1Items.add("出售")
                initPicker("上架分类", options1Items)

            }
            R.id.trading_rl_item_saleType -> {
                val options1Items = ArrayList<String>()
                options1Items.add("游戏账号")
                initPicker("交易类型", options1Items)

            }
            R.id.trading_rl_item_deviceType -> {
                val options1Items = ArrayList<String>()
                options1Items.add("安卓")
                options1Items.add("苹果")
                options1Items.add("双平台")
                initPicker("设备类型", options1Items)

            }
            R.id.trading_rl_item_dealType -> {
                val options1Items = ArrayList<String>()
                options1Items.add("寄售")
                initPicker("出售方式", options1Items)

            }
            R.id.sell_tv_next -> {
                // A result of 0 is treated as not logged in, and the toast asks the user to log in
                // before going on.
                if (checkUserId() == 0) {
                    MyToast("请先登录后，再进行下一步")
                } else {
                    val intent = Intent(this, FillActivity::class.java)
                    intent.putExtra("gameName", gameName)

                    val tv_sellType = findViewById<TextView>(R.id.trading_tv_sellType)
                    intent.putExtra("sellType", tv_sellType.text.toString())

                    val tv_saleType = findViewById<TextView>(R.id.trading_tv_saleType)
                    val goodsType: Int
                    // Every sale-type text, including "出售", maps to goodsType 0.
                    when (tv_saleType.text.toString()) {
                        "出售" -> goodsType = 0
                        else -> goodsType = 0
                    }

                    val tv_deviceType = findViewById<TextView>(R.id.trading_tv_deviceType)
                    val deviceType: Int
                    // Any text other than the three device labels maps to 0, the same as 安卓.
                    when (tv_deviceType.text.toString()) {
                        "安卓" -> deviceType = 0
                        "苹果" -> deviceType = 1
                        "双平台" -> deviceType = 2
                        else -> deviceType = 0
                    }

                    // The arguments are positional: deviceType is 3rd, gameType 4th and goodsType
                    // 24th. They must follow the GoodsBean constructor order.
                    val goodsBean = GoodsBean(0, 0, deviceType, gameType, 0, 0, 0, "", "", "", 0, "", "", "", "", "", "", "", "", "", "", 0, 0, goodsType, "", "", "")
                    // The cast selects the Parcelable overload of putExtra; the bean travels under
                    // the key "goodsBean" alongside gameName and sellType.
                    intent.putExtra("goodsBean", goodsBean as Parcelable)
                    startActivity(intent)
                }

            }

        }
    }

    /**
     * Builds a new picker on every call and replaces pvOptions; the callback's options1 is an
     * index into options1Items.
     */
    private fun initPicker(title: String, options1Items: ArrayList<String>) {
        val pickerText = ContextCompat.getColor(this, R.color.picker_text)
        pvOptions = OptionsPickerView.Builder(this, OptionsPickerView.OnOptionsSelectListener { options1, option2, options3, v ->

            Logs.d(options1Items[options1])
            // title is compared with the four literal titles passed from onClick, so any other
            // title updates nothing.
            when (title) {
                "上架分类" -> {
                    val tv_sellType = findViewById<TextView>(R.id.trading_tv_sellType)
                    tv_sellType.text = options1Items[options1]
                }
                "交易类型" -> {
                    val tv_saleType = findViewById<TextView>(R.id.trading_tv_saleType)
                    tv_saleType.text = options1Items[options1]
                }
                "出售方式" -> {
                    val tv_dealType = findViewById<TextView>(R.id.trading_tv_dealType)
                    tv_dealType.text = options1Items[options1]
                }
                "设备类型" -> {
                    val tv_deviceType = findViewById<TextView>(R.id.trading_tv_deviceType)
                    tv_deviceType.text = options1Items[options1]
                }

            }


        })
                .setTitleText(title)//标题文字
                .setContentTextSize(20)//设置滚轮文字大小
                .setDividerColor(Color.LTGRAY)//设置分割线的颜色
                .setSelectOptions(0)//默认选中项
                .setBgColor(Color.WHITE)
                .setTitleBgColor(Color.WHITE)
                .setTitleColor(pickerText)
                .setCancelColor(pickerText)
                .setSubmitColor(pickerText)
                .setTextColorCenter(pickerText)
                .build<Any>()

        // setPicker loads the list as the only wheel before show displays the picker.
        pvOptions?.setPicker(options1Items as List<Any>?)
        pvOptions?.show()


    }


    private fun initHandler() {

    }


}
