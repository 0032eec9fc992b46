/*
 * Runs one phone-number form in three modes chosen by the "flag" extra: 1 registers, 2 resets a
 * password, 3 moves an account to a new phone. Tapping the code link first asks the server about
 * the phone through queryUser, which then decides whether to request an SMS code from SMSSDK.
 * Tapping next checks the fields and submits the code. SMSSDK results come back through
 * eventHandler as what=1 messages to mHandler, which also shows server replies sent as what=2 and
 * drives the resend countdown with what=3. A verified code leads to FaceActivity, resetPwd or
 * changePhone depending on flag.
 */
package wcs.gamestore.ui.login

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils.isEmpty
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import cn.smssdk.EventHandler
import cn.smssdk.SMSSDK
import kotlinx.android.synthetic.main.activity_register.*
import okhttp3.Call
import org.json.JSONObject
import wcs.gamestore.R
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager
import android.content.Intent

class RegisterActivity : BaseActivity(), View.OnClickListener {

    /**
     * Mode selector; initData replaces the initial 0 with the intent value before anything reads
     * it.
     */
    private var flag: Int? = 0
    private var registerEtAccount: String? = null
    private var registerEtPassword: String? = null
    private var registerEtConfirmPassword: String? = null
    private var registerEtMessageCode: String? = null

    private var userid = "" //根据手机号获取回来的用户ID（账号找回时由FaceActivity传入）。重置密码和更换新手机都需要

    /**
     * Seconds left on the resend countdown; each what=3 tick shows it and then decrements it, and
     * it goes back to 60 once it reaches 0.
     */
    private var codeCount = 60
    /**
     * Registered with SMSSDK in initHandler and unregistered in onDestroy, so its lifetime matches
     * this screen.
     */
    lateinit var eventHandler: EventHandler
    /**
     * Created in onCreate without a Looper argument, so it runs on the main thread; network and
     * SMS callbacks post here rather than touching views directly.
     */
    lateinit var mHandler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // Order matters: initData sets flag before initView chooses titles, and initHandler
        // creates mHandler before any click can start a request whose callback posts to it.
        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initData() {
        // getIntExtra falls back to 1, so an intent without a flag opens in registration mode.
        flag = intent.getIntExtra("flag", 1)
        registerEtAccount = intent.getStringExtra("phone")
        // Keeps the empty default when no userid extra is passed.
        userid = intent.getStringExtra("userid") ?: userid
    }

    /**
     * 根据传输过来的不同的flag显示不同的UI
     */
    private fun initView() {
        // A flag outside 1 to 3 leaves the layout's own title and button text.
        if (flag == 2) {//找回密码
            titlebar_tv_title.text = "找回密码"
            register_bt_next.text = "提交"
        } else if (flag == 3) {//账号找回
            titlebar_tv_title.text = "账号找回"
            register_bt_next.text = "提交"
            register_et_account.hint = "请填写新手机号"
            register_et_account.setHintTextColor(resources.getColor(R.color.news_titlebar_bg_red))
        } else if (flag == 1) {//注册
            titlebar_tv_title.text = "注册"
            register_bt_next.text = "下一步"
        }
    }

    //在onCreate方法中初始化短信回调和消息处理
    private fun initHandler() {
        // Does no UI work itself; it packs the event type into arg1, the result code into arg2 and
        // the payload into obj, then hands everything to mHandler as what=1.
        eventHandler = object : EventHandler() {
            override fun afterEvent(event: Int, result: Int, data: Any?) {
                val msg = Message()
                msg.what = 1
                msg.arg1 = event
                msg.arg2 = result
                msg.obj = data
                mHandler.sendMessage(msg)
                Logs.d("event:$event")
                Logs.d("result:$result")
                Logs.d("data:$data")
            }
        }
        //注册回调监听接口
        SMSSDK.registerEventHandler(eventHandler)

        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    // For both SMS events an arg2 of -1 counts as success and 0 gets its own
                    // message; any other value is reported as a failure.
                    1 -> if (msg.arg1 == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        val ret: Int = msg.arg2
                        Logs.d("arg2:" + ret)
                        if (ret == -1) {
                            MyToast("获取短信验证码成功")
                            // A successfully sent code starts the countdown by posting the first
                            // what=3 tick.
                            mHandler.sendEmptyMessage(3)

                        } else if (ret == 0) {
                            MyToast("每分钟发送次数超限")

                        } else {
                            MyToast("获取短信验证码失败")
                        }
                    } else if (msg.arg1 == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        val ret: Int = msg.arg2
                        Logs.d("arg2:" + ret)
                        if (ret == -1) {
                            MyToast("短信验证成功")
                            // The success payload's text must contain the phone held in
                            // registerEtAccount, which onClick reloads from the field just before
                            // submitting; otherwise the mismatch toast is shown and nothing
                            // proceeds.
                            if (msg.obj.toString().contains(registerEtAccount!!)) {
                                // Registration makes no server call here; the phone and password
                                // travel to FaceActivity instead.
                                if (flag == 1) {//注册：人脸录入后由FaceActivity注册
                                    val intent = Intent(this@RegisterActivity, FaceActivity::class.java)
                                    intent.putExtra("flag", 1)
                                    intent.putExtra("phone", registerEtAccount)
                                    intent.putExtra("password", registerEtPassword)
                                    startActivity(intent)
                                    finish()
                                } else if (flag == 2) {//找回密码
                                    // registerEtPassword was set by onClick before the code was
                                    // submitted, so it is present when this branch runs.
                                    resetPwd(userid, registerEtPassword!!)
                                } else if (flag == 3) {//账号找回
                                    changePhone(userid, registerEtAccount!!)
                                }
                            }else{
                                MyToast("填写手机号与验证手机号不一致！")
                            }

                        } else if (ret == 0) {
                            MyToast("用户提交校验的验证码错误")
                        } else {
                            MyToast("短信验证失败")
                        }
                    }
                    // what=2 carries a text from the server or from queryUser; every non-empty
                    // text is shown, and only the three exact success texts below also save the
                    // phone under "phone" and leave the screen.
                    2 -> if (!isEmpty(msg.obj.toString())) {
                        MyToast(msg.obj.toString())
                        // "注册成功" and "添加成功" open LoginActivity, while "操作成功", the reply resetPwd
                        // and changePhone rely on, only closes this screen.
                        if ("注册成功".equals(msg.obj.toString())) {
                            getEditor()!!.putString("phone", registerEtAccount!!)
                            getEditor()!!.commit()
                            startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                            finish()
                        } else if ("添加成功".equals(msg.obj.toString())) {
                            getEditor()!!.putString("phone", registerEtAccount!!)
                            getEditor()!!.commit()
                            startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                            finish()
                        } else if ("操作成功".equals(msg.obj.toString())) {
                            getEditor()!!.putString("phone", registerEtAccount!!)
                            getEditor()!!.commit()
                            finish()
                        }
                    }
                    // Trace: codeCount 60 shows "60", drops to 59 and reposts in 1000 ms; after
                    // the tick that shows "1" it is 0, so the next tick restores the link and
                    // resets the count to 60.
                    3 -> if (codeCount > 0) {
                        // While the count runs, the link cannot be tapped, which blocks a second
                        // code request.
                        register_tv_get_message_code.isClickable = false
                        register_tv_get_message_code.setText(codeCount.toString())
                        codeCount = codeCount - 1
                        mHandler.sendEmptyMessageDelayed(3, 1000)
                    } else {
                        register_tv_get_message_code.isClickable = true
                        register_tv_get_message_code.text = "获取验证码"
                        codeCount = 60 // the next code counts down anew
                    }
                }
            }
        }
    }

    private fun initEvent() {
        // Pre-fills the number passed in by the caller, for example the phone given to this screen
        // for account recovery.
        if (!isEmpty(registerEtAccount)) {
            register_et_account.setText(registerEtAccount)
        }
        // Swaps the transformation method to show or hide the password, and changes the icon to
        // match the new state.
        register_cb_empty_password.setOnCheckedChangeListener { _, _ ->
            run {
                if (register_cb_empty_password.isChecked) {
                    register_et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    register_cb_empty_password.setBackgroundResource(R.mipmap.register_ic_pw_visible)

                } else {
                    register_et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                    register_cb_empty_password.setBackgroundResource(R.mipmap.register_ic_pw_invisible)
                }
            }
        }
        register_cb_empty_confirm_password.setOnCheckedChangeListener { _, _ ->
            run {
                if (register_cb_empty_confirm_password.isChecked) {
                    register_et_confirm_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    register_cb_empty_confirm_password.setBackgroundResource(R.mipmap.register_ic_pw_visible)

                } else {
                    register_et_confirm_password.transformationMethod = PasswordTransformationMethod.getInstance()
                    register_cb_empty_confirm_password.setBackgroundResource(R.mipmap.register_ic_pw_invisible)
                }
            }
        }
    }

    /**
     * Dispatches by view id; a null view matches no branch and is ignored.
     */
    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.register_bt_next -> {//下一步。发送验证码。提交修改密码
                // Every field is read again at tap time, so the checks and the later SMS callback
                // see what is currently typed.
                registerEtAccount = register_et_account.text.toString()
                registerEtPassword = register_et_password.text.toString()
                registerEtConfirmPassword = register_et_confirm_password.text.toString()
                registerEtMessageCode = register_et_message_code.text.toString()
                // Checks run in order: an 11-character phone, a password longer than 5 characters
                // (so "12345" fails), a matching confirmation and a non-empty code; the first
                // failing check shows its toast and stops.
                if (!isEmpty(registerEtAccount) && registerEtAccount!!.length == 11) {
                    if (!isEmpty(registerEtPassword) && registerEtPassword!!.length > 5) {
                        if (registerEtPassword.equals(registerEtConfirmPassword)) {
                            if (!isEmpty(registerEtMessageCode)) {
                                //提交短信验证码，在监听中返回
                                SMSSDK.submitVerificationCode("86", registerEtAccount, registerEtMessageCode)
                            } else {
                                MyToast("验证码不能为空！")
                            }

                        } else {
                            MyToast("两次填写密码不一致！")
                        }

                    } else {
                        MyToast("密码必须大于6位！")
                    }
                } else {
                    MyToast("手机号不足11位！")
                }

            }
            R.id.titlebar_ib_back -> {
                finish()

            }
            // The code is not requested directly; queryUser with type 1 first decides whether this
            // mode allows one.
            R.id.register_tv_get_message_code -> {//获取验证码。
                registerEtAccount = register_et_account.text.toString()
                if (!isEmpty(registerEtAccount) && registerEtAccount!!.length == 11) {
                    queryUser(registerEtAccount!!, 1)

                } else {
                    MyToast("手机号不足11位！")
                }
            }
            // Type 2 makes queryUser open FaceActivity for a registered number.
            R.id.register_tv_face_rpw -> {//账号找回
                registerEtAccount = register_et_account.text.toString()
                if (!isEmpty(registerEtAccount) && registerEtAccount!!.length == 11) {
                    queryUser(registerEtAccount!!, 2)

                } else {
                    MyToast("请先填写要找回账号！")
                }
            }
        }
    }

    /**
     * Sends a GET with the phone and parses the reply in the callback; if the reply has no "data"
     * object, nothing happens. A missing "id" reads as 0, which means unregistered.
     */
    private fun queryUser(phone: String, type: Int) {
        val heads = HashMap<String, String>()//添加头部信息
        val params = HashMap<String, String>()
        val requestManager = RequestManager()
        params["phone"] = phone
        requestManager.doGet(Url.USER_CHECKPHONEEXIST, heads, params).execute(object : BasicCallback() {
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: $result")
                val jsonObject = JSONObject(result)
                val msg = jsonObject.optString("msg")
                val dataObject = jsonObject.optJSONObject("data")
                if (dataObject != null) {
                    val id = dataObject.optInt("id")
                    // In mode 3 userid keeps the value passed to this screen; in the other modes
                    // it takes the id just looked up.
                    if (flag != 3) userid = "" + id

                    // Type 1 rules: mode 1 sends a code only when id is 0, mode 2 only when id is
                    // not 0, and mode 3 sends one regardless of id.
                    if (type == 1) {//获取验证码
                        if (flag == 1) {//注册。如果不存在，未注册。可以获取验证码。注册
                            if (id != 0) {
                                val message = mHandler.obtainMessage()
                                message.what = 2
                                message.obj = "手机号已注册"
                                mHandler.sendMessage(message)
                            } else {
                                val message = mHandler.obtainMessage()
                                message.what = 2
                                message.obj=msg
                                // The server's msg goes through what=2, so an empty msg shows
                                // nothing while the code request still goes out.
                                getMessageCode(registerEtAccount!!)
                                mHandler.sendMessage(message)
                            }

                        } else if (flag == 2) {//找回密码。如果存在。可以获取验证码。重置密码
                            if (id == 0) {
                                val message = mHandler.obtainMessage()
                                message.what = 2
                                message.obj = "手机号未注册"
                                mHandler.sendMessage(message)
                            } else {
                                val message = mHandler.obtainMessage()
                                message.what = 2
                                message.obj=msg
                                getMessageCode(registerEtAccount!!)
                                mHandler.sendMessage(message)
                            }
                        }else if (flag==3){//账号找回
                            getMessageCode(registerEtAccount!!)
                        }
                    } else {//检查号码，用户ID为零提示未注册，否则人脸识别找回账号。
                        if (id == 0) {
                            val message = mHandler.obtainMessage()
                            message.what = 2
                            message.obj = "手机号未注册"
                            mHandler.sendMessage(message)
                        } else {
                            // Wrapped in runOnUiThread because this callback does not post through
                            // mHandler; the id is passed on as a string.
                            runOnUiThread { startActivity(Intent(this@RegisterActivity, FaceActivity::class.java).putExtra("flag", 2).putExtra("phone", phone).putExtra("userid", "" + id)) }
                        }
                    }
                }
            }

            // Network failures are only logged; the user gets no toast.
            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed$e")
            }

        })
    }

    //    重置密码
    private fun resetPwd(userid: String, password: String) {
        // Posts userId and password to the reset endpoint and forwards the reply's non-empty msg
        // as what=2, where "操作成功" saves the phone and closes the screen.
        val heads = HashMap<String, String>()//添加头部信息
        val params = HashMap<String, String>()
        val requestManager = RequestManager()
        params["userId"] = userid
        params["password"] = password
        requestManager.doPost(Url.USER_RESETPWD, heads, params).execute(object : BasicCallback() {
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: $result")
                if (!isEmpty(result)) {
                    val jsonObject = JSONObject(result)
                    val msg = jsonObject.optString("msg")
                    if (!isEmpty(msg)) {
                        val message = mHandler.obtainMessage()
                        message.what = 2
                        message.obj = msg
                        mHandler.sendMessage(message)
                    }
                }
            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed$e")
            }
        })
    }

    //    更换新手机号，换绑
    private fun changePhone(userid: String, phone: String) {
        // Posts userId with the new phone number from the form; the reply handling is the same as
        // in resetPwd.
        val heads = HashMap<String, String>()//添加头部信息
        val params = HashMap<String, String>()
        val requestManager = RequestManager()
        params["userId"] = userid
        params["phone"] = phone
        requestManager.doPost(Url.USER_CHANGEPHONE, heads, params).execute(object : BasicCallback() {
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: $result")
                if (!isEmpty(result)) {
                    val jsonObject = JSONObject(result)
                    val msg = jsonObject.optString("msg")
                    if (!isEmpty(msg)) {
                        val message = mHandler.obtainMessage()
                        message.what = 2
                        message.obj = msg
                        mHandler.sendMessage(message)
                    }
                }
            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed$e")
            }
        })
    }

    //    注册
    fun register(phone: String, password: String) {
        // Builds the request by flag: mode 1 posts to USER_ADD with facePicUrl set to "0", and
        // mode 2 posts to USER_RESETPWD.
        val heads = HashMap<String, String>()//添加头部信息
        val params = HashMap<String, String>()
        params["phone"] = phone
        params["password"] = password
        val requestManager = RequestManager()
        var url=""
        if (flag == 1) {//注册
            url= Url.USER_ADD
            params["facePicUrl"] = "0"
        } else if (flag == 2) {//找回密码
            url = Url.USER_RESETPWD
        }

        requestManager.doPost(url, heads, params).execute(object : BasicCallback() {
            override fun succeed(call: Call?, result: String) {
                Logs.d("result: $result")
                if (!isEmpty(result)) {
                    val message = mHandler.obtainMessage()
                    message.what = 2
                    val jsonObject = JSONObject(result)
                    val msgString = jsonObject.optString("msg")
                    // The msg is forwarded even when empty; what=2 handling then ignores it.
                    message.obj = msgString
                    mHandler.sendMessage(message)
                }


            }

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: failed$e")
            }
        })
    }

    //    找回密码。换手机号。获取手机验证码
    private fun getMessageCode(phone: String) {
        // Uses country code "86"; the outcome comes back through eventHandler as
        // EVENT_GET_VERIFICATION_CODE.
        SMSSDK.getVerificationCode("86", phone)
    }

    /**
     *    在onDestroy方法中注销短信回调，并停止验证码倒计时
     */
    override fun onDestroy() {
        super.onDestroy()
        SMSSDK.unregisterEventHandler(eventHandler);
        // A null token removes every pending message, so queued what=1 and what=2 messages also
        // never reach a closed screen.
        mHandler.removeCallbacksAndMessages(null) // stops the code countdown
    }
}
