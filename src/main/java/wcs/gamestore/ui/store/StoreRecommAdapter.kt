/*
 * Binds GoodsBean rows to the item_store_hot_recommend layout and logs each bean as it is bound.
 * The image comes from the first entry of the JSON array in pic, with rounded corners. The title
 * and price are always written. The area-plus-server line is written only when both parts are
 * non-empty.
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
import wcs.gamestore.utlis.Logs

open class StoreRecommAdapter(data: List<GoodsBean>)
    : BaseQuickAdapter<GoodsBean,BaseViewHolder>(R.layout.item_store_hot_recommend,data){

    override fun convert(helper: BaseViewHolder, goodsBean: GoodsBean?) {
        // Logging runs before the null check, so a null bean is logged and then throws.
        Logs.d("goodsBean:"+goodsBean)
        if (goodsBean!=null){
            // Same pic rule as StoreLikeAdapter: JSON array text, with empty, "[]" and "null"
            // clearing the image and non-array text throwing.
            if (!TextUtils.isEmpty(goodsBean.pic)&&!"[]".equals(goodsBean.pic)&&!"null".equals(goodsBean.pic)){
                var jsonArray:JSONArray= JSONArray(goodsBean.pic)
                // If the parsed array is empty, the image view is left as it was, neither loaded
                // nor cleared.
                if (jsonArray.length()>0) {
                    // Only entry 0 is used. For ["a.jpg","b.jpg"], the base address plus "a.jpg"
                    // is loaded.
                    var pic=jsonArray.get(0)
                    val context=helper.itemView.context
                    Glide.with(context).load("https://assets.store.example/"+pic)
                        .apply(RequestOptions.bitmapTransform(RoundedCorners(20)))
                        .into(helper.getView<ImageView>(R.id.item_store_hot_recommend_img))
                }
            }else{
                // Clearing keeps a recycled row from showing the previous bean's image.
                Glide.with(helper.itemView.context).clear(helper.getView<ImageView>(R.id.item_store_hot_recommend_img))
            }
            helper.setText(R.id.item_store_hot_recommend_name,goodsBean.title)

            // The address line is written only when both area and server are non-empty. Otherwise
            // that view is cleared.
            if (!TextUtils.isEmpty(goodsBean.area)&&!TextUtils.isEmpty(goodsBean.server)){
                helper.setText(R.id.item_store_hot_recommend_add,goodsBean.area+" "+goodsBean.server)
            }else{
                // Setting empty text clears a value left in a recycled row. For example, area
                // "East" with empty server shows nothing.
                helper.setText(R.id.item_store_hot_recommend_add,"")
            }
            // Written without a check, so every row shows "¥ " followed by the price text.
            helper.setText(R.id.item_store_hot_recommend_price,"¥ "+goodsBean.price)
        }else{
            // A null bean stops binding with NullPointerException.
            throw NullPointerException()
        }

    }
}
