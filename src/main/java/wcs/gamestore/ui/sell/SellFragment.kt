/*
 * Fetches a list of games from the server and shows it grouped under index letters, with a side
 * index bar. onViewCreated gives the RecyclerView its layout manager, looks up the index bar and
 * its hint view, builds mHandler and then starts a GET request. The request callback filters the
 * JSON entries, converts them into StoreHotGameBean items and posts them to mHandler as message 1.
 * The handler turns each item into an InitialBean and installs a GameSelectAdapter and a
 * TitleItemDecoration on that data. It then wires the index bar to the same data and layout
 * manager and makes the bar visible.
 */
package wcs.gamestore.ui.sell

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import okhttp3.Call

import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.model.GameBean
import wcs.gamestore.model.StoreHotGameBean
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager
import wcs.gamestore.widget.bar.IndexBar
import wcs.gamestore.widget.bar.InitialBean
import wcs.gamestore.widget.bar.TitleItemDecoration

class SellFragment : Fragment(){

    /**
     * The same instance is given to the RecyclerView here and later to the index bar.
     */
    private var mManager: LinearLayoutManager? = null

    private var sell_fm_tv_indexBarHint: TextView? = null
    private var sell_fm_indexBar: IndexBar?= null

    /**
     * Rebuilt on every list message; the adapter, the title decoration and the index bar all
     * receive this one list.
     */
    private var mDatas: ArrayList<InitialBean>? = null;
    private lateinit var mHandler: Handler;

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_fragment_sell, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mManager = LinearLayoutManager(activity);
        requireView().findViewById<RecyclerView>(R.id.sell_fm_rv).let { it.layoutManager = mManager };

        // indexBar textview
        sell_fm_tv_indexBarHint = view.findViewById(R.id.sell_fm_tv_indexBarHint);

        //indexBar
        sell_fm_indexBar = view.findViewById(R.id.sell_fm_indexBar);

        // mHandler must exist before initEvent runs, because the request callback posts its result
        // through it, and reading an uninitialised lateinit field throws.
        initHandler();

        initEvent();
    }

    private fun initHandler() {
        mHandler = object : Handler()
        {
            override fun handleMessage(msg: Message)
            {
                // A list that arrives after the view is gone is dropped; a new view asks again.
                if (msg.what == 1 && view != null)
                {
                    // The cast matches the ArrayList<StoreHotGameBean> that getGameTypeList puts
                    // into msg.obj with what set to 1.
                    var list = msg.obj as ArrayList<StoreHotGameBean>;

                    //初始化数据
                    mDatas = ArrayList();
                    // Each game becomes its own InitialBean holding a one-element GameBean list,
                    // so three games give three beans. The bean's initial comes from the item's
                    // type, and the game's id is stored as gameType.
                    var size: Int = list.size;

                    //添加数据
                    for (i in 0 until size)
                    {
                        //数据实体类处理
                        var listBean: ArrayList<GameBean> = ArrayList<GameBean>();
                        var gameBean: GameBean = GameBean();
                        gameBean.gameName = list.get(i).name;
                        gameBean.gameType = list.get(i).id;
                        gameBean.logoUrl = list.get(i).imageUrl;
                        listBean.add(gameBean);

                        //为适配器提供数据源
                        var bean = InitialBean();
                        bean.data = listBean;
                        bean.initial = list.get(i).type;
                        mDatas!!.add(bean)
                    }

                    // A new GameSelectAdapter over mDatas replaces any earlier adapter each time a
                    // list arrives.
                    requireView().findViewById<RecyclerView>(R.id.sell_fm_rv)?.run {
                        this.adapter = GameSelectAdapter(activity, mDatas, 2);
                    }

                    //添加标题装饰器
                    requireView().findViewById<RecyclerView>(R.id.sell_fm_rv)?.addItemDecoration(TitleItemDecoration(activity, mDatas))
                    // The index bar is set up by a chain of calls: hint view, real-index mode,
                    // layout manager, then source data. invalidate then redraws the bar with the
                    // new data, and only after this setup is the bar made visible.
                    sell_fm_indexBar?.setmPressedShowTextView(sell_fm_tv_indexBarHint)?.let {it -> it.setNeedRealIndex(true)
                            .let { it.setmLayoutManager(mManager)
                                .let { it.setmSourceDatas(mDatas)
                                    .invalidate() } } }

                    // indexBar
                    sell_fm_indexBar?.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun initEvent() {
        getGameTypeList();
    }

    /**
     * Requests Url.TYPE_LIST with no headers and the single query parameter type=2.
     */
    private fun getGameTypeList() {
        var headMap: HashMap<String, String> = HashMap<String, String>();
        var params: HashMap<String, String> = HashMap<String, String>();
        var type: String = "2";
        params["type"] = type

        RequestManager().doGet(Url.TYPE_LIST, headMap, params).execute(object: BasicCallback() {
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: " + result);
                // An empty body ends the callback without effect. So does any code other than 0,
                // and in both cases the list never appears.
                if(TextUtils.isEmpty(result)) {
                    return
                }
                var json = JSONObject(result);
                var code = json.optInt("code");
                if (code == 0) {
                    var array = json.optJSONArray("data");
                    var listStoreHotGameBean: ArrayList<StoreHotGameBean> = ArrayList<StoreHotGameBean>();
                    var length = array.length();
                    for (i in 0 until length){
                        var jsonObject = array.getJSONObject(i);
                        // Entries whose tag is exactly "热" are left out. All other entries are
                        // converted field by field, and optInt and optString give 0 or an empty
                        // string when a key is absent.
                        var tag = jsonObject.optString("tag");
                        // 排除热门数据
                        if ("热" == (tag))
                            continue;
                        // 数据装换
                        var id = jsonObject.optInt("id");
                        var gameName = jsonObject.optString("name");
                        var logoUrl = jsonObject.optString("logoUrl");
                        var firstWord = jsonObject.optString("firstWord");
                        listStoreHotGameBean.add(StoreHotGameBean(id, firstWord, gameName, logoUrl, tag));
                    }

                    // The list is not shown here but posted to mHandler. The view work therefore
                    // runs on the thread that created the handler, which is the one that ran
                    // onViewCreated.
                    var msg = mHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = listStoreHotGameBean;
                    mHandler.sendMessage(msg);
                }
            }

            // A failed request is only logged; nothing is retried, and the list and index bar stay
            // as they were.
            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed" + e);
            }
        })
    }
}
