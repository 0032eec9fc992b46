/*
 * Lets a logged-in user enter and save an Ali account. onCreate sets up the Handler, then the
 * field listeners, then fills the field from shared preferences, in that order; setText in that
 * fill fires the text watcher, which shows the clear icon. Submitting checks the login and the
 * account format, posts both to the server and sends the server's message back to a toast through
 * mHandler. On code 0 the account is saved to preferences, where the next fill reads it. A small
 * clear icon beside the field is shown or hidden by focus and text changes, and a click on it
 * empties the field.
 */
package wcs.gamestore.ui.my

import android.annotation.SuppressLint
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
import org.json.JSONObject
import wcs.gamestore.R
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.StringUtil
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager

class AliAccountActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created in initHandler with no looper argument, so it uses the looper of the thread running
     * onCreate; messages sent from the request callbacks are handled there, where the toast is
     * shown.
     */
    private lateinit var mHandler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ali_account)
        initHandler()
        initView()
        initEvent()
    }

    private fun initHandler() {
        mHandler = @SuppressLint("HandlerLeak")
        object : Handler() {
            // Only what 0 is handled, and obj is shown as it is, so the server's msg text reaches
            // the user unchanged.
            override fun handleMessage(msg: Message) {
                if (msg.what == 0) {
                    MyToast("${msg.obj}")
                }
            }
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.titlebar_tv_title).text = "支付宝账号"

        findViewById<EditText>(R.id.ali_account_et_account).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // On focus gain the icon is only ever shown, for non-blank text; blank text does
                // not hide it here. Focus loss hides it every time.
                if (hasFocus) {
                    //ET 有焦点处理
                    // Chars up to ' ' are trimmed from both ends, e.g. "  ab c " gives "ab c";
                    // all-blank text gives "".
                    val account = findViewById<EditText>(R.id.ali_account_et_account).text.toString().trim { it <= ' ' }

                    if (!TextUtils.isEmpty(account)) {
                        findViewById<ImageView>(R.id.ali_iv_empty_account).visibility = View.VISIBLE
                    }

                } else {
                    //ET 无焦点处理
                    findViewById<ImageView>(R.id.ali_iv_empty_account).visibility = View.INVISIBLE
                }
            }
        }

        findViewById<EditText>(R.id.ali_account_et_account).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Unlike the focus check, this tests the raw text, so text of only spaces, e.g. "  ",
            // still shows the icon; it also runs without focus, including for the setText in
            // initEvent.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!TextUtils.isEmpty(s)) {
                    findViewById<ImageView>(R.id.ali_iv_empty_account).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.ali_iv_empty_account).visibility = View.INVISIBLE
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

    private fun initEvent() {
        // The field is prefilled with the account saved after the last accepted update.
        val aliAccount = sharedPreferences.getString("aliAccount", "")
        if (!TextUtils.isEmpty(aliAccount)) {
            findViewById<EditText>(R.id.ali_account_et_account).setText(aliAccount)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            //返回
            R.id.titlebar_iv_back_black -> finish()

            R.id.ali_iv_empty_account -> {
                // Null text empties the field, which fires onTextChanged and hides the icon.
                findViewById<EditText>(R.id.ali_account_et_account).setText(null)
            }
            R.id.ali_bt_submit -> {
                updateAliAccount()
            }
            else -> {
            }
        }
    }



    private fun updateAliAccount() {
        //检查UserId
        val userId = checkUserId()
        // checkUserId comes from BaseActivity; 0 is taken to mean no logged-in user, and then
        // nothing is sent.
        if (userId == 0) {
            MyToast("请先登录后，再设置支付宝账号")
            return
        }

        //检查Account
        val account = findViewById<EditText>(R.id.ali_account_et_account).text.toString()
        // Only an e-mail or an eleven-digit phone number is sent; empty text is refused as such.
        if (!StringUtil.isEmail(account)) {
            // matches needs the whole text to be digits: "13800000000" passes, while "1380000000"
            // (ten digits) or "138 0000 0000" gets the format message.
            if (!account.matches(Regex("\\d{11}"))) {
                MyToast(if (TextUtils.isEmpty(account)) "支付宝账号不可以设置为空" else "支付宝账号格式不正确")
                return
            }
        }

        // No headers are sent. The body carries the account text untrimmed, as entered, and the
        // user id as a decimal string.
        val headerParams = HashMap<String, String>()
        val bodyParams = HashMap<String, String>()
        bodyParams["account"] = account
        bodyParams["userId"] = userId.toString()
        val requestManager = RequestManager()
        // One Message is taken before the request and filled by whichever callback runs, so both
        // outcomes reach the toast through the same what 0 path.
        val message = mHandler.obtainMessage()
        requestManager.doPost(Url.USER_UPDATE_ALI_ACCOUNT, headerParams, bodyParams)
                .execute(object : BasicCallback() {
                    override fun failed(call: Call?, e: Exception?) {
                        Logs.d("result: failed$e")
                        message.apply {
                            what = 0
                            obj = "操作失败"
                        }
                        mHandler.sendMessage(message)
                    }

                    override fun succeed(call: Call?, result: String) {
                        Logs.d("result: $result")
                        // An empty body gives neither a toast nor a save.
                        if (!TextUtils.isEmpty(result)) {
                            val jsonObject = JSONObject(result)
                            val msg = jsonObject.optString("msg")
                            message.apply {
                                what = 0
                                obj = msg
                            }
                            mHandler.sendMessage(message)

                            // The account is stored only when the server took it (code 0).
                            if (jsonObject.optInt("code") == 0) {
                                // optInt gives 0 when the reply has no code field too, so such a
                                // reply also stores the account.
                                editor.putString("aliAccount", account)
                                editor.commit()
                            }
                        }
                    }
                })
    }


}
