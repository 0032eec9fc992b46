/*
 * Binds each SellGoodsBean to an item_buy_order row. It shows the first picture, the text fields,
 * and a status label plus left and right button texts chosen by the item's numeric state. Taps on
 * the left and right buttons are forwarded to the NegativeClick and PositiveClick callbacks. The
 * host must register both callbacks through the setters before any button is tapped.
 */
package wcs.gamestore.ui.sell

import android.app.Activity
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import org.json.JSONArray
import wcs.gamestore.R
import wcs.gamestore.model.SellGoodsBean

class GoodsStateAdapter(
        private val activity: Activity,
        data: ArrayList<SellGoodsBean>) : BaseQuickAdapter<SellGoodsBean, BaseViewHolder>(R.layout.item_buy_order,data) {

    override fun convert(helper: BaseViewHolder, item: SellGoodsBean?) {
        // Clears the image when pic is empty, "[]" or "null". Any other text that is not a JSON
        // array makes JSONArray throw.
        if (!TextUtils.isEmpty(item!!.pic) && "[]" != item.pic && "null" != item.pic) {
            // Only index 0 of the parsed array is used. Any further pictures are ignored here.
            val picArray = JSONArray(item.pic)
            if (picArray.length() > 0) {
                var imgUrl =  picArray.get(0)
                Glide.with(helper.itemView.context).load("https://assets.example/${imgUrl}")
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(20))).into(helper.getView<ImageView>(R.id.item_iv_game_icon))
            }
        } else {
            // Clearing keeps a recycled row from showing the previous item's picture.
            Glide.with(helper.itemView.context).clear(helper.getView<ImageView>(R.id.item_iv_game_icon))
        }
        helper.setText(R.id.item_store_hot_recommend_title,item.title)
        helper.setText(R.id.item_store_hot_recommend_area,item.area)
        helper.setText(R.id.item_store_hot_recommend_server,item.server)
        helper.setText(R.id.item_store_hot_recommend_price, "¥ ${item.price}")

        val unpaidTv = helper.getView<TextView>(R.id.item_store_hot_recommend_unpaid)
        val leftBtn = helper.getView<TextView>(R.id.item_store_hot_recommend_title_btnLeft)
        val rightBtn = helper.getView<TextView>(R.id.item_store_hot_recommend_title_btnRight)
        // Maps state to three labels. For example, state 1 gives "已上架" with left "下架" and right
        // "修改", and state 12 gives "出售中" with only the right "发货". Any state not listed changes
        // none of the three labels.
        when(item.state){
            -1 ->{
                // State -1 shows "全部订单" and blanks both buttons.
                unpaidTv.text = "全部订单"
                leftBtn.text = ""
                rightBtn.text = ""

            }
            0 ->{
                unpaidTv.text = "待审核"
                leftBtn.text = ""
                rightBtn.text ="修改"
            }
            1 ->{
                unpaidTv.text = "已上架"
                leftBtn.text = "下架"
                rightBtn.text = "修改"
            }
            2 ->{
                unpaidTv.text = "已出售"
                leftBtn.text = ""
                rightBtn.text = ""
            }
            10 ->{
                unpaidTv.text = "已修改"
                leftBtn.text = ""
                rightBtn.text = ""
            }
            11 ->{
                unpaidTv.text = "未通过"
                leftBtn.text = "下架"
                rightBtn.text ="修改"
            }
            12 ->{
                unpaidTv.text = "出售中"
                leftBtn.text = ""
                rightBtn.text = "发货"
            }
            else -> {

            }
        }
        // Listeners are reattached on every bind, so each lambda captures the item now in this
        // row. Buttons with empty text still receive listeners.
        leftBtn.setOnClickListener {
            // negativeClick is lateinit. A tap before setNegativeClickListener is called throws
            // UninitializedPropertyAccessException.
            negativeClick.onClick(item)
        }
        rightBtn.setOnClickListener {
            positiveClick.onClick(item)
        }
    }
    /**
     * These are set only through the setters below and have no default.
     */
    private lateinit var negativeClick: NegativeClick
    private lateinit var positiveClick: PositiveClick

    /**
     * Receives taps on the left button, which is labelled "下架" in states 1 and 11.
     */
    interface NegativeClick {
        fun onClick(sellGoodsBean: SellGoodsBean)
    }
    /**
     * Right button, labelled "修改" in states 0, 1 and 11, and "发货" in state 12.
     */
    interface PositiveClick {
        fun onClick(sellGoodsBean: SellGoodsBean)
    }

 /**
  * Replaces any earlier callback. Only one negative listener is kept.
  */
 fun setNegativeClickListener(negativeClick: NegativeClick) {
        this.negativeClick = negativeClick
    }
     /**
      * Replaces any earlier callback. Only one positive listener is kept.
      */
     fun setPositiveClickListener(positiveClick: PositiveClick) {
        this.positiveClick = positiveClick
    }
}
