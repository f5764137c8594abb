/*
 * Checks the Screen helpers on a 360×640 dp display at xhdpi, which is 720×1280 pixels. It also
 * checks that the manifest defines C2D_MESSAGE with signature protection and requests it. Each
 * test starts the Unity activity first, and two then clear currentActivity to check the fallbacks.
 */
package com.beldavan.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Point;
import android.view.View;

import com.beldavan.avoidjelly.Manifest;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenTest {

    @Before
    public void startUnity() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void fullScreenSizeIsTheDisplaysRealSize() {
        // Width and height are joined with an underscore; with no activity the result is an empty
        // string.
        assertEquals("720_1280", Screen.getFullScreenSize());

        UnityPlayer.currentActivity = null;
        assertEquals("", Screen.getFullScreenSize());
    }

    @Test
    public void pointToStringJoinsWithSplit() {
        assertEquals("720_1280", Screen.PointToString(new Point(720, 1280)));
        // A null point gives an empty string.
        assertEquals("", Screen.PointToString(null));
    }

    @Test
    public void systemUiVisibilityReachesTheDecorView() {
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        Screen.setSystemUiVisibility(flags);
        assertEquals(flags, UnityPlayer.currentActivity.getWindow().getDecorView().getSystemUiVisibility());

        UnityPlayer.currentActivity = null;
        // With no activity the call must do nothing and not throw.
        Screen.setSystemUiVisibility(flags);
    }

    @Test
    public void manifestDeclaresAndUsesThePermissionItNames() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The permission must be defined with signature protection and appear among the
        // permissions that package com.beldavan.avoid requests.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).protectionLevel);
        PackageInfo info = pm.getPackageInfo("com.beldavan.avoid", PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
    }
}
