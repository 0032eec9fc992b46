/*
 * Shows a fixed title and the app's version name, read through DeviceUtil when the screen is
 * created, and closes the screen when the title bar's back icon is clicked.
 */
package wcs.gamestore.ui.my

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import wcs.gamestore.R
import wcs.gamestore.utlis.DeviceUtil

class AboutActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        findViewById<TextView>(R.id.titlebar_tv_title).text = "关于"
        //这是本地获取版本的方法
        val deviceUtil = DeviceUtil()
        findViewById<TextView>(R.id.about_tv_version).text = "版本：${deviceUtil.getVersionName(this)}"
    }

    /**
     * A null view gives a null id, which matches no branch, so nothing happens.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            //返回
            R.id.titlebar_iv_back_black -> finish()
            else -> {
            }
        }
    }
}
