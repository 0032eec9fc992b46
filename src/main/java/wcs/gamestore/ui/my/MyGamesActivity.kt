/*
 * Shows a screen that reuses the game-channels layout and sets its title bar text to the my-games
 * string. Clicking the back icon finishes the screen.
 */
package wcs.gamestore.ui.my

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_game_channels.*

import wcs.gamestore.R

class MyGamesActivity : AppCompatActivity(), View.OnClickListener {
    override fun onClick(v: View?) {
        when (v?.id) {
            // Any other id is ignored.
            R.id.titlebar_iv_back_left -> finish()
        }
    }

    /**
     * Runs setup in the order data, handler, view, events; initView sets the title.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_channels)
        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initHandler() {
    }


    private fun initView() {
        titlebar_tv_title.text = getString(R.string.my_games)
    }

    private fun initData() {
    }

    private fun initEvent() {
    }


}
