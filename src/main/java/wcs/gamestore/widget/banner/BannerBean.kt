package wcs.gamestore.widget.banner

/**
 * One banner page: a title shown on a solid colour placeholder.
 */
class BannerBean(var title: String, var color: Int) {

    companion object {
        /** The store banner's pages; local placeholders, nothing is downloaded. */
        @JvmStatic
        fun getTestData3(): List<BannerBean> = listOf(
            BannerBean("热门游戏账号", 0xFF3F7FE8.toInt()),
            BannerBean("安全交易 担保到账", 0xFFF08A24.toInt()),
            BannerBean("新游上架", 0xFF2EAA6B.toInt())
        )
    }
}
