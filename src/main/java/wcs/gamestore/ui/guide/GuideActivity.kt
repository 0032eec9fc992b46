package wcs.gamestore.ui.guide

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import wcs.gamestore.R

/**
 * Shown once, after the user first agrees to the privacy policy; its fragment's button opens
 * MainActivity.
 */
class GuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        // A restored activity gets its fragment back from the FragmentManager.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.guide_fl_content, GuideFourthFragment()).commit()
        }
    }
}
