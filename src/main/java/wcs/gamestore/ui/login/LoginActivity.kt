/*
 * Runs a login screen that checks the phone and password, posts them to the login URL and acts on
 * the reply. The request callback stores its raw text in data and sends message 1 to mHandler,
 * which reads data and shows the reply's msg. On code 0 it writes the user fields through editor,
 * opens MainActivity and closes itself. initEvent replaces the activity's intent with one aimed at
 * RegisterActivity, and the register and password taps reuse it. Focus and text listeners show or
 * hide each field's clear icon.
 */
package wcs.gamestore.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject
import wcs.gamestore.R
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.ui.MainActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager
import java.util.HashMap

class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Shared between the request callback, which writes it, and the handler, which reads it. It
     * holds either the server reply or the failure text, and each request overwrites it.
     */
    private var data = ""
    /**
     * Set in initHandler during onCreate. A login reply can only come after a click, so the
     * handler exists before any callback uses it.
     */
    lateinit var mHandler: Handler
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initData()
        // Handler() with no looper binds to the thread that creates it. That is the main thread
        // here, so the toasts, editor writes and startActivity run there whatever thread the
        // callback used.
        initHandler()
        initView()
        initEvent()
    }

    private fun initData() {
    }

    private fun initHandler() {
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // Only message 1 is acted on. Any other what value is ignored.
                if (msg.what == 1) {
                    val json = try {
                        // The failure text set in failed is not JSON, so parsing throws and that
                        // text is toasted.
                        JSONObject(data)
                    } catch (e: JSONException) {
                        //data 不是 JSON 时（如请求失败）直接提示
                        MyToast(data)
                        return
                    }
                    // optInt returns 0 when code is missing or not a number, so a reply such as
                    // {"msg":"ok"} takes the code 0 branch. It then stops at the null data check.
                    val code = json.optInt("code")
                    val message = json.optString("msg")
                    MyToast(message)
                    // A reply without a data object logs nobody in; its msg has been shown.
                    if (code == 0) {
                        val dataObject = json.optJSONObject("data") ?: return
                        // Missing int fields are stored as 0 and missing string fields as "". A
                        // number sent as text, such as "5", is read by optInt as 5.
                        val userId = dataObject.optInt("id")
                        val name = dataObject.optString("name")
                        val online = dataObject.optInt("online")
                        val phone = dataObject.optString("phone")
                        val state = dataObject.optInt("state")
                        val sex = dataObject.optInt("sex")
                        val age = dataObject.optInt("age")
                        val pic = dataObject.optString("pic")
                        val roleId = dataObject.optInt("roleId")
                        val faceUrl = dataObject.optString("faceUrl")
                        val isVerified = dataObject.optInt("isVerified")
                        val token = dataObject.optString("token")
                        val aliAccount = dataObject.optString("aliAccount")
                        // The money values stay strings, so a value like "12.50" is stored exactly
                        // as sent.
                        val totalMoney = dataObject.optString("totalMoney")
                        val usableMoney = dataObject.optString("usableMoney")
                        editor.putInt("userId", userId)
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
                        editor.putString("token", token)
                        editor.putString("aliAccount", aliAccount)
                        editor.putString("totalMoney", totalMoney)
                        editor.putString("usableMoney", usableMoney)
                        // commit is called before startActivity, so the writes are issued before
                        // the next screen starts.
                        editor.commit()
                        //跳转到首页
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        // Finishing removes the login screen, so going back from MainActivity does
                        // not return here.
                        finish()
                    }

                }
            }
        }
    }

    private fun initView() {
        val titleText: TextView = findViewById(R.id.titlebar_tv_title)
        titleText.text = "登录"
    }

    private fun initEvent() {
        // Assigns the activity's own intent property, replacing the one that launched this screen.
        // The register and retrieve-password taps add their extras to it.
        intent = Intent(this, RegisterActivity::class.java)
        //监听手机号码输入框的失焦和聚集事件
        val phoneInput: EditText = findViewById(R.id.login_et_account)
        // The clear icon appears on focus only for non-blank text and hides when focus leaves. A
        // field that only holds spaces keeps it hidden on focus.
        phoneInput.onFocusChangeListener = object : View.OnFocusChangeListener {
          override  fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    val text = findViewById<EditText>(R.id.login_et_account).text.toString()
                    // Trims chars <= ' ' from both ends, as String.trim does.
                    //监听输入的手机号码
                    if (!TextUtils.isEmpty(text.trim { it <= ' ' })) {
                        val clearIcon: ImageView = findViewById(R.id.login_iv_empty_account)
                        clearIcon.visibility = View.VISIBLE
                    }

                } else {
                    val clearIcon: ImageView = findViewById(R.id.login_iv_empty_account)
                    clearIcon.visibility = View.INVISIBLE
                }
            }

        }

       //监听密码输入框的焦点事件
        val passwordInput: EditText = findViewById(R.id.login_et_password)
        // Same focus rule as the phone field, applied to the password field and its icon.
        passwordInput.onFocusChangeListener = object : View.OnFocusChangeListener {
           override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    val text = findViewById<EditText>(R.id.login_et_password).text.toString()
                    if (!TextUtils.isEmpty(text.trim { it <= ' ' })) {
                        val clearIcon: ImageView = findViewById(R.id.login_iv_empty_password)
                        clearIcon.visibility = View.VISIBLE
                    }

                } else {
                    val clearIcon: ImageView = findViewById(R.id.login_iv_empty_password)
                    clearIcon.visibility = View.INVISIBLE
                }
            }

        }

       //监听文本发生改变
        findViewById<EditText>(R.id.login_et_account).addTextChangedListener(object : TextWatcher {
            // Unlike the focus check, this does not trim, so typing a single space shows the icon.
            // It fires on any text change, including setText calls from code.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val clearIcon: ImageView = findViewById(R.id.login_iv_empty_account)
                if (!TextUtils.isEmpty(s)) {
                    clearIcon.visibility = View.VISIBLE
                } else {
                    clearIcon.visibility = View.INVISIBLE
                }

            }
            override fun afterTextChanged(s: Editable) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
        })
        //监听密码文本发生改变
        findViewById<EditText>(R.id.login_et_password).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val clearIcon: ImageView = findViewById(R.id.login_iv_empty_password)
                if (!TextUtils.isEmpty(s)) {
                    clearIcon.visibility = View.VISIBLE
                } else {
                    clearIcon.visibility = View.INVISIBLE
                }
            }
            override fun afterTextChanged(s: Editable) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
        })
        // If getSharedPreferences() holds a phone, the account field starts with it.
        val phone = getSharedPreferences().getString("phone", "")
        if (!TextUtils.isEmpty(phone)) {
            findViewById<EditText>(R.id.login_et_account).setText(phone)
            // setText just fired the text watcher, which made the icon visible. It is hidden again
            // here because the field has no focus yet.
            findViewById<ImageView>(R.id.login_iv_empty_account).visibility = View.INVISIBLE
        }

    }

    override  fun onClick(v: View?) {
        // Dispatches on the clicked view's id. A null view or an unlisted id does nothing.
        when (v?.id) {
            R.id.titlebar_iv_left -> finish()
            // Clearing the text fires the watcher, which hides this icon.
            R.id.login_iv_empty_account ->  findViewById<EditText>(R.id.login_et_account).setText(null)//清空手机号码
            R.id.login_iv_empty_password -> findViewById<EditText>(R.id.login_et_password).setText(null)//清空密码
            R.id.login_tv_regiter -> { //跳转到注册页面
                val phone = findViewById<EditText>(R.id.login_et_account).text.toString()
                // Flag 1 means register. The phone is passed only when it is exactly 11 chars; each
                // tap starts from empty extras, so an earlier tap's phone or username is not passed.
                intent.replaceExtras(Bundle()).putExtra("flag", 1)
                if (!TextUtils.isEmpty(phone) && phone.length == 11) {
                    intent.putExtra("phone", phone)
                }
                startActivity(intent)
            }
            R.id.login_tv_retrieve_password -> {
                //跳转到找回密码页面
                val username = findViewById<EditText>(R.id.login_et_account).text.toString()
                // Flag 2 means retrieve password. Here the account is passed under the key
                // username, not phone, with the same exactly-11-chars rule.
                intent.replaceExtras(Bundle()).putExtra("flag", 2)
                if (!TextUtils.isEmpty(username) && username.length == 11) {
                    intent.putExtra("username", username)
                }
                startActivity(intent)
            }
            R.id.login_bt ->//执行登录
            {
                val phone = findViewById<EditText>(R.id.login_et_account).text.toString()
                val password = findViewById<EditText>(R.id.login_et_password).text.toString()
                // The phone must be exactly 11 characters, of any kind. The password needs at
                // least 6 characters: "12345" is rejected and "123456" goes on to toLogin.
                if (TextUtils.isEmpty(phone) || phone.length != 11) {
                    MyToast("手机号不足11位！")
                } else if (TextUtils.isEmpty(password) || password.length <= 5) {
                    MyToast("密码必须大于6位！")
                } else {
                    toLogin(phone, password)
                }
            }

        }

    }

    private fun toLogin(phone: String, password: String) {
        // headers stays empty. Only params carries the phone and password.
        val headers = HashMap<String, String>()
        val params = HashMap<String, String>()
        params["phone"] = phone
        params["password"] = password
        // Sends the phone and password as POST params. The reply comes back through succeed or
        // failed below.
        RequestManager().doPost(Url.USER_LOGIN, headers, params)
            .execute(object : BasicCallback() {
                override fun succeed(call: Call?, result: String) {
                    Logs.d("result: $result")
                    // An empty successful reply sends no message, so nothing is toasted and the
                    // screen stays open.
                    if (!TextUtils.isEmpty(result)) {
                        data = result
                        mHandler.sendEmptyMessage(1)
                    }
                }

                override fun failed(call: Call?, e: Exception?) {
                    Logs.d("result: failed$e")
                    // Sets non-JSON text, which the handler's parse failure path shows as a toast.
                    data = "登录失败"
                    mHandler.sendEmptyMessage(1)
                }


            })


    }

}
