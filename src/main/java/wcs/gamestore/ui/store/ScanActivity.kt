/*
 * Sets the title bar text and lets the back image finish the activity. onCreate runs the same init
 * sequence as the other store screens, but only initView does any work.
 */
package wcs.gamestore.ui.store

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import wcs.gamestore.R

class ScanActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        initData()
        initHandler()
        initView()
        initEvent()

    }

    private fun initHandler() {

    }

    private fun initView(){
        val textView = findViewById<TextView>(R.id.titlebar_tv_title)
        textView.text = "扫码"
    }
    private fun initEvent(){
    }
    private fun initData() {

    }
    /**
     * Only the back image id is handled; any other click is ignored.
     */
    override fun onClick(view: View?) {
        when(view?.id){
            //返回
            R.id.titlebar_iv_back -> finish()
        }
    }
}
