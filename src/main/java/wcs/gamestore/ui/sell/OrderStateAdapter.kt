/*
 * Binds each OrderBean to an item_buy_order row. It loads the first image path from the order's
 * JSON pic array, fills in title, area, server and price, and picks a status label and two button
 * captions from the numeric state. Taps on the right and left buttons go to the NegativeClick and
 * PositiveClick listeners, which the owner supplies through the two setters.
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
import wcs.gamestore.model.OrderBean

/**
 * The list is handed to BaseQuickAdapter, which calls convert once for each bound row with the
 * matching OrderBean.
 */
class OrderStateAdapter(private val activity: Activity, data: ArrayList<OrderBean>):
    BaseQuickAdapter<OrderBean,
            BaseViewHolder>(R.layout.item_buy_order, data)
{

    /**
     * Both listeners are lateinit, so setNegativeClickListener and setPositiveClickListener must
     * run before any row button is tapped; reading an unset lateinit field throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var negativeClick: NegativeClick;
    private lateinit var positiveClick: PositiveClick;

    /**
     * Receives the order of the row whose right button was tapped, whatever caption that order's
     * state gave the button.
     */
    interface NegativeClick
    {
        fun onClick(orderBean: OrderBean);
    }
    /**
     * Receives the order of the row whose left button was tapped.
     */
    interface PositiveClick
    {
        fun onClick(orderBean: OrderBean);
    }

    fun setNegativeClickListener(negativeClick: NegativeClick)
    {
        this.negativeClick = negativeClick;
    }

    fun setPositiveClickListener(positiveClick: PositiveClick)
    {
        this.positiveClick = positiveClick;
    }

    override fun convert(helper: BaseViewHolder, orderBean: OrderBean?) {
        // pic must hold a JSON array string of image paths. Blank, "[]" and "null" clear the image,
        // but any other text that isn't a valid array throws JSONException here.
        if (!TextUtils.isEmpty(orderBean!!.pic) && !"[]".equals(orderBean.pic) && !"null".equals(orderBean.pic)){
            // Only element 0 is used. For example, pic ["a/1.png","a/2.png"] loads the base URL
            // followed by a/1.png, with corners rounded to a 20-pixel radius.
            var array :JSONArray = JSONArray(orderBean.pic);
            if (array.length() > 0){
                var first = array.get(0);

                Glide.with(helper.itemView.context)
                    .load("https://images.shop-assets.example/" + first)
                    .apply(RequestOptions.bitmapTransform(RoundedCorners(20)))
                    .into(helper.getView<ImageView>(R.id.item_store_hot_recommend_img))
            }
        } else {
            // Rows are recycled, so clearing is needed; without it, a row for an order with no
            // pictures would keep the previous order's image.
            Glide.with(helper.itemView.context).clear(helper.getView<ImageView>(R.id.item_store_hot_recommend_img))
        }


        helper.setText(R.id.item_store_hot_recommend_title, orderBean.title);

        helper.setText(R.id.item_store_hot_recommend_area, orderBean.area);

        helper.setText(R.id.item_store_hot_recommend_server, orderBean.server);

        // The price is the yuan sign, a space, then totalMoney as it prints; for example, 12.5
        // shows as "¥ 12.5".
        helper.setText(R.id.item_store_hot_recommend_price, "¥ "+orderBean.totalMoney);

        var unpaid = helper.getView<TextView>(R.id.item_store_hot_recommend_unpaid)
        var rightbutton = helper.getView<TextView>(R.id.item_store_hot_recommend_rightbutton)
        var  leftButton = helper.getView<TextView>(R.id.item_store_hot_recommend_leftbutton)
        // Each listed state sets all three texts, so a recycled row does not keep the old
        // captions. States -1, 2 and 3 blank both buttons. Any other state value leaves the three
        // texts as they were.
        when(orderBean.state){
            -1 ->
            {
                unpaid.setText("全部订单");
                rightbutton.setText("");
                leftButton.setText("");
            }
            0 ->
            {
                unpaid.setText("待付款");
                rightbutton.setText("取消订单");
                leftButton.setText("继续付款");
            }
            1 ->
            {
                unpaid.setText("交易成功");
                rightbutton.setText("申请退款");
                leftButton.setText("查看账号");
            }
            2 ->
            {
                unpaid.setText("已取消");
                rightbutton.setText("");
                leftButton.setText("");
            }
            3 ->
            {
                unpaid.setText("已退款");
                rightbutton.setText("");
                leftButton.setText("");
            }
            10 ->
            {
                unpaid.setText("待发货");
                rightbutton.setText("取消订单");
                leftButton.setText("申请换绑")

            }
            11 ->
            {
                unpaid.setText("待收货");
                rightbutton.setText("申请退款");
                leftButton.setText("收货");
            }
       }

        // Listeners are attached again on every bind so they capture this row's order. They are
        // attached even when the button text was blanked. The right button always goes to
        // negativeClick and the left to positiveClick.
        rightbutton.setOnClickListener {
            negativeClick.onClick(orderBean);
        }
        leftButton.setOnClickListener {
            positiveClick.onClick(orderBean);
        }
    }
}
