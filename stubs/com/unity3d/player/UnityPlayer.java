package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which the game brings at run time: the activity the plug-in works
 * on, and UnitySendMessage, which here logs each message under the tag "Unity" as
 * "gameObject.method(message)" instead of calling the game's C# scripts.
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
