/*
 * Binds each CardBean to one item_card_list row, showing its name, remark, quota and num.
 */
package wcs.gamestore.ui.store

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import wcs.gamestore.R
import wcs.gamestore.model.CardBean

open class CardListAdapter : BaseQuickAdapter<CardBean, BaseViewHolder> {
    constructor(data: List<CardBean>) : super(R.layout.item_card_list, data) {
    }

    override fun convert(helper: BaseViewHolder, cardBean: CardBean) {
        helper.setText(R.id.item_card_tv_name, cardBean.name)
        helper.setText(R.id.item_card_tv_remark, cardBean.remark)
        // Concatenation turns the Int into text, so the CharSequence setText is used rather than
        // an overload that would read the number as a string resource id.
        helper.setText(R.id.item_card_tv_quota, "" + cardBean.quota)
        helper.setText(R.id.item_card_tv_num, "" + cardBean.num)
    }
}
