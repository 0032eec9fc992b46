/*
 * Binds GoodsBean rows to the item_store_new_like layout. The row's title, area with server, and
 * price fill its text views. The image is picked from the first entry of a JSON array held in pic.
 */
package wcs.gamestore.ui.store

import android.text.TextUtils
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import org.json.JSONArray
import wcs.gamestore.R
import wcs.gamestore.model.GoodsBean

open class StoreLikeAdapter(data: List<GoodsBean>) :
    BaseQuickAdapter<GoodsBean, BaseViewHolder>(R.layout.item_store_new_like, data) {

    /**
     * A null bean throws NullPointerException instead of binding an empty row.
     */
    override fun convert(helper: BaseViewHolder, goodsBean: GoodsBean?) {
        if (goodsBean != null) {
            // pic holds JSON array text. Empty text, "[]" and the literal "null" clear the image.
            // Other text that is not an array makes JSONArray throw.
            if (!TextUtils.isEmpty(goodsBean.pic) && !"[]".equals(goodsBean.pic) && !"null".equals(
                    goodsBean.pic
                )
            ) {
                var jsonArray: JSONArray = JSONArray(goodsBean.pic)
                // If the parsed array has no entries, the image view is neither loaded nor
                // cleared. This can happen with text like "[ ]", which passes the "[]" check.
                if (jsonArray.length() > 0) {
                    // Only the first entry is used: ["a.jpg","b.jpg"] loads the base address plus
                    // "a.jpg".
                    var pic = jsonArray.get(0)
                    val context = helper.itemView.context
                    Glide.with(context)
                        .load("https://assets.store.example/" + pic)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(20)))
                        .into(helper.getView<ImageView>(R.id.item_store_new_like_img))
                }
            } else {
                // Recycled rows would otherwise keep the previous row's picture.
                Glide.with(helper.itemView.context).clear(helper.getView<ImageView>(R.id.item_store_new_like_img))
            }
            helper.setText(R.id.item_store_new_like_name, goodsBean.title)

            // Area and server are joined by one space: area "East" and server "S1" give "East S1".
            helper.setText(
                R.id.item_store_new_like_add,
                goodsBean.area + " " + goodsBean.server
            )
            // The price is prefixed with "¥ ", so price 12 shows "¥ 12".
            helper.setText(R.id.item_store_new_like_price, "¥ " + goodsBean.price)
        } else {
            throw NullPointerException()
        }
    }
}
