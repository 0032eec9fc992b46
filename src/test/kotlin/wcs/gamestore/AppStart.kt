package wcs.gamestore

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start, the host's part: the stand-in server, then the app from its manifest's launcher the way
 * a first-time user meets it, printing each screen it reaches. Run by the README's start command;
 * the test run leaves it out (no Test suffix).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Another user has already listed an account, so the store has goods to show.
        Host.listing("13900000001", "梦幻西游 175级 全区第一")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val start: Activity = Robolectric.buildActivity(cls, launch).setup().get()
        println(Host.screen(start))

        Host.dialog()!!.findViewById<TextView>(R.id.dialog_privacy_tv_agreement).performClick()
        // The host's own permission dialog is not drawn here: the user grants what the app asks for.
        val asked = shadowOf(start).lastRequestedPermission
        if (asked != null) {
            shadowOf(app).grantPermissions(*asked.requestedPermissions)
            start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size))
            println("granted: " + asked.requestedPermissions.joinToString())
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val guide = Host.next(start)
        println(Host.screen(guide))
        guide.findViewById<android.view.View>(R.id.guide_fm_fouerth_iv_into).performClick()

        val main = Host.next(guide)
        Host.waitFor {
            (main.findViewById<RecyclerView>(R.id.top_rv)?.adapter?.itemCount ?: 0) > 0 &&
                (main.findViewById<RecyclerView>(R.id.store_game_new_top_rv)?.adapter?.itemCount ?: 0) > 0
        }
        println(Host.screen(main))
        assertTrue(main.javaClass == wcs.gamestore.ui.MainActivity::class.java)
    }
}
