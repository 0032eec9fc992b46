/*
 * Binds each StoreHotGameBean to a grid cell. The row's name and disPrice fill two text views. The
 * image view gets the same fixed picture for every row, with corners rounded to radius 20.
 */
package wcs.gamestore.ui.store

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import android.widget.ImageView
import wcs.gamestore.R
import wcs.gamestore.model.StoreHotGameBean

open class StoreHotGameAdapter(data: List<StoreHotGameBean>)
    : BaseQuickAdapter<StoreHotGameBean,BaseViewHolder>(R.layout.item_store_hot_game,data){

    override fun convert(helper: BaseViewHolder, storeHotGameBean: StoreHotGameBean) {
        val context=helper.itemView.context
        // The image address does not depend on the bean, so every cell shows the same picture.
        Glide.with(context).load("https://manhua.qpic.cn/vertical/0/07_22_36_afe651da2ab940d0e257a1ec894bd992_1504795010150.jpg/420")
            .apply(RequestOptions.bitmapTransform(RoundedCorners(20)))
            .into(helper.getView<ImageView>(R.id.item_store_hot_game_img))

        helper.setText(R.id.item_store_hot_game_name,storeHotGameBean.name)
        // The disPrice text is written into the view with the _img_small id.
        helper.setText(R.id.item_store_hot_game_img_small,storeHotGameBean.disPrice)

    }

}
