/*
 * Shows the invite screen and sets its title text in initView after the layout is inflated. It
 * finishes when onClick receives the title bar's back view.
 */
package wcs.gamestore.ui.my

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import wcs.gamestore.R

class InviteActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initData() {

    }

    private fun initHandler() {

    }

    private fun initView() {
        findViewById<TextView>(R.id.titlebar_tv_title).setText("邀请")
    }

    private fun initEvent() {

    }

    override fun onClick(v: View?) {
        when(v?.id){
            // Clicks on any other view id are ignored.
            R.id.titlebar_tv_back -> finish()
        }
    }
}
