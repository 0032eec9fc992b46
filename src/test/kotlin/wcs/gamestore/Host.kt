package wcs.gamestore

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import shopserver.ShopServer
import wcs.gamestore.utlis.okhttp.RequestManager

/** The host's part shared by the tests and the start: the stand-in server, waiting, screens. */
object Host {
    /** One stand-in server a JVM; the settings point the app's addresses at it. */
    val server: ShopServer by lazy { ShopServer.start().also { it.applySettings() } }

    /** Posts a form to the stand-in server as another client would, and returns its answer. */
    fun post(path: String, params: Map<String, Any>): com.alibaba.fastjson.JSONObject {
        val conn = java.net.URL("http://127.0.0.1:${server.httpPort}/api/$path").openConnection() as java.net.HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { out ->
            out.write(params.entries.joinToString("&") { (k, v) -> k + "=" + java.net.URLEncoder.encode("$v", "UTF-8") }.toByteArray())
        }
        return com.alibaba.fastjson.JSON.parseObject(conn.inputStream.readBytes().toString(Charsets.UTF_8))
    }

    /** A seller with one listing on sale; returns the goods id. */
    fun listing(seller: String, title: String, price: Int = 100, deviceType: Int = 0): Int {
        val userId = server.addUser(seller, "123456", "卖家$seller")
        return post("goods/save", mapOf("userId" to userId, "gameType" to 4, "name" to "梦幻西游", "title" to title,
            "price" to price, "deviceType" to deviceType, "area" to "一区", "server" to "一服", "pic" to "[\"a.jpg\"]",
            "account" to "acc$seller", "pwd" to "pwd$seller")).getJSONObject("data").getIntValue("id")
    }

    /** Stores a logged-in user in prefs "User" under LoginActivity's keys, as a login does. */
    fun logIn(userId: Int, phone: String, name: String = "") {
        RuntimeEnvironment.getApplication().getSharedPreferences("User", 0).edit()
            .putInt("userId", userId).putString("phone", phone).putString("name", name).commit()
    }

    /** The app's one HTTP client (RequestManager's), to tell when its requests are answered. */
    val client = RequestManager::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient

    /** Runs the main looper until the app's requests are answered and their results handled. */
    fun settle() = waitFor { client.dispatcher().runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }

    /** Runs the main looper until [cond] holds, while the app's background requests finish. */
    fun waitFor(timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Starts, resumed, the activity that [from] asked to start last. */
    fun next(from: Activity): Activity {
        val intent: Intent = shadowOf(from).nextStartedActivity ?: error("nothing started from $from")
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The texts a user sees in [view], in order. */
    fun texts(view: View?): List<String> {
        if (view == null || view.visibility != View.VISIBLE) return emptyList()
        if (view is TextView) return listOf(view.text.toString()).filter { it.isNotBlank() }
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The first view under [root] (itself included) that [test] accepts. */
    fun find(root: View, test: (View) -> Boolean): View? =
        if (test(root)) root else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), test) } }

    /** One row of [adapter] bound to item 0, its [image] shown as loaded, then bound again to item 1, as a recycled row is. */
    fun <T> rebound(adapter: BaseQuickAdapter<T, BaseViewHolder>, image: Int): BaseViewHolder {
        val context = RuntimeEnvironment.getApplication()
        val row = adapter.onCreateViewHolder(RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) },
            adapter.getItemViewType(0))
        adapter.onBindViewHolder(row, 0)
        row.getView<ImageView>(image).setImageDrawable(ColorDrawable(0))
        adapter.onBindViewHolder(row, 1)
        return row
    }

    /** The view of the pager page on screen: the one resumed fragment that has a view. */
    fun shownPage(activity: Activity): View =
        (activity as FragmentActivity).supportFragmentManager.fragments.first { it.isResumed && it.view != null }.requireView()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The activity's class and the texts visible on it, its open dialog included. */
    fun screen(activity: Activity): String {
        val shown = texts(activity.window.decorView)
        val inDialog = dialog()?.let { d -> texts(d.window?.decorView) }
        return activity.javaClass.simpleName + ": " + shown.joinToString(" | ") +
            (inDialog?.let { "\n  dialog: " + it.joinToString(" | ") } ?: "")
    }
}
