/*
 * Shows the settings screen with a fixed title and the app's version name, and on clicks closes
 * itself or opens the about or privacy policy screen.
 */
package wcs.gamestore.ui.my

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import wcs.gamestore.R
import wcs.gamestore.utlis.DeviceUtil

class SettingActivity : AppCompatActivity(), View.OnClickListener {


    /**
     * Runs the init steps only after setContentView, because initView looks up views that exist
     * only once the layout is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initData()
        initHandler()
        initView()
        initEvent()
    }

    //初始化数据
    private fun initData() {

    }

    //初始化handler
    private fun initHandler() {
    }

    //初始化控件
    private fun initView() {
        findViewById<TextView>(R.id.titlebar_tv_title).setText("设置")

        val deviceUtil = DeviceUtil()
        findViewById<TextView>(R.id.setting_tv_about_version).setText(deviceUtil.getVersionName(this))

    }

    //初始化Event
    private fun initEvent() {

    }

    /**
     * v may be null, and then the when matches no branch and nothing happens.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.titlebar_iv_back -> finish()
            R.id.setting_rl_about -> startActivity(Intent(this, AboutActivity::class.java))
            R.id.setting_rl_privacy_policy ->startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
    }

}
