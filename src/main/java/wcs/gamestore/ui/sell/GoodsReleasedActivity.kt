/*
 * Shows the summary of a newly released goods listing, built only from string extras in the
 * launching Intent, and offers three navigation actions. onCreate inflates the layout and then
 * runs the init steps. Only initEvent does work: it fills the game header, the type line, the
 * price, the title, the server and the three binding labels. onClick routes the back, check-order
 * and release-again taps to other activities.
 */
package wcs.gamestore.ui.sell

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import wcs.gamestore.R
import wcs.gamestore.ui.MainActivity
import wcs.gamestore.ui.my.MyGoodsListActivity

/**
 * 发布物品成功
 */
class GoodsReleasedActivity: AppCompatActivity(), View.OnClickListener {

    /**
     * setContentView must run before initEvent, because initEvent looks up every view with
     * findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_released)
        // initData and initView are empty, so the order of the three calls only matters for
        // initEvent.
        initData()
        initView()
        initEvent()
    }

    /**
     * Dispatches on the clicked view's id. A null view or any other id does nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.head_title_llBack ->{
                // Finishing after starting MainActivity removes this screen, so going back from
                // MainActivity does not return here.
                startActivity(Intent(this,MainActivity::class.java))
                finish()
            }
            R.id.released_tv_check_order ->{
                //查看订单
                val intent = Intent(this,MyGoodsListActivity::class.java)
                // Passes position 0 to MyGoodsListActivity. This screen stays open underneath.
                intent.putExtra("position",0);
                startActivity(intent)
            }
            R.id.released_tv_again_order ->{
                //继续发布
                val intent = Intent(this,MainActivity::class.java)
                // Starts MainActivity with itemId 1 and leaves this activity open.
                intent.putExtra("itemId",1);
                startActivity(intent)
            }
        }
    }


    private fun initEvent() {
        // Every extra is read as a String. A missing one comes back null, and the string templates
        // below render it as "null".
        val gameName = intent.getStringExtra("gameName")
        val sellType = intent.getStringExtra("sellType")
        val saleType = intent.getStringExtra("saleType")
        val deviceType = intent.getStringExtra("deviceType")
        val dealType = intent.getStringExtra("dealType")
        val firstImgUrl = intent.getStringExtra("firstImgUrl")
        val price = intent.getStringExtra("price")
        val title = intent.getStringExtra("title")
        val area = intent.getStringExtra("area")
        val server = intent.getStringExtra("server")
        val isBindCard = intent.getStringExtra("isBindCard")
        val isBindPhone = intent.getStringExtra("isBindPhone")
        val isBindEmail = intent.getStringExtra("isBindEmail")
        findViewById<TextView>(R.id.titlebar_tv_title).text = "发布成功"
        // firstImgUrl is a path under the asset host. No rounding is applied here, unlike the list
        // adapters.
        Glide.with(this).load("https://assets.example/${firstImgUrl}").into(findViewById<ImageView>(R.id.act_fill_iv_game_icon))
        findViewById<TextView>(R.id.act_fill_tv_title_gameName).text = gameName
        findViewById<TextView>(R.id.act_fill_tv_gameName).text = gameName
        // Joins the four type strings with " | ". For example, sellType A, saleType B, deviceType
        // C and dealType D give "A  |  B  |  C  |  D".
        findViewById<TextView>(R.id.act_fill_tv_gameType).text = "$sellType  |  $saleType  |  $deviceType  |  $dealType"

        // The safe calls skip a view that the layout does not contain instead of throwing.
        findViewById<TextView>(R.id.goods_details_tv_price)?.text = "￥ $price"
        findViewById<TextView>(R.id.goods_details_tv_title_content)?.text = title
        findViewById<TextView>(R.id.goods_details_tv_deviceType_content)?.text = deviceType
        findViewById<TextView>(R.id.goods_details_tv_server_content)?.text = "$area $server"
        // Only exactly "是" or "否" sets the card label. Any other value, including null, leaves the
        // layout's default text.
        when(isBindCard){
            "是" ->{
                findViewById<TextView>(R.id.goods_details_tv_isBindCard)?.text = "已绑定身份证"
            }
            "否" ->{
                findViewById<TextView>(R.id.goods_details_tv_isBindCard)?.text = "未绑定身份证"
            }
            else -> {}
        }
        // The phone label follows the same rule as the card label.
        when(isBindPhone){
            "是" ->{
                findViewById<TextView>(R.id.goods_details_tv_isBindPhone)?.text = "已绑定手机"
            }
            "否" ->{
                findViewById<TextView>(R.id.goods_details_tv_isBindPhone)?.text = "未绑定手机"
            }
            else -> {}
        }
        // The email label follows the same rule as the card label.
        when(isBindEmail){
            "是" ->{
                findViewById<TextView>(R.id.goods_details_tv_isBindEmail)?.text = "已绑定邮箱"
            }
            "否" ->{
                findViewById<TextView>(R.id.goods_details_tv_isBindEmail)?.text = "未绑定邮箱"
            }
            else -> {}
        }

    }


    private fun initView() {

    }

    private fun initData() {

    }


}
