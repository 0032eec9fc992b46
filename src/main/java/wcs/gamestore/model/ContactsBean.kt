/*
 * Bundles two users' title, id, name and phone with one goods item, a picUrlHead string, an order
 * id and a total amount.
 */
package wcs.gamestore.model

/**
 * As a data class, two instances are equal only when all thirteen fields match.
 */
data class ContactsBean(var user1Tittle: String,
                        var user1Id: Int,
                        var user1Name: String,
                        var user1Phone: String,
                        var user2Tittle: String,
                        var user2Id: Int,
                        var user2Name: String,
                        var user2Phone: String,
                        var goodsId: Int,
                        var goodsName: String,
                        var picUrlHead: String,
                        var orderId: String,
                        var totalMoney: Int)
