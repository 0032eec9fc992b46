package wcs.gamestore.ui.my

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import wcs.gamestore.R

/**
 * Shows the user agreement and privacy policy; the text is set in the layout.
 */
class PrivacyPolicyActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            //返回
            R.id.titlebar_iv_back -> finish()
        }
    }
}
