/*
 * Drives the app's account screens end to end under Robolectric, against a server reached through
 * Host and driven in the test process. Each test builds activities, types into their views and
 * clicks them. It then follows the activity each click starts with Host.next and waits with
 * Host.waitFor until background work shows up as toasts, views or server records. The helpers at
 * the end cover steps that several tests share: logging in by writing the prefs LoginActivity
 * uses, registering with an SMS code and a face, feeding the face screen a camera frame, and
 * ticking pictures in the photo picker.
 */
package wcs.gamestore

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import shopserver.ShopServer
import wcs.gamestore.ui.MainActivity
import wcs.gamestore.ui.login.FaceActivity
import wcs.gamestore.ui.login.LoginActivity
import wcs.gamestore.ui.my.CertificationActivity
import wcs.gamestore.ui.my.PersonalCenterActivity
import wcs.gamestore.youtu.camera.CameraPreview
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import wcs.gamestore.Host.find
import wcs.gamestore.Host.text

/** The account: register, login, personal center, wallet, notices, settings, invite and face recovery (issues 7, 9, 10). */
@RunWith(RobolectricTestRunner::class)
class AccountFlowTest {
    /** The app reads the server's address once, so the stand-in runs before any screen. */
    @Before
    fun server() {
        // Only the access matters here; the value is not used.
        Host.server
    }

    @Test
    fun registerWithSmsCodeAndFaceThenLogin() {
        val phone = "13700000001"
        // With no login stored, the tab shows 昵称 as the nickname.
        val main = myTab()
        assertEquals("昵称", text(main, R.id.my_fm_tv_nikename))
        click(main, R.id.my_fm_tv_nikename)
        // register returns the login screen, which the test expects to be prefilled with the new
        // phone.
        val login2 = register(Host.next(main), phone, "abc123")
        assertEquals(phone, text(login2, R.id.login_et_account))
        type(login2, R.id.login_et_password, "abc123")
        expect("登录成功") { click(login2, R.id.login_bt) }
        val home = Host.next(login2)
        // The tab is selected again after login so that it shows the new account's name.
        click(home, R.id.main_tv_my)
        idle()
        assertEquals("用户0001", text(home, R.id.my_fm_tv_nikename))
    }

    @Test
    fun wrongInputGetsTheAppsMessages() {
        // An existing account, so that asking for a code with its number later gets the
        // already-registered answer.
        Host.server.addUser("13700000002", "123456", "老用户")
        val login = start(LoginActivity::class.java)
        type(login, R.id.login_et_account, "1370000")
        // Seven digits fail the app's own length check before any request is made.
        assertEquals("手机号不足11位！", toast { click(login, R.id.login_bt) })
        type(login, R.id.login_et_account, "13700000002")
        type(login, R.id.login_et_password, "12345")
        // The app refuses a five-character password; the six-character one that follows reaches
        // the server and fails there as a wrong password.
        assertEquals("密码必须大于6位！", toast { click(login, R.id.login_bt) })
        type(login, R.id.login_et_password, "654321")
        assertEquals("手机号或密码错误", toast { click(login, R.id.login_bt) })
        click(login, R.id.login_tv_regiter)
        val reg = Host.next(login)
        // No number is typed on this screen first; the expected answer is the one for a registered
        // number.
        assertEquals("手机号已注册", toast { click(reg, R.id.register_tv_get_message_code) })
        type(reg, R.id.register_et_account, "13700000003")
        type(reg, R.id.register_et_password, "abc123")
        type(reg, R.id.register_et_confirm_password, "abc124")
        // The two passwords differ only in their last character.
        assertEquals("两次填写密码不一致！", toast { click(reg, R.id.register_bt_next) })
    }

    @Test
    fun personalCenterVerifiesIdentitySetsAliAccountAndLogsOut() {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        // The two files differ in the size of the square, 20 against 10 pixels, so their bytes can
        // be told apart.
        val front = jpeg(64, 40, 20).also { File(pictures, "front.jpg").writeBytes(it) }
        // back.jpg gets the oldest modification time; the later byte check on the _0_front object
        // expects front.jpg to be the picker's first row.
        File(pictures, "back.jpg").apply { writeBytes(jpeg(64, 40, 10)) }.setLastModified(0)
        val userId = loginAs("13700000010")
        val main = myTab()
        click(main, R.id.my_fm_iv_head)
        val center = Host.next(main)
        // Host.screen(center) is the failure message; both the verification and the payout account
        // start out unset.
        assertTrue(Host.screen(center), Host.texts(center.window.decorView).containsAll(listOf("未认证", "未设置")))

        click(center, R.id.setting_rl_certification)
        val cert = Host.next(center)
        pick(cert, 0..0)
        // One picture is not enough; submitting asks for both sides.
        assertEquals("请添加身份证正反面", toast { click(cert, R.id.certification_bt_submit) })
        // pick clicks only unticked boxes, so row 0 stays ticked and row 1 is added.
        pick(cert, 0..1)
        expect("认证成功") { click(cert, R.id.certification_bt_submit) }
        assertEquals(1, user(userId).getIntValue("isVerified"))
        // Upload keys are built from the user id, the row and the side.
        assertTrue(front.contentEquals(Host.server.getObject("gscard", "${userId}_0_front.jpg")))

        click(center, R.id.setting_rl_ali_account)
        val ali = Host.next(center)
        type(ali, R.id.ali_account_et_account, "pay@example.com")
        expect("设置成功") { click(ali, R.id.ali_bt_submit) }
        assertEquals("pay@example.com", user(userId).getString("aliAccount"))

        click(center, R.id.setting_bt_logout)
        Host.waitFor { center.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(center).nextStartedActivity.component!!.className)
        // Logout leaves userId as 0 and phone as an empty string rather than removing the keys.
        assertEquals(0, prefs().getInt("userId", -1))
        assertEquals("", prefs().getString("phone", null))
    }

    @Test
    fun idCardSidesKeepTheirOrderWhicheverUploadEndsFirst() {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        File(pictures, "front.jpg").writeBytes(jpeg(64, 40, 20))
        File(pictures, "back.jpg").apply { writeBytes(jpeg(64, 40, 10)) }.setLastModified(0)
        val userId = loginAs("13700000011")
        // The cast lets the test reach the upload callback directly.
        val cert = start(CertificationActivity::class.java) as CertificationActivity
        pick(cert, 0..0)
        assertEquals("请添加身份证正反面", toast { click(cert, R.id.certification_bt_submit) })
        pick(cert, 0..1)
        // The back's upload reports first, then the front's.
        for (key in listOf("${userId}_1_back.jpg", "${userId}_0_front.jpg")) cert.getPutCallback().onSuccess(PutObjectRequest("gscard", key, ""), null)
        // The empty action only waits: the two reports above complete the verification.
        expect("认证成功") {}
        // Reflection reads the server's private users map, keyed by user id, to check the stored
        // card keys.
        val users = ShopServer::class.java.getDeclaredField("users").apply { isAccessible = true }.get(Host.server) as Map<*, *>
        val user = users[userId] as com.alibaba.fastjson.JSONObject
        // Front and back land in their own fields even though the back reported first.
        assertEquals(listOf("${userId}_0_front.jpg", "${userId}_1_back.jpg"), listOf(user.getString("idCardFront"), user.getString("idCardBack")))
    }

    @Test
    fun headOpensThePersonalCenterAfterALoginMadeElsewhere() {
        val ctrl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = ctrl.get()
        click(main, R.id.main_tv_my)
        idle()
        click(main, R.id.my_fm_iv_head)
        // With no login, the head opens LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        loginAs("13700000012")
        // The same MainActivity goes through stop and restart, so the login written to prefs in
        // between must be picked up without a new instance.
        ctrl.pause().stop().restart().start().resume()
        click(main, R.id.my_fm_iv_head)
        assertEquals(PersonalCenterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun walletShowsIncomeAndTheCardClaimedFromAnAd() {
        val goodsId = Host.listing("13700000020", "已售出的号")
        val buyer = Host.server.addUser("13700000021", "123456", "买家")
        val seller = loginAs("13700000020")
        Host.post("user/updateAliAccount", mapOf("userId" to seller, "account" to "seller@pay.com"))
        // The order goes through save, payment of 100, send and receive, which the wallet later
        // shows as 总收益：100.0.
        val orderId = Host.post("order/save", mapOf("userId" to buyer, "goodsId" to goodsId)).getJSONObject("data").getString("orderId")
        Host.post("order/paysuccess", mapOf("userId" to buyer, "orderId" to orderId, "actualMoney" to 100))
        Host.post("order/send", mapOf("userId" to seller, "goodsId" to goodsId))
        Host.post("order/receive", mapOf("userId" to buyer, "orderId" to orderId))

        val main = start(MainActivity::class.java)
        // The title text sits inside the clickable card, so its parent gets the click.
        find(main.window.decorView) { it is TextView && it.text == "热门游戏账号" }!!.let { it.parent as View }.performClick()
        val ads = Host.next(main)
        // Waits for three ads; the first card carries the coupon.
        val cards = rows(ads, R.id.ads_rv, 3)
        assertTrue(Host.texts(cards[0]).toString(), Host.texts(cards[0]).contains("新人优惠券"))
        expect("领取成功") { cards[0].performClick() }

        click(main, R.id.main_tv_my)
        idle()
        click(main, R.id.my_fm_ll_wallet)
        val wallet = Host.next(main)
        // The wallet loads from the server in the background, hence the wait.
        Host.waitFor { text(wallet, R.id.wallet_tv_totalMoney) == "总收益：100.0" }
        assertTrue(Host.texts(rows(wallet, R.id.wallet_rv_card, 1)[0]).contains("新人优惠券"))
        click(wallet, R.id.wallet_tv_cashout)
        val dialog = Host.dialog()!!.window!!.decorView
        // The cash-out dialog shows the stored payout account before asking for confirmation.
        assertEquals(listOf("请确认提现账号", "支付宝账号：seller@pay.com", "修改账号", "确定提现"), Host.texts(dialog))
        assertEquals("提现请在消息界面联系客服", toast { find(dialog) { it is TextView && it.text == "确定提现" }!!.performClick() })
    }

    @Test
    fun noticesAreListedAndReadAndFavouritesListed() {
        val mine = Host.listing("13700000030", "我的号")
        val others = Host.listing("13700000031", "别人的号")
        val me = loginAs("13700000030")
        Host.post("goods/favorite", mapOf("userId" to me, "goodsId" to others, "isMark" to 1))
        // The other user ordering this user's goods creates the notice checked below.
        Host.post("order/save", mapOf("userId" to user("13700000031"), "goodsId" to mine))

        val ctrl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = ctrl.get()
        val dot = main.findViewById<View>(R.id.store_iv_notice_new)
        // The red dot appears once the unread notices have loaded.
        Host.waitFor { dot.visibility == View.VISIBLE }
        click(main, R.id.store_iv_notice)
        val notices = Host.next(main)
        val row = rows(notices, R.id.notice_rv, 1)[0]
        assertTrue(Host.texts(row).contains("您的商品《我的号》已被下单，等待买家付款"))
        // An unread row shows an image in item_chat_aiv; reading the notice clears the drawable.
        assertTrue(row.findViewById<ImageView>(R.id.item_chat_aiv).drawable != null)
        expect("阅读成功") { row.performClick() }
        assertEquals(null, rows(notices, R.id.notice_rv, 1)[0].findViewById<ImageView>(R.id.item_chat_aiv).drawable)
        ctrl.pause().stop().restart().start().resume()
        // After the activity cycles with no unread notice left, the dot is expected to hide.
        Host.waitFor { dot.visibility == View.GONE }

        click(main, R.id.main_tv_my)
        idle()
        click(main, R.id.my_fm_ll_collect)
        val collect = Host.next(main)
        assertTrue(Host.texts(rows(collect, R.id.filter_rv, 1)[0]).contains("别人的号"))
    }

    @Test
    fun settingsShowVersionAboutAndPolicy() {
        val main = myTab()
        click(main, R.id.my_fm_ll_setting)
        val settings = Host.next(main)
        // The version appears bare in settings and with a 版本： prefix on the about screen.
        assertEquals("1.0", text(settings, R.id.setting_tv_about_version))
        click(settings, R.id.setting_rl_about)
        assertEquals("版本：1.0", text(Host.next(settings), R.id.about_tv_version))
        click(settings, R.id.setting_rl_privacy_policy)
        assertTrue(text(Host.next(settings), R.id.privacy_tv_content).startsWith("用户协议及隐私政策"))
    }

    @Test
    fun inviteSharesThroughTheChooser() {
        val main = myTab()
        click(main, R.id.my_fm_ll_invite)
        val chooser = shadowOf(main).nextStartedActivity
        // Invite wraps an ACTION_SEND intent in a chooser titled 游戏商城.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("游戏商城", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun faceRecoversTheAccountOntoANewPhone() {
        register(start(LoginActivity::class.java), "13700000040", "123456")
        Host.server.addUser("13700000041", "123456", "无脸")

        // This account has no enrolled face, so recovery reports 人员不存在 and closes the face screen.
        val unknown = faceFor("13700000041")
        expect("人员不存在") {}
        assertTrue(unknown.get().isFinishing)
        // Each face screen is destroyed before the next one is built.
        unknown.pause().stop().destroy()

        val known = faceFor("13700000040")
        // A recognised face opens the register screen in recovery mode, titled 账号找回.
        Host.waitFor { shadowOf(known.get()).peekNextStartedActivity() != null }
        val reg = Host.next(known.get())
        known.pause().stop().destroy()
        assertEquals("账号找回", text(reg, R.id.titlebar_tv_title))
        type(reg, R.id.register_et_account, "13700000042")
        type(reg, R.id.register_et_message_code, smsCode(reg, "13700000042"))
        type(reg, R.id.register_et_password, "123456")
        type(reg, R.id.register_et_confirm_password, "123456")
        expect("操作成功") { click(reg, R.id.register_bt_next) }
        // The recovered account now lives under the new phone, which logs in with code 0.
        assertEquals(0, Host.post("user/login", mapOf("phone" to "13700000042", "password" to "123456")).getIntValue("code"))
    }

    /** From [login]: 注册 with an SMS code (a wrong one first), then the face screen enrols the face; returns the login screen it opens. */
    private fun register(login: Activity, phone: String, password: String): Activity {
        click(login, R.id.login_tv_regiter)
        val reg = Host.next(login)
        type(reg, R.id.register_et_account, phone)
        val code = smsCode(reg, phone)
        type(reg, R.id.register_et_password, password)
        type(reg, R.id.register_et_confirm_password, password)
        // A wrong code goes first, so the server's rejection is checked before the real code is
        // used.
        type(reg, R.id.register_et_message_code, "0000")
        expect("用户提交校验的验证码错误") { click(reg, R.id.register_bt_next) }
        type(reg, R.id.register_et_message_code, code)
        // With the right code, this click opens the face screen, and faceFrom feeds it one frame.
        click(reg, R.id.register_bt_next)
        val face = faceFrom(reg)
        expect("注册成功") {}
        assertEquals(0, Host.post("user/login", mapOf("phone" to phone, "password" to password)).getIntValue("code"))
        // The face screen opens the login screen once enrolment is done.
        Host.waitFor { shadowOf(face.get()).peekNextStartedActivity() != null }
        // Frames detected after the enrolment register nobody again.
        Thread.sleep(500)
        idle()
        assertFalse(ShadowToast.showedToast("手机号已注册"))
        // The face controller is destroyed only after the screen it started has been taken.
        return Host.next(face.get()).also { face.pause().stop().destroy() }
    }

    /** 找回密码 → 账号找回 for [phone], then the face screen as [faceFrom]. */
    private fun faceFor(phone: String): ActivityController<out Activity> {
        val login = start(LoginActivity::class.java)
        click(login, R.id.login_tv_retrieve_password)
        val reg = Host.next(login)
        type(reg, R.id.register_et_account, phone)
        click(reg, R.id.register_tv_face_rpw)
        return faceFrom(reg)
    }

    /** The face screen [from] opens, its front camera showing a face (a dark square on grey). */
    private fun faceFrom(from: Activity): ActivityController<out Activity> {
        Host.waitFor { shadowOf(from).peekNextStartedActivity() != null }
        // The face activity is built from the intent that the previous screen started.
        val ctrl = Robolectric.buildActivity(FaceActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        val preview = ctrl.get().findViewById<CameraPreview>(R.id.act_face_camera_preview)
        // Reflection gives the camera that CameraPreview opened, so its shadow can deliver frames.
        val camera = CameraPreview::class.java.getDeclaredField("mCamera").apply { isAccessible = true }.get(preview) as Camera
        val size = camera.parameters.previewSize
        // An NV21 frame holds width*height luma bytes followed by half as many chroma bytes:
        // 640x480 gives 307200 + 153600 = 460800.
        val frame = ByteArray(size.width * size.height * 3 / 2) { i ->
            val x = i % size.width - size.width / 2
            val y = i / size.width - size.height / 2
            (if (i >= size.width * size.height) 128 else if (x in -80 until 80 && y in -80 until 80) 30 else 200).toByte()
        }
        // The frame reaches CameraPreview.onPreviewFrame, which passes it on to the face screen's
        // callback.
        shadowOf(camera).invokePreviewCallback(frame)
        return ctrl
    }

    /** Ticks the pictures [rows] in the photo picker opened from [cert] and hands the picker's answer back. */
    private fun pick(cert: Activity, rows: IntRange) {
        click(cert, R.id.certification_tv_add)
        val pick = shadowOf(cert).nextStartedActivity
        // The picker class comes from the started intent's component, so the test needs no
        // compile-time reference to it.
        val picker = Robolectric.buildActivity(Class.forName(pick.component!!.className).asSubclass(Activity::class.java), pick).setup().get()
        val list = find(picker.window.decorView) { it is ListView } as ListView
        // Child 1 of each row is its CheckBox; only unticked boxes are clicked.
        for (i in rows) (list.adapter.getView(i, null, list) as ViewGroup).getChildAt(1).let { if (!(it as CheckBox).isChecked) it.performClick() }
        find(picker.window.decorView) { it is TextView && it.text == "完成" }!!.performClick()
        // Hands the picker's result code and data back to the certification screen, as
        // onActivityResult would receive them.
        shadowOf(cert).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** Asks for a code for [phone] on the register screen and reads it from the SMS stand-in's log. */
    private fun smsCode(reg: Activity, phone: String): String {
        expect("获取短信验证码成功") { click(reg, R.id.register_tv_get_message_code) }
        var sms: String? = null
        Host.waitFor {
            // The last matching log line wins, so an earlier code for the same phone is skipped;
            // the code is that line's last word.
            sms = ShadowLog.getLogsForTag("SMSSDK").lastOrNull { it.msg.startsWith("SMS to $phone: ") }?.msg
            sms != null
        }
        return sms!!.substringAfterLast(' ')
    }

    private fun jpeg(width: Int, height: Int, square: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().run {
            color = Color(200, 200, 200)
            fillRect(0, 0, width, height)
            color = Color(30, 30, 30)
            // For a square of 20 in a 64x40 image, the dark square starts at (22, 10).
            fillRect((width - square) / 2, (height - square) / 2, square, square)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("User", 0)

    private fun user(id: Int) = Host.post("user/getUserInfo", mapOf("userId" to id)).getJSONObject("data")

    /**
     * Gives id 0 for an unregistered phone, which loginAs uses to decide whether to add the user.
     */
    private fun user(phone: String) = Host.post("user/checkPhoneExist", mapOf("phone" to phone)).getJSONObject("data").getIntValue("id")

    /** Stores the server's user (password 123456, added if new) in prefs "User" under LoginActivity's keys. */
    private fun loginAs(phone: String): Int {
        if (user(phone) == 0) Host.server.addUser(phone, "123456", "用户")
        val data = Host.post("user/login", mapOf("phone" to phone, "password" to "123456")).getJSONObject("data")
        // commit writes synchronously, so the activities started next read these values.
        prefs().edit().putInt("userId", data.getIntValue("id")).putString("phone", phone).putString("name", data.getString("name"))
            .putInt("isVerified", data.getIntValue("isVerified")).putString("aliAccount", data.getString("aliAccount")).commit()
        return data.getIntValue("id")
    }

    private fun start(cls: Class<out Activity>): Activity = Robolectric.buildActivity(cls).setup().get()

    private fun myTab() = start(MainActivity::class.java).also { click(it, R.id.main_tv_my); idle() }

    /**
     * The condition holds at once; tests call this after switching tabs and before reading views.
     */
    private fun idle() = Host.waitFor { true }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** The laid-out rows of the list [id] once it holds at least [count]. */
    private fun rows(activity: Activity, id: Int, count: Int): List<View> {
        val list = activity.findViewById<RecyclerView>(id)
        Host.waitFor { (list.adapter?.itemCount ?: 0) >= count }
        // Measuring and laying out at a fixed exact size makes the RecyclerView create its row
        // views, so childCount covers them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Runs [action], which brings one toast, and returns its text. */
    private fun toast(action: () -> Unit): String {
        // Counting toasts first makes the wait end only on a new toast, not on one shown earlier.
        val before = ShadowToast.shownToastCount()
        action()
        Host.waitFor { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Runs [action] and waits until a toast reading [text] has shown. */
    private fun expect(text: String, action: () -> Unit) {
        action()
        // showedToast matches any toast shown so far, so an empty action simply waits for a toast
        // that a background step brings.
        Host.waitFor { ShadowToast.showedToast(text) }
    }
}
