/*
 * Publishes the application as a process-wide context and starts crash reporting when the process
 * starts.
 */
package wcs.gamestore

import android.app.Application
import android.content.Context

import com.tencent.bugly.crashreport.CrashReport

class GameStoreApplication : Application(){


    override fun onCreate() {
        super.onCreate()
        context = this
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
    }

    companion object {
        /**
         * Reading this before onCreate has run throws, because a lateinit property has no default
         * value.
         */
        lateinit var context: Context
    }

}
