/*
 * Renders chat messages with a left-side layout for item type 1 and a right-side layout for type
 * 2, filling only the message text.
 */
package wcs.gamestore.ui.chat

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.ArrayList

import wcs.gamestore.R
import wcs.gamestore.model.MessageBean

class ChatMsgListAdapter(messageList: ArrayList<MessageBean>) :
    BaseMultiItemQuickAdapter<MessageBean?, BaseViewHolder>(messageList) {
    /**
     * Only types 1 and 2 are registered, so each MessageBean must report one of them.
     */
    init {
        addItemType(1, R.layout.item_chat_msg_left_list)
        addItemType(2, R.layout.item_chat_msg_right_list)
    }

    protected override fun convert(helper: BaseViewHolder?, messageBean: MessageBean?) {
        helper?.setText(R.id.item_chat_msg_content, messageBean!!.word)
    }
}
