package wcs.gamestore.ui;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import wcs.gamestore.utlis.DeviceUtil;

/**
 * Base of the app's screens: the cached user in the "User" preferences (the file the fragments
 * open directly), where a userId of 0 means nobody is logged in.
 */
public class BaseActivity extends AppCompatActivity {
    public SharedPreferences sharedPreferences;
    public SharedPreferences.Editor editor;
    public DeviceUtil deviceUtil;
    /** The runtime permissions StartActivity asks for before going on. */
    public String[] PERMISSION_GROUP = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public Thread myThread;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so fragments restored there can already use them.
        sharedPreferences = getSharedPreferences("User", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        deviceUtil = new DeviceUtil();
        super.onCreate(savedInstanceState);
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    public void MyToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** The stored user id, 0 when nobody is logged in. */
    public int checkUserId() {
        return sharedPreferences.getInt("userId", 0);
    }

    /** The stored phone, "" when none. */
    public String getMyPhone() {
        return sharedPreferences.getString("phone", "");
    }
}
