/*
 * Shows the stored aliAccount and verification status of the logged-in user, and routes taps to
 * certification, account setup or logout. Logout posts the user id to the logout endpoint. Whether
 * that request succeeds or fails, its callback sends message 200 to a handler. The handler clears
 * the stored user fields, opens the login screen and finishes this screen.
 */
package wcs.gamestore.ui.my

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_personal_center.*

import okhttp3.Call

import wcs.gamestore.R
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.ui.login.LoginActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

class PersonalCenterActivity : BaseActivity(), View.OnClickListener {
    /**
     * Created in onCreate without a looper argument, so it binds to the main thread's looper. The
     * network callbacks post to it so that the preference and activity work runs there.
     */
    lateinit var mHandler: Handler
    /**
     * 0 means not verified; any other value counts as verified, both here and in onClick.
     */
    private var isVerified: Int = 0
    private var aliAccount: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_center)
        initData()
        initHandler()
        initView()
        initEvent()
    }

    /**
     * The values are read once, in onCreate, so changes made by CertificationActivity or
     * AliAccountActivity appear only when this screen is created again.
     */
    private fun initData() {
        isVerified = sharedPreferences.getInt("isVerified", 0)
        aliAccount = sharedPreferences.getString("aliAccount", "")

    }

    private fun initHandler() {
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // 200: logout request finished, clear the stored user and go to login
                if (msg.what == 200) {
                    // Every key that the profile refresh writes is reset except online and roleId,
                    // and token is cleared as well. userId 0 is what MyFragment and its login
                    // check treat as logged out.
                    editor.putInt("userId", 0)
                    editor.putString("name", "")
                    editor.putString("phone", "")
                    editor.putInt("state", 0)
                    editor.putInt("sex", 0)
                    editor.putInt("age", 0)
                    editor.putString("pic", "")
                    editor.putString("faceUrl", "")
                    editor.putInt("isVerified", 0)
                    editor.putString("token", "")
                    editor.putString("aliAccount", "")
                    editor.putString("totalMoney", "")
                    editor.putString("usableMoney", "")
                    editor.commit()
                    var intent = Intent(this@PersonalCenterActivity, LoginActivity::class.java)
                    startActivity(intent)
                    if (myThread != null) {
                        myThread!!.interrupt()
                    }
                    finish()
                }
            }
        }
    }


    private fun initView() {
        titlebar_tv_title.text = "个人中心"
    }

    private fun initEvent() {
        // TextUtils.isEmpty treats both null and an empty string as unset.
        if (TextUtils.isEmpty(aliAccount)) {
            setting_tv_state_ali_account.text = "未设置"
        } else {
            setting_tv_state_ali_account.text = aliAccount
        }
        if (isVerified == 0) {
            setting_tv_state.text = "未认证"
        } else {
            setting_tv_state.text = "已认证"
        }
    }

    /**
     * Certification opens only while the user is unverified; otherwise a toast reports that the
     * account is already verified.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.titlebar_iv_back_left -> finish()
            R.id.setting_rl_certification -> {
                if (isVerified == 0) {
                    startActivity(Intent(this, CertificationActivity::class.java))
                } else {
                    MyToast("已认证")
                }
            }
            R.id.setting_rl_ali_account -> {
                startActivity(Intent(this, AliAccountActivity::class.java))
            }
            R.id.setting_bt_logout -> {
                userLogout()
            }
        }
    }

    /**
     * checkUserId supplies the id. Because failed also sends 200, the local logout happens even
     * when the server request errors.
     */
    private fun userLogout() {
        val headers = HashMap<String, String>()
        val params = HashMap<String, String>()
        params.put("userId", checkUserId().toString())
        RequestManager().doPost(Url.USER_LOGOUT, headers, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call, result: String) {
                    Logs.d("result: " + result)
                    mHandler.sendEmptyMessage(200)
                }

                override fun failed(call: Call, e: Exception) {
                    Logs.d("result: failed" + e)
                    mHandler.sendEmptyMessage(200)
                }
            })
    }
}
