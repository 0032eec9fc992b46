package wcs.gamestore.widget.bar

import wcs.gamestore.model.GameBean

/**
 * One group of the index list: the games in [data] listed under the letter [initial].
 */
class InitialBean {

    // Kotlin callers assign any MutableList; the Java adapter reads it through getData() below.
    @get:JvmName("getDataList")
    @set:JvmName("setDataList")
    var data: MutableList<GameBean>? = null

    var initial: String? = null

    /** The games as an ArrayList, as GameSelectAdapter (Java) reads them. */
    fun getData(): ArrayList<GameBean>? = data?.let { it as? ArrayList<GameBean> ?: ArrayList(it) }
}
