/*
 * Five mutable non-null properties; equality and copy use all of them.
 */
package wcs.gamestore.model

data class StoreHotGameBean(
    var id: Int,
    var type: String,
    var name: String,
    var imageUrl: String,
    var disPrice: String
)
