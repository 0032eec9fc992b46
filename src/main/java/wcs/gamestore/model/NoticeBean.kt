package wcs.gamestore.model

/**
 * 消息实体
 */
data class NoticeBean(
        var id: Int,
        var type: Int,// 消息类型
        var state: Int,// 状态
        var busType: Int,// 业务类型
        var userId: Int,//用户id
        var goodsId: Int,// 商品id
        var content: String,// 内容
        var createId: Int,// 创建人id
        var createTime: String,// 创建时间
        var updateId: Int,// 修改人id
        var updateTime: String// 修改时间
)
