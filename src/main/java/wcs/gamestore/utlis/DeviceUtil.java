package wcs.gamestore.utlis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import wcs.gamestore.GameStoreApplication;

public class DeviceUtil {
    private static long lastClickTime;

    /** Opens cls from activity, and finishes activity when finish is true. */
    public void goActivity(Activity activity, Class<?> cls, boolean finish) {
        activity.startActivity(new Intent(activity, cls));
        if (finish) {
            activity.finish();
        }
    }

    /** Closes every screen of the app's task. */
    public void exitApp(Activity activity) {
        activity.finishAffinity();
    }

    /** True only when every permission in perms is granted. */
    public boolean checkPermission(Activity activity, String[] perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** versionName from the package manager, "" when it can't be read. */
    public String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** True when called again within 500 ms of the last call that returned false. */
    public static boolean isClickTooFast() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /** Writes bitmap as JPEG to name + ".jpg" in the app's cache dir and returns that file. */
    public static File saveBitmapFile(String name, Bitmap bitmap) {
        File file = new File(GameStoreApplication.Companion.getContext().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
