/*
 * Holds one card record as a mutable data class, so equality, hashing and copy cover every field,
 * including the ids and times.
 */
package wcs.gamestore.model

data class CardBean(var id: Int,
                    var num: Int,
                    var type: Int,
                    var state: Int,
                    var name: String,
                    var remark: String,
                    var quota: Int,
                    var startTime: String,
                    var endTime: String,
                    var createId: String,
                    var createTime: String)
