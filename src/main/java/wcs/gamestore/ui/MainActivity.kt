package wcs.gamestore.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import wcs.gamestore.R
import wcs.gamestore.ui.chat.ChatFragment
import wcs.gamestore.ui.my.MyFragment
import wcs.gamestore.ui.sell.SellFragment
import wcs.gamestore.ui.store.StoreFragment

/**
 * Home screen: the store, sell, chat and my tabs. The Int extra "itemId" picks the tab shown first
 * (0 store, 1 sell, 2 chat, 3 my).
 */
class MainActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var tabs: Array<TextView>
    private var shownTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tabs = arrayOf(
            findViewById(R.id.main_tv_store),
            findViewById(R.id.main_tv_sell),
            findViewById(R.id.main_tv_chat),
            findViewById(R.id.main_tv_my)
        )
        for (tab in tabs) {
            tab.setOnClickListener(this)
        }
        // After a recreation the tab the user had shows; itemId picks only a new start's tab.
        showTab(savedInstanceState?.getInt("shownTab") ?: intent.getIntExtra("itemId", 0))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("shownTab", shownTab)
    }

    override fun onClick(view: View?) {
        showTab(tabs.indexOf(view))
    }

    /**
     * Shows the fragment of tab index (adding it on first use) and hides the others. Fragments are
     * found by tag, so after a recreation the restored ones are reused.
     */
    private fun showTab(index: Int) {
        shownTab = index
        val transaction = supportFragmentManager.beginTransaction()
        for (i in tabs.indices) {
            val fragment = supportFragmentManager.findFragmentByTag("tab$i")
            if (i == index) {
                if (fragment == null) {
                    transaction.add(R.id.main_fl_content, newFragment(i), "tab$i")
                } else {
                    transaction.show(fragment)
                }
            } else if (fragment != null) {
                transaction.hide(fragment)
            }
            tabs[i].setTextColor(ContextCompat.getColor(this, if (i == index) R.color.merchants_list_area else R.color.light_text))
        }
        transaction.commit()
    }

    private fun newFragment(index: Int): Fragment = when (index) {
        1 -> SellFragment()
        2 -> ChatFragment()
        3 -> MyFragment()
        else -> StoreFragment()
    }
}
