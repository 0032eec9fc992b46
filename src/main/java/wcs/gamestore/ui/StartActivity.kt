/*
 * Runs the launch screen. Each time the screen starts it reads the stored "FIRST_START" flag:
 * while the flag is true it shows a two-stage privacy dialog, and once it is false it goes
 * straight to the permission check. Agreeing clears the flag, sets firstStart and requests
 * permissions. Declining leads to a second dialog that offers to exit or to open the policy page.
 * With permissions granted, a delayed Handler message moves on to the guide or main screen, and
 * onStop cancels that message and dismisses whichever dialog alertDialog holds.
 */
package wcs.gamestore.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import wcs.gamestore.R
import wcs.gamestore.ui.guide.GuideActivity
import wcs.gamestore.ui.my.PrivacyPolicyActivity

class StartActivity : BaseActivity() {
    /**
     * Holds the most recently built dialog; showAlertDialog and showNoPermissionDialog each
     * replace it, and click handlers and onStop dismiss through it.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Created in onCreate before onStart can call startJumpAnimation or onStop can touch it;
     * reading it earlier would throw because it is lateinit.
     */
    lateinit var mHandler: Handler
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying any
     * other code are ignored.
     */
    val PERMISSIONS_REQUEST_CODE = 100

    /**
     * Mode values for showAlertDialog: 1 shows the policy text, 2 the hint shown after declining.
     */
    private val PRIVACY_POLICY = 1
    private val DISAGREE_HINT = 2
    // Set when the user agrees to the policy in this run, i.e. on the first start only.
    private var firstStart = false

    /**
     * Parsed by Html.fromHtml in the policy dialog; its single anchor is turned into a span that
     * opens PrivacyPolicyActivity, so the href itself is never followed.
     */
    private val CN: String = "\t\t\t\t亲爱的用户，感谢您使用看手游。<br/>" +
            "我们将按照<a href='aaa'>《用户协议及隐私政策》</a>来帮助您了解我们如何使用和保护您的个人信息及您享有的相关权利。<br/>" +
            "\t\t\t\t请您阅读完整的《用户协议及隐私政策》，点击“同意并继续”表示您已充分阅读且已接受该《用户协议及隐私政策》之内容，感谢您的信任和支持。"

    /**
     * 其他逻辑
     */
    private fun initEvent() {
    }

    /**
     * 定义数据
     */
    private fun initData() {
    }


    /**
     * 初始化组件
     */
    private fun initView() {

    }

    /**
     * initHandler must run here, because onStart follows onCreate and may reach
     * startJumpAnimation, which uses mHandler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_start)
        initData()
        initHandler()
        initView()
        initEvent()
    }


    private fun initHandler() {
        // Created on the thread running onCreate, so messages are handled on that thread's looper
        // and may start activities.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    1 -> {
                        // For example, a fresh install where the user agrees goes to
                        // GuideActivity; any later launch, with the flag already false, goes to
                        // MainActivity.
                        startActivity(Intent(this@StartActivity, if (firstStart) GuideActivity::class.java else MainActivity::class.java))
                        finish()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // A missing key counts as a first start. Because this runs on every onStart, returning
        // from the settings or policy page repeats the check, which is how the flow resumes.
        if (sharedPreferences!!.getBoolean("FIRST_START", true)) {
            showAlertDialog(PRIVACY_POLICY)
        } else {
            getPermission()
        }
    }

    /**
     * msg selects the mode; any other value leaves both buttons with empty text.
     */
    private fun showAlertDialog(msg: Int) {
        val view: View = LayoutInflater.from(this@StartActivity)
            .inflate(R.layout.dialog_privacy_policy, null, false)
        // Each call builds a fresh dialog and overwrites alertDialog, so the click handlers
        // dismiss the current one before calling again.
        alertDialog = AlertDialog.Builder(this@StartActivity, R.style.simple_dialog_x).create()
        // Neither back nor an outside tap closes it, so the user must press one of the two
        // buttons.
        alertDialog!!.setCancelable(false)
        alertDialog!!.setCanceledOnTouchOutside(false)
        alertDialog!!.setView(view)

        val title = view.findViewById<TextView>(R.id.dialog_privacy_tv_title)
        val content = view.findViewById<TextView>(R.id.dialog_privacy_tv_content)
        val tv_disagree = view.findViewById<TextView>(R.id.dialog_privacy_tv_disagree)
        val tv_agreement = view.findViewById<TextView>(R.id.dialog_privacy_tv_agreement)

        var disagreeStr = ""
        var agreementStr = ""
        if (msg == PRIVACY_POLICY) {
            disagreeStr = resources.getString(R.string.dialog_privacy_disagree)
            agreementStr = resources.getString(R.string.dialog_privacy_agreement)
            title.text = resources.getString(R.string.dialog_privacy_title)
            title.visibility = View.VISIBLE
            content.text = Html.fromHtml(getSystemLanguage())
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            content.movementMethod = LinkMovementMethod.getInstance()
            val text = content.text
            if (text is Spannable) {
                val end = text.length
                val urls = text.getSpans(
                    0, end,
                    URLSpan::class.java
                )
                // The copy is built from the same text, so offsets read from text still match it.
                // clearSpans drops the original URLSpan, so the href is never opened and only the
                // ClickableSpan below reacts.
                val style = SpannableStringBuilder(text)
                style.clearSpans()
                // 将链接替换为跳转到隐私政策页面
                for (url in urls) {
                    // Every link span gets its own handler, and each one opens
                    // PrivacyPolicyActivity whatever its href was.
                    val myURLSpan: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(view: View) {
                            deviceUtil!!.goActivity(
                                this@StartActivity,
                                PrivacyPolicyActivity::class.java, false
                            )
                        }
                    }
                    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the link outside
                    // the span.
                    style.setSpan(
                        myURLSpan, text.getSpanStart(url),
                        text.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                content.text = style
            }
        } else if (msg == DISAGREE_HINT) {
            content.text = resources.getString(R.string.dialog_privacy_isagree_hint)
            disagreeStr = resources.getString(R.string.dialog_privacy_exit)
            agreementStr = resources.getString(R.string.dialog_privacy_statement)
        }
        tv_disagree.text = disagreeStr
        tv_agreement.text = agreementStr
        // Declining in policy mode moves to the hint dialog; declining again in hint mode exits
        // the app.
        tv_disagree.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (msg == PRIVACY_POLICY) {
                    alertDialog!!.dismiss()
                    showAlertDialog(DISAGREE_HINT)
                }else if(msg == DISAGREE_HINT){
                    alertDialog!!.dismiss()
                    deviceUtil!!.exitApp(this@StartActivity)
                }
            }
        })
        tv_agreement.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (msg == PRIVACY_POLICY) {
                    alertDialog!!.dismiss()
                    firstStart = true
                    // commit writes synchronously, so the false flag is stored before the
                    // permission prompt and later starts skip the dialog.
                    editor!!.putBoolean("FIRST_START", false).commit()
                    getPermission()
                } else if (msg == DISAGREE_HINT) {
                    alertDialog!!.dismiss()
                    // The flag stays true here, so on return from the policy page onStart shows
                    // the policy dialog again.
                    deviceUtil!!.goActivity(
                        this@StartActivity,
                        PrivacyPolicyActivity::class.java, false
                    )
                }
            }
        })
        alertDialog!!.show()
    }

    /**
     * 权限获取
     */
    private fun getPermission() {
        //没有权限则申请
        if (!deviceUtil!!.checkPermission(
                this@StartActivity,
                PERMISSION_GROUP
            )
        ) {
            // The answer arrives in onRequestPermissionsResult with PERMISSIONS_REQUEST_CODE.
            ActivityCompat.requestPermissions(
                this@StartActivity,
                PERMISSION_GROUP,
                PERMISSIONS_REQUEST_CODE
            )
        } else {
            //有权限时启动动画
            startJumpAnimation()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // The group is checked again instead of reading grantResults, so the jump happens only
            // when every permission in PERMISSION_GROUP is held.
            if (deviceUtil!!.checkPermission(this@StartActivity, PERMISSION_GROUP)) {
                //有权限时启动动画
                startJumpAnimation()
            } else {
                //没有权限时弹出对话框去App设置页面去修改
                showNoPermissionDialog()
            }
        }
    }

    /**
     * 跳转动画
     */
    private fun startJumpAnimation() {
        // The delayed message 1 is handled in initHandler, which opens GuideActivity on the first
        // start (MainActivity otherwise) and finishes this screen after 2000 ms.
        mHandler.sendEmptyMessageDelayed(1, 2000)
    }

    /**
     * 没权限的Dialog
     */
    private fun showNoPermissionDialog() {
        // Uses the default dialog style and replaces alertDialog, so onStop dismisses this dialog
        // too.
        alertDialog = AlertDialog.Builder(this@StartActivity).create()
        alertDialog!!.setCancelable(false)
        alertDialog!!.setCanceledOnTouchOutside(false)
        alertDialog!!.setTitle(R.string.permissions_title)
        alertDialog!!.setMessage(resources.getString(R.string.need_permissions))
        alertDialog!!.setButton(
            AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.dialog_privacy_exit),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    deviceUtil!!.exitApp(this@StartActivity)
                }
            })
        alertDialog!!.setButton(
            AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.to_setting),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    // An exception from startActivity is only printed, and the dialog is not shown
                    // again.
                    try {
                        val intent = Intent()
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // The package scheme with this app's name makes the settings screen open
                        // on this app's own details page.
                        intent.data = Uri.fromParts("package", packageName, null)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        alertDialog!!.show()
    }


    /**
     * 返回当前语言的隐私提示文本
     */
    private fun getSystemLanguage(): String {
        // Returns CN whatever the device language is.
        return CN
    }


    /**
     * Leaving the screen, for example for settings or the policy page, stops the flow; onStart
     * restarts it from the flag check.
     */
    override fun onStop() {
        super.onStop()
        // A pending jump is dropped when the screen is left; onStart queues it again on return.
        mHandler.removeMessages(1)
        if (alertDialog != null) {
            alertDialog!!.dismiss()
        }
    }

}
