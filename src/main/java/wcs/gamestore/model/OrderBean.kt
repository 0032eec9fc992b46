/*
 * Holds one order record; as a data class, its equality, hashCode, toString and copy all use every
 * one of the twenty constructor properties.
 */
package wcs.gamestore.model

/**
 * Each property is non-null with no default, so callers must pass every value.
 */
data class OrderBean(
        var id: String,
        var orderId: String,
        var state: Int,
        var stateStr: String,
        var goodsId: Int,
        var goodsName: String,
        var buyerId: Int,
        var buyerName: String,
        var sellerId: Int,
        var sellerName: String,
        var totalMoney: Int,
        var actualMoney: Int,
        var fee: String,
        var isUseCard: Int,
        var pic: String,
        var title: String,
        var area: String,
        var server: String,
        var account: String,
        var pwd: String
)
