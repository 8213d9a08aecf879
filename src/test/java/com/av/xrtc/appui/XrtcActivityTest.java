/*
 * Robolectric tests for XrtcActivity on a 1080x2340 px portrait screen. One checks the layout
 * sizes set when the activity opens. The other checks that it asks for permissions at start-up and
 * shows a toast only when a permission is refused.
 */
package com.av.xrtc.appui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.av.xrtc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * 360dp by 780dp at xxhdpi (3 px per dp) gives 1080x2340 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class XrtcActivityTest {

    /**
     * Reads the layout params after setup, so they show the sizes the activity set during
     * creation.
     */
    @Test
    public void opensWithLogViewSizedFromLongSideAndInputCentred() {
        // 1080x2340 portrait: the long side 2340 counts as width
        XrtcActivity activity = Robolectric.buildActivity(XrtcActivity.class).setup().get();
        View logView = activity.findViewById(R.id.log_viewer);
        LinearLayout.LayoutParams logParams = (LinearLayout.LayoutParams) logView.getLayoutParams();
        // The expected 1170 is half of the 2340 px long side.
        assertEquals(1170, logParams.width);
        assertEquals(930, logParams.height);
        FrameLayout.LayoutParams inputParams =
                (FrameLayout.LayoutParams) activity.findViewById(R.id.input_container).getLayoutParams();
        // The input container is centred horizontally within its FrameLayout.
        assertEquals(Gravity.CENTER_HORIZONTAL, inputParams.gravity);
    }

    @Test
    public void asksForMissingPermissionsAndToastsOnlyOnDenial() {
        XrtcActivity activity = Robolectric.buildActivity(XrtcActivity.class).setup().get();
        // setup() runs onCreate, where the activity has already asked for the permissions it
        // lacks.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Answers with two grants; when everything is granted, no toast appears.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted});
        assertNull(ShadowToast.getLatestToast());
        // One denial in the same request is enough to show the need_necessary_permissions toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.need_necessary_permissions), ShadowToast.getTextOfLatestToast());
    }
}
