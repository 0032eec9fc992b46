/*
 * Shows a search screen that filters a fixed, in-code list of games by the typed name and shows
 * the matches in a four-column grid. Tapping submit runs getHotData, which refills the shared
 * searchGameList and sends message 2 to mHandler. The handler then builds a new adapter over that
 * same list. onCreate must run initData and initHandler before any click, since the handler reads
 * searchGameList with !! and mHandler is lateinit.
 */
package wcs.gamestore.ui.store

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.android.synthetic.main.activity_search.*
import wcs.gamestore.R
import wcs.gamestore.model.StoreHotGameBean
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.utlis.Logs

class SearchActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created with the no-argument Handler constructor during onCreate, so its messages run on the
     * main thread's looper.
     */
    private lateinit var mHandler: Handler

    private var searchGameAdapter: StoreHotGameAdapter? = null
    /**
     * The list is shared by reference with each adapter and each item-click lambda, so clearing
     * and refilling it changes what those show.
     */
    var searchGameList: ArrayList<StoreHotGameBean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        initData()
        initHandler()
        initView()
        initEvent()
    }

    override fun onClick(v: View?) {
        when (v?.id){
            R.id.iv_edit_back -> finish()
            R.id.search_iv_submit ->{
                // Only zero-length text is rejected. Text made only of spaces passes and reaches
                // the name filter.
                if (TextUtils.isEmpty(search_et_game.text.toString())) {
                    MyToast("请输入游戏名称！")
                } else {
                    val gameName = search_et_game.text.toString()
                    MyToast(gameName)
                    getHotData(gameName)
                }
            }
        }
    }


    /**
     * Must run before initHandler's message 2 arrives, because that code uses searchGameList!!.
     */
    private fun initData() {
        searchGameList = ArrayList()
    }

    private fun initHandler() {
        mHandler = @SuppressLint("HandlerLeak")
        object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    2 -> {
                        // A new adapter and GridLayoutManager are made on every search, replacing
                        // the previous ones on top_rv.
                        searchGameAdapter = StoreHotGameAdapter(searchGameList!!)
                        val manager = GridLayoutManager(this@SearchActivity, 4)
                        top_rv?.layoutManager = manager
                        top_rv?.adapter = searchGameAdapter
                        // The position indexes the current searchGameList. The bean's name and id
                        // are passed to GameFilterActivity as extras "name" and "id".
                        searchGameAdapter!!.setOnItemClickListener { baseAdapter, itemView, position ->
                            Logs.d("进入游戏分类列表" + searchGameList!![position].name)
                            val intent = Intent(this@SearchActivity, GameFilterActivity::class.java)
                            intent.putExtra("name", searchGameList!![position].name)
                            intent.putExtra("id", searchGameList!![position].id)
                            startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Tapping top_more opens GameTypeActivity.
     */
    private fun initView() {
        top_more.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                intent= Intent(this@SearchActivity,GameTypeActivity::class.java)
                startActivity(intent)
            }
        })
    }

    private fun initEvent() {

    }

    //搜索热点
    private fun getHotData(gameName: String) {
        //传入搜索名字
        var hotList = ArrayList<StoreHotGameBean>()
        // The candidate list is rebuilt from literals on every search. No outside source is
        // queried.
        hotList.add(
            StoreHotGameBean(
                4,
                "热",
                "梦幻西游",
                "",
                "1折起"
            )
        )

        hotList.add(
            StoreHotGameBean(
                3,
                "热",
                "王者荣耀",
                "",
                "1折起"
            )
        )

        // Clearing first keeps results from earlier searches out of the list.
        searchGameList?.clear()
        //根据搜索的名字搜索列表内容，来获得填充商品列表的数据
        for (bean in hotList){
            // Matching is a case-sensitive substring test. A query matching part of one name keeps
            // only that bean, and a query matching neither leaves the grid empty.
            if (bean.name.contains(gameName)){
                searchGameList?.add(bean)
            }
        }
        mHandler.sendEmptyMessage(2)
    }


}
