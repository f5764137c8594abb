/*
 * Loads and shows an interstitial ad for a Unity game, while subclasses do the network-specific
 * work in loadCustom and showCustom. load checks for an activity and a connection, then posts
 * onLoadStart and loadCustom to the UI thread. It then starts a background thread that polls every
 * 30 ms until the volatile isLoad flag is set by onLoadSuccess, or until timeOut seconds have
 * passed since start. When show was requested, that poll calls the private show without resetting
 * start, so limit and timeOut still count from the load. The show poll waits until at least limit
 * seconds have passed and isLoad is set, then posts onShowStart and showCustom to the UI thread.
 */
package com.beldavan.ad;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public abstract class AdInterstitialBase extends AdBase
{
	// 広告がロードできたかどうか
	private volatile boolean isLoad;

	/**
	 * Underscore-separated string kept from the last load that passed the activity and connection
	 * check, and split for subclasses by getParamsToArray.
	 */
	private String params;
	
	/**
	 * Wall-clock milliseconds at which the current poll's timing began; both poll threads read it
	 * to work out elapsed seconds.
	 */
	private long start;
	
	/**
	 * Empty params make getParamsToArray return null until a load stores real ones.
	 */
	public AdInterstitialBase()
	{
		isLoad = false;
		params = "";
		start = 0;
	}
	
	/**
	 * Example: with timeOut 5 and no onLoadSuccess, the poll calls onLoadFailure after about 5 s.
	 * With show true, limit 3 and success at 2 s, the ad opens at about 3 s from this call,
	 * because show(false, ...) keeps this start.
	 */
	public void load(final String gameObjectName, final String id, final boolean show, final boolean progress, final float limit, final float timeOut, final String params)
	{
        Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 1" );
        Log.i("AdInterstitialBase.load.", "load");
		// Called before the checks, so it runs even when this load then fails at once.
		super.load(gameObjectName, id);
		Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 2" );
		// Without an activity or a connection, the load fails at once through onLoadFailure, which
		// also closes the progress display.
		if ((UnityPlayer.currentActivity != null) && (isConnected()) )
		{
			Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 5" );
			this.params = params;
			// Cleared here, before the poll starts, so a flag left over from an earlier load cannot
			// end this poll early.
			isLoad = false;
			try
			{
				Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 6" );
				// The post returns at once, so the poll below runs alongside loadCustom on the UI
				// thread.
				UnityPlayer.currentActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 7" );
						onLoadStart();
						Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 8" );
						loadCustom();
						Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 9" );
					}
				});

				Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 10" );
				// 生成時間を記録
				start = Calendar.getInstance().getTimeInMillis();

				Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 11" );
				// Only isLoad, the timeout or an interrupt can end this loop, so loadCustom must
				// lead to onLoadSuccess for the ad to count as loaded.
				Thread th = new Thread()
				{
					@Override
					public void run()
					{
						float s;
						Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 12" );
						// Shows the progress display on the poll thread when progress is true, or
						// closes it otherwise.
						setProgress(progress);
						Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 13" );
						while (true)
						{
							// 現在時間を得る
							long nt = Calendar.getInstance().getTimeInMillis();
	
							// 飛び出してからの時間
							s = (nt - start) / 1000.0f;
							Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 13-2 s = " + s );

							// 広告終了
							if (isLoad == true)
							{
								// 表示リクエストがあれば表示
								if (show == true)
								{
									Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 16" );
									// reset is false, so limit and timeOut in the show poll keep
									// measuring from the load's start, not from the moment of
									// success.
									show(false, progress, limit, timeOut);
									Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 17" );
								}
								// The poll ends after success whether or not a show was requested.
								break;
							}

							// タイムアウトでも終了
							if (timeOut <= s)
							{
								Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 14" );
								onLoadFailure();
								Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 15" );
								break;
							}

							// スレッドを眠らせる
							try
							{
								// The 30 ms sleep sets how finely success and timeout are
								// detected; an interrupt counts as a load failure.
								Thread.sleep(30);
							}
							catch (InterruptedException e)
							{
								onLoadFailure();
								break;
							}
							Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 17-2" );
						}
					}
				};
				th.start();
			}
			catch (Exception e)
			{
				Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 18" );
				e.printStackTrace();
			}
		}
		else
		{
			Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 3" );
			onLoadFailure();
			Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 4" );
		}
	}
	
	/**
	 * Resets start, so limit and timeOut count from this call. Example: an ad already loaded with
	 * limit 0 opens on the first poll.
	 */
	public void show(final boolean progress, final float limit, final float timeOut)
	{
		show(true, progress, limit, timeOut);
	}
	
	// 表示
	private void show(final boolean reset, final boolean progress, final float limit, final float timeOut)
	{
		Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 19" );
		// Uses the same check as load; when it fails, progress is closed and onShowFailure is
		// reported without starting a thread.
		if ((UnityPlayer.currentActivity != null) && (isConnected()))
		{
			Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 23" );
			// 生成時間をもう一度記録
			if (reset == true)
			{
				// 生成時間を記録
				Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 24" );
				start = Calendar.getInstance().getTimeInMillis();
				Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 25" );
			}
			Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 26" );

			try
			{
				Thread th = new Thread()
				{
					public void run()
					{
						// Elapsed seconds since start, recomputed on every pass.
						float s;
						Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 27" );
						setProgress(progress);
						Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 28" );
						while (true)
						{
							Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 29" );
							// 現在時間を得る
							long ct = Calendar.getInstance().getTimeInMillis();
	
							// 飛び出してからの時間
							s = (ct - start) / 1000.0f;
							Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 30" );

							Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 31" );
							// 広告が表示されるのを待つ。限界時間を過ぎていて、全画面広告のロードも完了したら
							if (limit <= s && isLoad==true)
							{
								Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 32" );
								Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 33" );
								// ここで全画広告を開く
								UnityPlayer.currentActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 34" );
										// Posted to the UI thread in the same way that load posts
										// loadCustom.
										onShowStart(); 
										Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 35" );
										showCustom(); 
										Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 36" );
									}
								});
								break;
							}

							Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 37" );
							// タイムアウトでも終了
							if (timeOut <= s)
							{
								Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 38" );
								// A timeout while waiting to show is reported through
								// onLoadFailure, which clears isLoad and closes progress.
								onLoadFailure();
								Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 39" );
								break;
							}

							// スレッドを眠らせる
							try
							{
								Thread.sleep(30);
							}
							catch (InterruptedException e)
							{
								onLoadFailure();
								break;
							}
						}
					}
				};
				th.start();
			}
			catch (Exception e)
			{
                Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 40" );
				// If the thread cannot be created or started, this is reported as a load failure.
				onLoadFailure();
                Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 41" );
			}
		}
		else
		{
            Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 20" );
			// onShowFailure calls setProgress(false) again, so closing happens twice on this path.
			setProgress(false);
            Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 21" );
			onShowFailure();
            Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 22" );
		}
	}
	
	/**
	 * Subclass hooks, always invoked from a UI-thread Runnable.
	 */
	abstract protected void loadCustom();
	abstract protected void showCustom();
	
	/**
	 * Example: "a_b_" gives ["a", "b", ""], because the limit of -1 keeps trailing empty fields;
	 * null or empty params give null.
	 */
	protected String[] getParamsToArray()
	{
		if(params != null && params.length() > 0)
		{
			return params.split("_", -1);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns its argument unchanged, so a caller can use it inline.
	 */
	protected boolean setProgress(final boolean progress)
	{
		if(progress)
		{
			ProgressDialog.show();
		}
		else
		{
			ProgressDialog.close();
		}
		return progress;
	}
	
	public void onLoadStart()
	{
        Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 42" );
		// Clears any success left from an earlier load before the new request starts.
		isLoad = false;
		super.onLoadStart();
	}
	
	public void onLoadSuccess()
	{
        Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 43" );
		// Set before the super call so a waiting poll thread sees success as soon as possible;
		// volatile makes the write visible across threads.
		isLoad = true;
		
		super.onLoadSuccess();
	}
	
	public void onLoadFailure()
	{
		Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 44" );
		// Cleared so a show poll that is still running cannot open an ad that failed to load.
		isLoad = false;
		
		super.onLoadFailure();
		
		setProgress(false);
	}
	
	public void onShowStart()
	{
        Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 45" );
		super.onShowStart();
	}
	
	public void onShowSuccess()
	{
        Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 46" );
		super.onShowSuccess();
		// The progress display closes once the ad has shown.
		setProgress(false);
	}
	
	public void onShowFailure()
	{
        Log.i("BBBBBBBBBBBBBBBBBBBB : ", "BBBBBBBBBBBBBBBBBBBB : 47" );
		super.onShowFailure();
		setProgress(false);
	}
	
	public void onCloseStart()
	{
		super.onCloseStart();
	}
	
	public void onCloseSuccess()
	{
		super.onCloseSuccess();
	}
	
	public void onCloseFailure()
	{
		// Closing fails the same way show does, so the progress display is closed here too.
		super.onCloseFailure();
		setProgress(false);
	}
	
	public void onClickAd()
	{
		super.onClickAd();
	}
	
	public void onLeaveApplication()
	{
		super.onLeaveApplication();
	}
	
	public void onReturnFromAd()
	{
		super.onReturnFromAd();
	}
}
