/*
 * Shows the fourth guide page: it sizes the entry image's bottom margin from the screen height
 * and, on tap, opens MainActivity and closes the hosting activity.
 */
package wcs.gamestore.ui.guide

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment

import wcs.gamestore.R
import wcs.gamestore.ui.MainActivity
import wcs.gamestore.ui.ui.widgets.ScreenSizeUtil
import wcs.gamestore.utlis.Logs

class GuideFourthFragment :Fragment(){
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view:View = inflater.inflate(R.layout.guide_fragment_fourth,container,false)
        // activity!! throws a NullPointerException if the fragment has no host activity.
        val resources =activity!!.resources
        val dm = resources.displayMetrics
        val screenSizeUtil = ScreenSizeUtil(dm)
        Logs.d("height: "+(screenSizeUtil.screenHeight/4).toString())
        // Lift the entry button a quarter of the screen height above the bottom
        val layoutParams = view.findViewById<ImageView>(R.id.guide_fm_fouerth_iv_into).layoutParams as RelativeLayout.LayoutParams
        // The margin is integer division, so a screenHeight of 1922 gives 480; the other three
        // margins are cleared to zero.
        layoutParams.setMargins(0,0,0,(screenSizeUtil.screenHeight/4));
        // Assigning the params back makes the view lay out again with the new margin.
        view.findViewById<ImageView>(R.id.guide_fm_fouerth_iv_into).layoutParams = layoutParams
        view.findViewById<ImageView>(R.id.guide_fm_fouerth_iv_into).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(activity, MainActivity::class.java))
                // Finishing the host removes the guide from the back stack, so Back from
                // MainActivity does not return here.
                activity!!.finish()
            }
        })
        return view
    }
}
