package com.beldavan.ad;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

/**
 * The one progress dialog shown over the game while an ad loads or opens. The polling threads call
 * show() and close(); both do their work on the UI thread, in the order they were called.
 */
public class ProgressDialog
{
	private static android.app.ProgressDialog dialog;

	public static void show()
	{
		// Each call makes a new Handler, but all post to the one main queue, so a close() called
		// after a show() runs after it.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// No second dialog while one shows.
				if ((UnityPlayer.currentActivity != null) && ((dialog == null) || !dialog.isShowing()))
				{
					dialog = android.app.ProgressDialog.show(UnityPlayer.currentActivity, null, null, true);
				}
			}
		});
	}

	public static void close()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (dialog != null)
				{
					dialog.dismiss();
					// Cleared so that the next show() makes a new dialog instead of reusing a
					// dismissed one.
					dialog = null;
				}
			}
		});
	}
}
