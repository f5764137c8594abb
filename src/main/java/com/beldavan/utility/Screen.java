/*
 * Reports the physical display size of Unity's current activity as "width_height", or "" when
 * there is no activity or no size can be read. On API 17+ it uses getRealSize, and on API 13–16 it
 * calls getRawWidth and getRawHeight through reflection. It also applies system UI visibility
 * flags to that activity's decor view on the UI thread.
 */
package com.beldavan.utility;

import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

public class Screen {

    public static String getFullScreenSize()
    {
        // Without a current activity there is no window to query, so an empty string signals
        // "unknown".
        if(UnityPlayer.currentActivity == null)
            return "";

        Display dpy = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
        Point realSize = new Point(0,0);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            dpy.getRealSize(realSize);
            return PointToString(realSize);
        }

        // getRealSizeが無い端末ではリフレクションで生の画面サイズを取得する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            try
            {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                int nW = (Integer) mGetRawW.invoke(dpy);
                int nH = (Integer) mGetRawH.invoke(dpy);
                realSize.set(nW, nH);
                return PointToString(realSize);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String PointToString(Point point)
    {
        if(point == null)
            return "";

        // For example, Point(1080, 1920) becomes "1080_1920".
        return String.valueOf(point.x) + Define.SPLIT + String.valueOf(point.y);
    }

    /**
     * The visibility argument is final so the Runnable below can capture it. The activity is read
     * again inside run rather than passed in.
     */
    public static void setSystemUiVisibility( final int visibility )
    {
        Log.i("com.beldavan.utility.Screen.setSystemUiVisibility","com.beldavan.utility.Screen.setSystemUiVisibility.visibility : " + visibility);
        Log.i("com.beldavan.utility.Screen.setSystemUiVisibility", "com.beldavan.utility.Screen.setSystemUiVisibility : 1");
        if(UnityPlayer.currentActivity != null) {
            Log.i("com.beldavan.utility.Screen.setSystemUiVisibility", "com.beldavan.utility.Screen.setSystemUiVisibility : 2");
            try {
                // Callers may be on a thread other than the UI thread, and a view may only be
                // changed on the UI thread, so the change is posted there. Exceptions thrown later
                // inside run are not caught by this try.
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Window window = UnityPlayer.currentActivity.getWindow();
                        Log.i("com.beldavan.utility.Screen.setSystemUiVisibility", "com.beldavan.utility.Screen.setSystemUiVisibility : 3");
                        View decorView = window.getDecorView();
                        Log.i("com.beldavan.utility.Screen.setSystemUiVisibility", "com.beldavan.utility.Screen.setSystemUiVisibility : 4");
                        decorView.setSystemUiVisibility(visibility);
                        Log.i("com.beldavan.utility.Screen.setSystemUiVisibility", "com.beldavan.utility.Screen.setSystemUiVisibility : 5");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
