/*
 * Binds each NoticeBean to an item_notice_list row. content and createTime go to two text views,
 * and the image is set only for beans whose state is 0.
 */
package wcs.gamestore.ui.store

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import wcs.gamestore.R
import wcs.gamestore.model.NoticeBean

open class NoticeAdapter(data: List<NoticeBean>) :
        BaseQuickAdapter<NoticeBean, BaseViewHolder>(R.layout.item_notice_list, data) {
    override fun convert(helper: BaseViewHolder, item: NoticeBean?) {
        helper.setIsRecyclable(false)
        item?.run {
            // Any other state keeps the layout's own image.
            if (item.state == 0){
                helper.setImageResource(R.id.item_chat_aiv,R.mipmap.store_ic_help_service)
            }
        }

        helper.setText(R.id.item_chat_tv_nick,item?.content)
        helper.setText(R.id.item_store_hot_recommend_time,item?.createTime)
    }
}
