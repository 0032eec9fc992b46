/*
 * Wraps an Android DisplayMetrics and reads its pixel size, density and DPI, plus the width and
 * height converted to dp. getScreenLog writes all six values to the debug log.
 */
package wcs.gamestore.ui.ui.widgets

import android.util.DisplayMetrics
import wcs.gamestore.utlis.Logs

class ScreenSizeUtil(dm: DisplayMetrics) {

    var dm: DisplayMetrics? = dm

    val widthPixels get() = dm!!.widthPixels //屏幕宽度

    val heightPixels get() = dm!!.heightPixels//屏幕高度

    val density get()= dm!!.density //屏幕密度（0.75 / 1.0 / 1.5）

    val densityDpi get() = dm!!.densityDpi //屏幕密度DPI（120 / 160 / 240）

    /**
     * Divides pixels by density and truncates toward zero: 1080 px at density 3.0 gives 360 dp.
     */
    val screenWidth get() = (widthPixels / density).toInt()    //屏幕宽度(dp)
    val screenHeight get() = (heightPixels / density).toInt()   //屏幕高度(dp)

    fun getScreenLog() {
        Logs.d("density:  $density")
        Logs.d("getDensityDpi:  $densityDpi")
        Logs.d("getHeightPixels:  $heightPixels")
        Logs.d("getWidthPixels:  $widthPixels")
        Logs.d("getScreenHeight:  $screenHeight")
        Logs.d("getScreenWidth:  $screenWidth")
    }
}
