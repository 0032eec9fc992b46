package wcs.gamestore.ui.chat

import android.text.TextUtils
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import wcs.gamestore.R
import wcs.gamestore.model.ContactsBean
import wcs.gamestore.utlis.Logs

class ChatAdapter(data: List<ContactsBean>) :
    BaseQuickAdapter<ContactsBean?, BaseViewHolder>(R.layout.item_chat_list, data) {

    override fun convert(helper: BaseViewHolder, contactsBean: ContactsBean?) {
        Logs.d("picUrlHead: " + contactsBean?.picUrlHead)
        // The image is requested only when picUrlHead is non-empty. The relative path is appended
        // to the image host, and corners are rounded with a radius of 20 pixels. Otherwise a
        // recycled row drops the earlier contact's request and shows the default head again.
        if (!TextUtils.isEmpty(contactsBean?.picUrlHead)) {
            Glide.with(helper.itemView.context)
                .load("https://images.example/" + contactsBean?.picUrlHead)
                .apply(RequestOptions.bitmapTransform(RoundedCorners(20)))
                .into(helper.getView<ImageView>(R.id.item_chat_iv_head))
        } else {
            Glide.with(helper.itemView.context).clear(helper.getView<ImageView>(R.id.item_chat_iv_head))
            helper.setImageResource(R.id.item_chat_iv_head, R.mipmap.my_ic_head)
        }
        helper.setText(R.id.item_chat_tv_price, "¥" + contactsBean?.totalMoney)
        helper.setText(R.id.item_chat_tv_nick, contactsBean?.goodsName)
    }
}
