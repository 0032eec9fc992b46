package wcs.gamestore.model

/**
 * One game in the game picker lists; gameType holds the game's numeric id.
 */
class GameBean {
    var gameName: String = ""
    var gameType: Int = 0
    var logoUrl: String = ""
}
