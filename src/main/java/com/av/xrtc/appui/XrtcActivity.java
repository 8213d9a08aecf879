/*
 * Full-screen Android screen that prepares the window before its content is set, optionally
 * blocking screenshots when UserConfig asks for it. It then checks the permission list and asks
 * for all of it when any entry is missing, showing a toast if the answer denies any. It stores the
 * display size in UserConfig as the longer side for width and the shorter side for height, and
 * sizes the log view and centers the input container from those values.
 */
package com.av.xrtc.appui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.av.xrtc.R;

public class XrtcActivity extends AppCompatActivity {
    // permission request code
    private static final int PERMISSION_REQ_CODE = 1 << 4;

    /**
     * The whole list is requested together whenever any one of them is missing.
     */
    private String[] PERMISSIONS = {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.INTERNET,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WAKE_LOCK
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 软键盘弹出时不调整窗口
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (UserConfig.isBanScreenShot()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xrtc_activity);

        checkPermission();

        WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        // Storing max and min makes the values orientation-independent: a 1080x1920 portrait
        // display gives width 1920 and height 1080, the same as landscape.
        UserConfig.setMaxScreenWidth(Math.max(outPoint.x, outPoint.y));
        UserConfig.setMaxScreenHeight(Math.min(outPoint.x, outPoint.y));

        TextView logView = findViewById(R.id.log_viewer);
        ViewGroup inputContainer = findViewById(R.id.input_container);
        // Half the long side by the short side minus 150 px; on 1920x1080 that gives a 960x930 log
        // view.
        logView.setLayoutParams(new LinearLayout.LayoutParams(UserConfig.getMaxScreenWidth() / 2, UserConfig.getMaxScreenHeight() - 150));
        // The cast requires the container's parent to be a FrameLayout; any other parent throws
        // ClassCastException here.
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) inputContainer.getLayoutParams();
        containerParams.gravity = Gravity.CENTER_HORIZONTAL;
        inputContainer.setLayoutParams(containerParams);
    }

    private void checkPermission() {
        boolean granted = true;
        // Stops at the first missing permission, since one is enough to trigger a request.
        for (String per : PERMISSIONS) {
            if (!permissionGranted(per)) {
                granted = false;
                break;
            }
        }

        if (!granted) {
            requestPermissions();
        }
    }

    private boolean permissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQ_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode != PERMISSION_REQ_CODE) return;
        boolean granted = true;
        // granted starts true, so an empty result array, as from a cancelled request, shows no
        // toast.
        for (int result : grantResults) {
            granted = (result == PackageManager.PERMISSION_GRANTED);
            if (!granted) break;
        }
        if (granted) {
            return;
        }
        // Only a warning is shown; the screen stays open without the denied permissions.
        Toast.makeText(this, R.string.need_necessary_permissions, Toast.LENGTH_LONG).show();
    }
}
