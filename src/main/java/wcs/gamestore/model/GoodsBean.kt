/*
 * Holds one store listing and lets it be passed between Android components as a Parcelable.
 * writeToParcel flattens the 27 constructor fields in declaration order, as ints and nullable
 * strings. The Parcel constructor reads them back in that same order. CREATOR rebuilds instances
 * and arrays through that constructor, so the write order and the read order must always match.
 */
package wcs.gamestore.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 商品实体
 */
data class GoodsBean(
        var id: Int,
        var isMark: Int,// 是否已关注
        var deviceType: Int,// 设备类型
        var gameType: Int,// 游戏类型
        var dealType: Int,// 交易类型
        var accountType: Int,// 账号种类
        var saleType: Int,// 状态
        var area: String?,// 账号区域
        var server: String?,// 服务器
        var title: String?,// 标题
        var price: Int,// 价格
        var pic: String?,// 照片

        var accountRemark: String?,// 账号简介备注
        var equipmentRemark: String?,// 装备信息备注
        var petRemark: String?,// 宠物备注
        var level: String?,// 等级
        var personScore: String?,// 个人评分
        var gameCurrency: String?,// 游戏货币
        var godBeast: String?,// 神兽
        var profession: String?,// 职业

        var united: String?,
        var isBindCard: Int,// 是否绑卡
        var isBindPhone: Int,// 是否绑手机
        var isBindEmail: Int,// 是否绑邮箱
        var account: String?,// 账号
        var pwd: String?,// 密码
        var notePhone: String?// 备注手机号

) : Parcelable {
    /**
     * Rebuilds a listing by reading the 27 values strictly by position. If a field is added,
     * removed or moved in only this constructor or only writeToParcel, later values shift into the
     * wrong fields, and a string ends up read where an int was written.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    /**
     * Each Int goes through writeInt and each nullable String through writeString, which also
     * carries null, so a null area comes back as null; flags is ignored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(isMark)
        parcel.writeInt(deviceType)
        parcel.writeInt(gameType)
        parcel.writeInt(dealType)
        parcel.writeInt(accountType)
        parcel.writeInt(saleType)
        parcel.writeString(area)
        parcel.writeString(server)
        parcel.writeString(title)
        // Price sits between two string groups, so it is the 11th value in the parcel.
        parcel.writeInt(price)
        parcel.writeString(pic)
        parcel.writeString(accountRemark)
        parcel.writeString(equipmentRemark)
        parcel.writeString(petRemark)
        parcel.writeString(level)
        parcel.writeString(personScore)
        parcel.writeString(gameCurrency)
        parcel.writeString(godBeast)
        parcel.writeString(profession)
        // United is the last of the ten strings after price; the three binding flags follow it.
        parcel.writeString(united)
        parcel.writeInt(isBindCard)
        parcel.writeInt(isBindPhone)
        parcel.writeInt(isBindEmail)
        parcel.writeString(account)
        parcel.writeString(pwd)
        parcel.writeString(notePhone)
    }

    /**
     * Prints every field but not in parcel order, with level after united; it plays no part in
     * parceling.
     */
    override fun toString(): String {
        return "GoodsBean(id=$id, isMark=$isMark, deviceType=$deviceType, gameType=$gameType" +
                ", dealType=$dealType, accountType=$accountType, saleType=$saleType, area=$area" +
                ", server='$server', title='$title', price=$price, pic='$pic'" +
                ", accountRemark='$accountRemark', equipmentRemark='$equipmentRemark', petRemark='$petRemark'" +
                ", personScore='$personScore', godBeast='$godBeast', profession='$profession'" +
                ", united='$united', level='$level', isBindCard=$isBindCard" +
                ", isBindPhone=$isBindPhone, isBindEmail=$isBindEmail, account='$account', pwd='$pwd'" +
                ", notePhone='$notePhone')"
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<GoodsBean> {
        override fun createFromParcel(parcel: Parcel): GoodsBean {
            // Delegates to the Parcel constructor, so the read order is kept in one place.
            return GoodsBean(parcel)
        }

        override fun newArray(size: Int): Array<GoodsBean?> {
            // Elements start as null and are filled by the caller.
            return arrayOfNulls(size)
        }
    }


}
