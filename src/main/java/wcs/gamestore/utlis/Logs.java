/*
 * Sends debug messages to Logcat, all under one shared tag.
 */
package wcs.gamestore.utlis;

import android.util.Log;

public class Logs {
    private static final String TAG = "GameStore";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
