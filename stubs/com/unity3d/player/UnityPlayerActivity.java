package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's player activity, the game's main activity as Unity starts it: once created
 * it is UnityPlayer.currentActivity.
 */
public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Unlike Unity's activity, this stub creates and shows no player view.
		UnityPlayer.currentActivity = this;
	}
}
