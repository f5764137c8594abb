package com.beldavan.utility;

import android.content.Context;

import java.io.File;

public class UserData {

    /**
     * The folder where the game keeps its saved data, as Unity's persistent data path on Android:
     * the app's external files folder, else its internal one. It ends with a separator.
     */
    public static String getSaveStorageDirectory(Context context)
    {
        // Null when external storage is not available; the internal folder is used then.
        File dir = context.getExternalFilesDir(null);
        if(dir == null)
            dir = context.getFilesDir();

        return dir.getPath() + File.separator;
    }
}
