/*
 * Builds the profile tab. When it is created it opens the "User" preferences and, if a user id is
 * stored, posts that id to the user-update endpoint and writes each returned field back to the
 * same preferences. onStart reads the name and picture from those preferences into the header
 * every time the tab becomes visible. Because the refresh runs asynchronously, its results appear
 * only on a later start. Click listeners open the settings, wallet, collection and share screens.
 * The head and nickname open login or the personal center, depending on the cached id. The
 * fourteen order shortcuts set orderType and pass a tab position to goActivity.
 */
package wcs.gamestore.ui.my

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import cn.sharesdk.onekeyshare.OnekeyShare

import com.bumptech.glide.Glide

import java.util.HashMap

import kotlinx.android.synthetic.main.main_fragment_my.*

import okhttp3.Call

import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.ui.login.LoginActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

class MyFragment : Fragment() {
    /**
     * Chooses the screen goActivity opens: 0 opens OrderListActivity, and any other value or null
     * opens MyGoodsListActivity. Each order listener sets it immediately before calling
     * goActivity.
     */
    private var orderType: Int? = 0
    lateinit var sharedPreferences: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    /**
     * 0 means no logged-in user; it is also what getInt returns when the key is missing.
     */
    private var userId: Int = 0
    /**
     * Filled from the preferences in onStart; a missing entry gives an empty string.
     */
    private var pic: String? = null
    private var name: String? = null
    /**
     * initData runs before inflation, so it must not touch views; it needs only the attached
     * activity. It also sets the lateinit preference fields before onStart reads them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        initData()
        return inflater.inflate(R.layout.main_fragment_my, container, false)
    }

    /**
     * Opens the preferences and editor that onStart, checkLogin and upDate all depend on.
     */
    private fun initData() {
        sharedPreferences = activity!!.getSharedPreferences("User", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        // This value is cached here and again on every start, so the head and nickname clicks
        // follow a login or logout made on another screen; checkLogin reads the preferences again.
        userId = sharedPreferences.getInt("userId", 0)
        upDate()
    }

    /**
     * Listeners are attached here because the synthetic view properties resolve against the
     * fragment's view, which exists only after onCreateView has returned it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        my_fm_ll_setting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Settings, wallet and collection open without any login check, unlike the order
                // shortcuts.
                val intent = Intent(activity, SettingActivity::class.java)
                startActivity(intent)
            }

        })
        my_fm_ll_wallet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity, WalletActivity::class.java)
                startActivity(intent)
            }

        })
        my_fm_ll_collect.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity, CollectActivity::class.java)
                startActivity(intent)
            }

        })
        my_fm_ll_invite.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The path is built from the external storage root, so a root of
                // /storage/emulated/0 gives /storage/emulated/0/fanmian.jpg.
                val externalStorageDirectory = Environment.getExternalStorageDirectory()
                val imagePath = externalStorageDirectory.absolutePath + "/fanmian.jpg"
                Logs.d("imagePath:" + imagePath)
                showShare(imagePath)
            }

        })
        // The head image and the nickname share this routing, based on the userId cached at the
        // last onStart rather than a fresh read.
        my_fm_iv_head.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (userId == 0) {
                    val intent = Intent(activity, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(activity, PersonalCenterActivity::class.java)
                    startActivity(intent)
                }
            }
        })
        my_fm_tv_nikename.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (userId == 0) {
                    val intent = Intent(activity, LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(activity, PersonalCenterActivity::class.java)
                    startActivity(intent)
                }
            }
        })


        // orderType 0: buy orders, 1: sell orders
        my_fm_ll_buy_order1.setOnClickListener(object : View.OnClickListener {
            // Positions 0 to 6 follow the seven shortcuts in order and are passed unchanged as the
            // "position" extra. For example, the third buy shortcut sends position 2 to
            // OrderListActivity.
            override fun onClick(v: View?) {
                orderType = 0
                goActivity(0)
            }
        })
        my_fm_ll_buy_order2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 0
                goActivity(1)
            }
        })
        my_fm_ll_buy_order3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 0
                goActivity(2)
            }
        })
        my_fm_ll_buy_order4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 0
                goActivity(3)
            }
        })
        my_fm_ll_buy_order5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 0
                goActivity(4)
            }
        })
        my_fm_ll_buy_order6.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 0
                goActivity(5)
            }
        })
        my_fm_ll_buy_order7.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 0
                goActivity(6)
            }
        })

        // Uses the same positions as the buy row, but orderType 1 makes goActivity open
        // MyGoodsListActivity instead. For example, the fifth sell shortcut opens it with position
        // 4.
        my_fm_ll_sell_order1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 1
                goActivity(0)
            }
        })
        my_fm_ll_sell_order2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 1
                goActivity(1)
            }
        })
        my_fm_ll_sell_order3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 1
                goActivity(2)
            }
        })
        my_fm_ll_sell_order4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 1
                goActivity(3)
            }
        })
        my_fm_ll_sell_order5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 1
                goActivity(4)
            }
        })
        my_fm_ll_sell_order6.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 1
                goActivity(5)
            }
        })
        my_fm_ll_sell_order7.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                orderType = 1
                goActivity(6)
            }
        })
    }

    /**
     * Name, picture and userId are read again on every start, so values written by upDate or by
     * other screens appear when the user returns here.
     */
    override fun onStart() {
        super.onStart()
        userId = sharedPreferences.getInt("userId", 0)
        // A fixed placeholder nickname is shown when no name is stored.
        name = sharedPreferences.getString("name", "昵称")
        pic = sharedPreferences.getString("pic", "")
        // The stored pic is appended to the server base address. The bundled head drawable is
        // requested as a thumbnail, so something shows while the remote image loads.
        Glide.with(my_fm_iv_head)
            .load("http://www.shop.example" + pic)
            .thumbnail(Glide.with(my_fm_iv_head).load(R.mipmap.my_ic_head))
            .into(my_fm_iv_head)
        my_fm_tv_nikename.text = name
    }

    /**
     * Opens one of two list screens with the given tab position, but only after checkLogin
     * confirms a stored user. Callers must set orderType first, because it decides the screen.
     */
    private fun goActivity(position: Int) {
        if (checkLogin()) {
            // Null and every nonzero value, not just 1, lead to the goods list.
            if (orderType == null || orderType != 0) {
                var intent = Intent(activity, MyGoodsListActivity::class.java)
                intent.putExtra("position", position)
                startActivity(intent)
            } else {
                var intent = Intent(activity, OrderListActivity::class.java)
                intent.putExtra("position", position)
                startActivity(intent)
            }
        }
    }


    // imagePath is not used; a fixed remote image is shared
    private fun showShare(imagePath: String) {

        val oks = OnekeyShare()
        oks.setTitle(getString(R.string.app_name))
        oks.setImageUrl("https://cdn.shop.example/gamestore_ad.jpg")

        oks.setSite("shop.example")

        oks.show(activity)
    }


    /**
     * Reads the preferences directly, so it sees a logout committed elsewhere even when the cached
     * userId is stale. When it returns false it also shows a toast asking the user to log in
     * first.
     */
    private fun checkLogin(): Boolean {
        if (sharedPreferences.getInt("userId", 0) == 0) {
            MyToast("请先登录后再进行查询订单")
            return false
        }
        return true
    }

    fun MyToast(data: String) {
        Toast.makeText(activity, data, Toast.LENGTH_SHORT).show()
    }


    /**
     * Refreshes the stored profile for the cached userId and returns at once when that id is 0.
     * The body must be JSON with code 0 and a data object. An empty body, any other code, or a
     * failed request leaves the preferences unchanged.
     */
    private fun upDate() {
        if (userId == 0) {
            return
        }

        val headers = HashMap<String, String>()
        val params = HashMap<String, String>()
        params.put("userId", userId.toString())
        RequestManager().doPost(Url.USER_UPDATE, headers, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call, result: String) {
                    Logs.d("result: " + result)
                    if (TextUtils.isEmpty(result)) {
                        return
                    }
                    val obj = JSONObject(result)
                    // optInt yields 0 when the key is absent or not numeric, so a body without
                    // "code" is handled like code 0.
                    var code: Int = obj.optInt("code")
                    if (code == 0) {
                        var data: JSONObject? = obj.optJSONObject("data")
                        // optInt and optString return 0 and an empty string for absent keys, so a
                        // field missing from data overwrites the stored value with that default.
                        var id: Int = data!!.optInt("id")
                        var name: String = data.optString("name")
                        var online: Int = data.optInt("online")
                        var phone: String = data.optString("phone")
                        var state: Int = data.optInt("state")
                        var sex: Int = data.optInt("sex")
                        var age: Int = data.optInt("age")
                        var pic: String = data.optString("pic")
                        var roleId: Int = data.optInt("roleId")
                        var faceUrl: String = data.optString("faceUrl")
                        var isVerified: Int = data.optInt("isVerified")
                        var aliAccount: String = data.optString("aliAccount")
                        var totalMoney: String = data.optString("totalMoney")
                        var usableMoney: String = data.optString("usableMoney")

                        // These keys are the ones that onStart, checkLogin and
                        // PersonalCenterActivity read back. userId takes the id the server
                        // returned, which the next onStart caches.
                        editor.putInt("userId", id)
                        editor.putString("name", name)
                        editor.putInt("online", online)
                        editor.putString("phone", phone)
                        editor.putInt("state", state)
                        editor.putInt("sex", sex)
                        editor.putInt("age", age)
                        editor.putString("pic", pic)
                        editor.putInt("roleId", roleId)
                        editor.putString("faceUrl", faceUrl)
                        editor.putInt("isVerified", isVerified)
                        editor.putString("aliAccount", aliAccount)
                        editor.putString("totalMoney", totalMoney)
                        editor.putString("usableMoney", usableMoney)
                        // commit writes synchronously, so all fourteen values are stored together
                        // before the callback returns.
                        editor.commit()
                    }
                }

                override fun failed(call: Call, e: Exception) {
                    // A failed request only logs; the previously stored profile stays in place.
                    Logs.d("result: failed" + e)
                }
            })
    }

}
