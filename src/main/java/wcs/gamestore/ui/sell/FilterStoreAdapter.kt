/*
 * Binds each GoodsBean to an item_filter_store row of a BaseQuickAdapter list. The first entry of
 * the item's pic JSON array becomes a rounded icon loaded by Glide, and title, server and price
 * fill the text views. Rows are recycled, so every bind either loads a new icon or clears the old
 * one.
 */
package wcs.gamestore.ui.sell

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

class FilterStoreAdapter(data: List<GoodsBean>) : BaseQuickAdapter<GoodsBean, BaseViewHolder>(R.layout.item_filter_store,data) {

    override fun convert(helper: BaseViewHolder, item: GoodsBean?) {
        // Clears the image when pic is empty, an empty array or the literal text "null". Any other
        // text that is not a JSON array makes JSONArray throw.
        if (!TextUtils.isEmpty(item!!.pic) && "[]" != item.pic && "null" != item.pic) {
            val picArray = JSONArray(item.pic)
            // A parsed array with no entries skips the Glide call entirely.
            if (picArray.length() > 0) {
                var imgUrl =  picArray.get(0)
                // Element 0 is appended as a path to the fixed asset host, and RoundedCorners(20)
                // rounds the bitmap with a 20 px radius.
                Glide.with(helper.itemView.context).load("https://assets.example/${imgUrl}")
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(20))).into(helper.getView<ImageView>(R.id.item_iv_game_icon))
            }
        } else {
            // Clearing cancels any pending load and empties the reused ImageView, so a recycled
            // row does not keep another item's icon.
            Glide.with(helper.itemView.context).clear(helper.getView<ImageView>(R.id.item_iv_game_icon))
        }
        helper.setText(R.id.item_store_hot_recommend_area,item.title)
        // The string template turns any value into text, so a null server shows as "null".
        helper.setText(R.id.item_store_hot_recommend_server,"${item.server}")
        helper.setText(R.id.item_store_hot_recommend_price, "¥ ${item.price}")
    }
}
