/*
 * Mutable data class of eight non-null properties, each required at construction.
 */
package wcs.gamestore.model

data class SellGoodsBean(
    var id: Int,
    var state: Int,
    var pic: String,
    var title: String,
    var area: String,
    var server: String,
    var price: String,
    var gameType: Int
)
