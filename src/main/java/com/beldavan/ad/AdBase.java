package com.beldavan.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

/**
 * Base for ads. load() keeps the game object and the ad id; each callback tells that game object
 * through UnityPlayer.UnitySendMessage, with the callback's name as the method and the id as the
 * message.
 */
public abstract class AdBase
{
	/**
	 * Until the first load() both fields are null, so a callback sent before it names no game
	 * object or id.
	 */
	private String gameObjectName;
	private String id;

	public void load(final String gameObjectName, final String id)
	{
		this.gameObjectName = gameObjectName;
		this.id = id;
	}

	/**
	 * Whether the current activity's ConnectivityManager has a connected network; false without an
	 * activity.
	 */
	protected boolean isConnected()
	{
		if (UnityPlayer.currentActivity == null)
		{
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return (info != null) && info.isConnected();
	}

	private void sendMessage(final String method)
	{
		// A later load() replaces both fields, so callbacks still pending from an earlier load
		// report under the new object and id.
		UnityPlayer.UnitySendMessage(gameObjectName, method, id);
	}

	public void onLoadStart()
	{
		sendMessage("onLoadStart");
	}

	public void onLoadSuccess()
	{
		sendMessage("onLoadSuccess");
	}

	public void onLoadFailure()
	{
		sendMessage("onLoadFailure");
	}

	public void onShowStart()
	{
		sendMessage("onShowStart");
	}

	public void onShowSuccess()
	{
		sendMessage("onShowSuccess");
	}

	public void onShowFailure()
	{
		sendMessage("onShowFailure");
	}

	public void onCloseStart()
	{
		sendMessage("onCloseStart");
	}

	public void onCloseSuccess()
	{
		sendMessage("onCloseSuccess");
	}

	public void onCloseFailure()
	{
		sendMessage("onCloseFailure");
	}

	public void onClickAd()
	{
		sendMessage("onClickAd");
	}

	public void onLeaveApplication()
	{
		sendMessage("onLeaveApplication");
	}

	public void onReturnFromAd()
	{
		sendMessage("onReturnFromAd");
	}
}
